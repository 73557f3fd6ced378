/*
 * Settings screen that shows the stored user's name and wires its controls to saved preferences
 * (auto scan, units) and to dialogs for log-off, developer mode and server choice. Settings go
 * through the inherited static preferences object, which the two switch listener classes also use.
 * Log-off and a confirmed server change both clear the stored user and sharing settings, clear the
 * user held by NEManikinContainerActivity, set RESULT_OK and finish. The account edit screen is
 * started for a result, and the name is rebuilt when it returns OK.
 */
package com.zenvador.zenvador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

public class MoreActivity extends BaseActivity
{
    private Switch switchDevMode;
    private Switch switchAutoLaunchMode;
    private ToggleButton buttonIsSm;
    private ToggleButton buttonIsInch;

    /**
     * Package-visible so DevModeSwitchListener can hide this switch and its divider line when
     * developer mode is turned off.
     */
    Switch switchProdMode;
    View switchProdModeLine;

    /**
     * onActivityResult refreshes the displayed name only for this request code combined with
     * RESULT_OK.
     */
    private static int REQUEST_EDIT = 200;
    private static int REQUEST_INVITE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more);
        // A stored user is required here, because its fields are read below with no null check.
        final NEUser user = Preferences.getInstance(MoreActivity.this).getUser();

        TextView textViewName = (TextView) findViewById(R.id.textViewName);
        String name = "";
        // The email line is filled only for users without a business name; otherwise the name line
        // shows the business name alone.
        if(TextUtils.isEmpty(user.businessName))
        {
            TextView textViewEmail = (TextView) findViewById(R.id.textViewEmail);
            textViewEmail.setText(user.email);
            name = user.firstName + " " + user.lastName;
            // Removes the text "null" that string concatenation writes for a missing part, e.g.
            // firstName "Ann" and lastName null give "Ann null", which becomes "Ann ".
            name = name.replace("null", "");
        }
        else
        {
            name = user.businessName;
        }
        textViewName.setText(name);

        TextView title = (TextView) findViewById(R.id.textViewTitle);
        title.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        // Back
        View back = findViewById(R.id.textViewMenu);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Log off
        View buttonLogoff = findViewById(R.id.imageButtonOff);
        buttonLogoff.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                confirmLogOut();
            }
        });

        // Edit account
        View buttonEdit = findViewById(R.id.textViewInfo);
        buttonEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, NewAccountActivity.class);
                Bundle bundle = new Bundle();
                // The account screen reads its start mode from this extra; this screen always
                // passes 1.
                bundle.putInt(NewAccountActivity.START_MODE, 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });

        // Dev mode (hidden)
        switchDevMode = (Switch) findViewById(R.id.switchDevMode);

        switchProdMode = (Switch) findViewById(R.id.switchProdMode);
        switchProdModeLine = findViewById(R.id.switchProdModeLine);
        // Both listeners are attached before any visibility change, and neither switch is set from
        // code here, so no dialog opens during setup.
        switchDevMode.setOnCheckedChangeListener(new DevModeSwitchListener(this));
        switchProdMode.setOnCheckedChangeListener(new ProdModeSwitchListener(this));

        // The developer switch and its line are hidden right after setup, and nothing in this
        // class makes them visible again.
        switchDevMode.setVisibility(View.GONE);
        findViewById(R.id.switchDevModeLine).setVisibility(View.GONE);

        // Auto scan on launch
        switchAutoLaunchMode = (Switch) findViewById(R.id.switchAutoLaunchMode);

        // The saved value is applied before the listener is attached, so restoring it does not
        // write it back.
        switchAutoLaunchMode.setChecked(preferences.autoScan());
        switchAutoLaunchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                preferences.setAutoScan(isChecked);
            }
        });

        // About Zenvador
        View aboutZenvador = findViewById(R.id.textViewAbout);
        aboutZenvador.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(WebViewActivity.URL, "file:///android_asset/About.htm");
                bundle.putString(WebViewActivity.TITLE, "About");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Terms
        View terms = findViewById(R.id.textViewTerms);
        terms.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(WebViewActivity.URL, "file:///android_asset/TermsOfUse Zenvador_Android-v3.html");
                bundle.putString(WebViewActivity.TITLE, "Terms of use");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Invite friends (does nothing)
        View invite = findViewById(R.id.textViewInvite);
        invite.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });

        // Measures
        buttonIsSm = (ToggleButton) findViewById(R.id.mode_sm);
        buttonIsInch = (ToggleButton) findViewById(R.id.mode_inch);

        // The two toggles always start in opposite states, and both are set before their listeners
        // exist so setup changes no preference.
        buttonIsInch.setChecked(preferences.useImperialUnits());
        buttonIsSm.setChecked(!preferences.useImperialUnits());

        colorizeToggle();

        // Only this listener stores the unit setting. Example: checking inch makes the inch
        // listener uncheck cm, which lands here with false, saves imperial units, and sets inch to
        // true, which it already is, so no further callback fires.
        buttonIsSm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                preferences.setUseImperialUnits(!isChecked);
                buttonIsInch.setChecked(!isChecked);
                colorizeToggle();
            }
        });

        // Only mirrors onto the cm toggle; the save and recolour happen in the cm listener that
        // this triggers.
        buttonIsInch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                buttonIsSm.setChecked(!isChecked);
            }
        });
    }

    /**
     * Shows a non-cancelable dialog that asks for a developer password and is called from
     * DevModeSwitchListener when the switch is turned on.
     */
    final void confirmDevMode()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.ANDROID_CONFIRM_DEV_MODE_DIALOG_TITLE);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // text password
        alert.setView(input);
        alert.setCancelable(false);

        alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String password = input.getText().toString();
                // The entry is compared case-insensitively with a fixed string; a match stores
                // developer mode and reveals the server switch row.
                if (password.equalsIgnoreCase("password"))
                {
                    switchDevMode.setChecked(true);
                    preferences.setDevMode(true);

                    switchProdMode.setVisibility(View.VISIBLE);
                    switchProdModeLine.setVisibility(View.VISIBLE);

                }
                else
                {
                    switchProdMode.setVisibility(View.GONE);
                    switchProdModeLine.setVisibility(View.GONE);

                    // Unchecking fires DevModeSwitchListener's off branch, which also clears the
                    // stored flag; the dialog is then shown again, so only a matching entry or
                    // cancel leaves it.
                    switchDevMode.setChecked(false);
                    confirmDevMode();
                }
            }
        });

        alert.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // As with a wrong entry, unchecking also makes DevModeSwitchListener clear the
                // stored developer flag.
                switchDevMode.setChecked(false);
                switchProdMode.setVisibility(View.GONE);
                switchProdModeLine.setVisibility(View.GONE);
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * isChecked is the server mode the user asked for; nothing is stored unless OK is pressed.
     */
    final void confirmProdMode(final boolean isChecked)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Changing active server");
        alert.setMessage("Switching from/to the stagging server mean deconnection and app close. You will also work in a completely different environnement (manikin, ...). Are you sure?");
        alert.setCancelable(false);

        alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stores the new server mode and resets the same session data as log-off, since
                // the stored user is cleared along with the server change.
                preferences.setProdMode(isChecked);
                preferences.setUser(null);
                preferences.setOnlineSharingParams(null);
                preferences.setScanSharingParams(null);
                preferences.setIsOnePos(true);
                preferences.setIsOnlyFront(false);

                NEManikinContainerActivity.user = null;

                MoreActivity.this.setResult(RESULT_OK);
                finish();
            }
        });

        alert.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Restores the switch to its previous state, which equals the stored mode, so
                // ProdModeSwitchListener sees no difference and does not reopen this dialog.
                switchProdMode.setChecked(!isChecked);
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * A checked toggle gets the button text colour and an unchecked one the button background
     * colour, so the active unit stands out.
     */
    private void colorizeToggle()
    {
        if (buttonIsSm.isChecked()) {
            buttonIsSm.setTextColor(getResources().getColor(R.color.colorButtonText));
        } else {
            buttonIsSm.setTextColor(getResources().getColor(R.color.colorButtonBG));
        }
        if (buttonIsInch.isChecked()) {
            buttonIsInch.setTextColor(getResources().getColor(R.color.colorButtonText));
        } else {
            buttonIsInch.setTextColor(getResources().getColor(R.color.colorButtonBG));
        }
    }

    /**
     * The log-off dialog that is open, or null; while it is set, further taps on the log-off
     * button are ignored.
     */
    private AlertDialog alert;
    private void confirmLogOut()
    {
        if (alert != null) return;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_logout, null);
        builder.setView(view);

        view.findViewById(R.id.textViewCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared on each dismiss path so the next tap can build a fresh dialog.
                alert.dismiss();
                alert = null;
            }
        });

        view.findViewById(R.id.textViewSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                alert = null;

                // Preferences
                preferences.setUser(null);
                preferences.setOnlineSharingParams(null);
                preferences.setScanSharingParams(null);
                preferences.setIsOnePos(true);
                preferences.setIsOnlyFront(false);

                NEManikinContainerActivity.user = null;

                setResult(RESULT_OK);
                finish();
            }
        });

        // Create the AlertDialog object
        alert = builder.create();
        // A fully transparent window background, so only the inflated layout is drawn.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        alert.setCancelable(false);
        // A failure to show is only printed.
        try
        {
            alert.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Rebuilds the name with the same rules as onCreate, reading the user again because the
        // edit screen may have changed it; the email line is not refreshed here.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK)
        {
            NEUser user = Preferences.getInstance(MoreActivity.this).getUser();
            TextView textViewName = (TextView) findViewById(R.id.textViewName);
            String name = "";
            if(TextUtils.isEmpty(user.businessName))
            {
                name = user.firstName + " " + user.lastName;
                name = name.replace("null", "");
            }
            else
            {
                name = user.businessName;
            }
            textViewName.setText(name);
        }
    }
}

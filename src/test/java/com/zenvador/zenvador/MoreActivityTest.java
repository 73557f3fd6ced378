/*
 * Robolectric tests of the settings screen, each of which stores a fresh user through
 * WelcomeActivityTest's helpers and opens the screen directly or from the home's More button. Each
 * action is checked on its screen, on the stored preferences and, for account edits, on the server
 * through onServer. Dialog answers go through the shared dialog(), find() and waitForDialog()
 * helpers, and finishInto() hands a finished screen's result back to the one that started it.
 */
package com.zenvador.zenvador;

import static com.zenvador.zenvador.WelcomeActivityTest.PASSWORD;
import static com.zenvador.zenvador.WelcomeActivityTest.WAIT;
import static com.zenvador.zenvador.WelcomeActivityTest.dialog;
import static com.zenvador.zenvador.WelcomeActivityTest.find;
import static com.zenvador.zenvador.WelcomeActivityTest.finishInto;
import static com.zenvador.zenvador.WelcomeActivityTest.follow;
import static com.zenvador.zenvador.WelcomeActivityTest.nextStarted;
import static com.zenvador.zenvador.WelcomeActivityTest.prefs;
import static com.zenvador.zenvador.WelcomeActivityTest.storeUser;
import static com.zenvador.zenvador.WelcomeActivityTest.type;
import static com.zenvador.zenvador.WelcomeActivityTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen's jobs: log off, edit and delete the account, auto-scan, units, dev/server switches, web pages. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    /** The settings screen, started as the home's More button starts it. */
    private static MoreActivity openMore() {
        // No intent is passed, which is how the home starts the screen; setup() leaves it resumed.
        return Robolectric.buildActivity(MoreActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Answers NewAccountActivity's password dialog. */
    private static void confirmPassword(Activity a, String password) {
        // Fills the dialog's password field, then taps the field labelled VALIDATE.
        find(dialog(), EditText.class, null).setText(password);
        find(dialog(), TextView.class, a.getString(R.string.VALIDATE)).performClick();
    }

    /** The account as the server has it now, or null when these credentials no longer sign in. */
    private static com.zenvador.zenvador.network.User onServer(NEUser user) throws Exception {
        // Signs in with the email and PASSWORD; Retrofit's body() is null for an error response,
        // so a deleted account or a changed password yields null.
        return Preferences.getClient().create(ZenvadorAPI.class).getUserProd(user.email + ":" + PASSWORD).execute().body();
    }

    @Test
    public void logOffGoesBackToWelcome() {
        storeUser("Olga", "Off");
        // Going through the home checks that its More button starts this screen.
        NEManikinContainerActivity home = Robolectric.buildActivity(NEManikinContainerActivity.class).setup().get();
        home.findViewById(R.id.imageButtonMore).performClick();
        MoreActivity more = follow(home, MoreActivity.class);
        more.findViewById(R.id.imageButtonOff).performClick();
        // The log-off confirmation dialog is answered with its submit field.
        dialog().findViewById(R.id.textViewSubmit).performClick();
        assertNull(prefs().getUser());
        // Both the stored user and the static user of the home are cleared.
        assertNull(NEManikinContainerActivity.user);
        // The home gets the settings screen's result, and answers it by starting Welcome.
        finishInto(home, more);
        assertEquals(WelcomeActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void editTheAccountAfterItsPassword() throws Exception {
        NEUser user = storeUser("Edith", "Stone");
        MoreActivity more = openMore();
        assertEquals("Edith Stone", text(more, R.id.textViewName));
        more.findViewById(R.id.textViewInfo).performClick();
        NewAccountActivity edit = follow(more, NewAccountActivity.class);
        // The edit form is prefilled from the stored user.
        assertEquals("Edith", text(edit, R.id.first_name));
        // a cleared field is refused, as when the account is created
        type(edit, R.id.first_name, "");
        edit.findViewById(R.id.create_account_button).performClick();
        // The empty first name is marked with an error, and no password dialog follows.
        assertNotNull(((TextView) edit.findViewById(R.id.first_name)).getError());
        // the dialog asks for the account's password, not the one just typed in the form
        type(edit, R.id.first_name, "Edwina");
        type(edit, R.id.password, "new-pass");
        edit.findViewById(R.id.create_account_button).performClick();
        // Confirming with the new form password fails, because the dialog checks against the
        // account's current one.
        confirmPassword(edit, "new-pass");
        assertTrue(waitForDialog(edit.getString(R.string.MODIFY_ACCOUNT_WRONG_PASSWORD)));
        // The wrong-password dialog is dismissed before retrying.
        find(dialog(), TextView.class, edit.getString(R.string.OK)).performClick();
        type(edit, R.id.password, PASSWORD);
        edit.findViewById(R.id.create_account_button).performClick();
        confirmPassword(edit, PASSWORD);
        // A correct password saves the edit and closes the form; the test waits up to WAIT for
        // that.
        assertTrue(TestEnv.waitFor(edit::isFinishing, WAIT));
        assertEquals("Edwina", prefs().getUser().firstName);
        // The change reaches both the stored user and the server.
        assertEquals("Edwina", onServer(user).FirstName);
        finishInto(more, edit);
        // Returning to the settings screen refreshes its name from the stored user.
        assertEquals("Edwina Stone", text(more, R.id.textViewName));
    }

    @Test
    public void deleteTheAccountAfterItsPasswordAndTellWelcome() throws Exception {
        NEUser user = storeUser("Dora", "Delete");
        MoreActivity more = openMore();
        more.findViewById(R.id.textViewInfo).performClick();
        NewAccountActivity edit = follow(more, NewAccountActivity.class);
        edit.findViewById(R.id.delete_account_button).performClick();
        confirmPassword(edit, "not-" + PASSWORD);
        assertTrue(waitForDialog(edit.getString(R.string.MODIFY_ACCOUNT_WRONG_PASSWORD)));
        // A wrong password leaves the account on the server.
        assertNotNull(onServer(user));

        edit.findViewById(R.id.delete_account_button).performClick();
        confirmPassword(edit, PASSWORD);
        assertTrue(TestEnv.waitFor(edit::isFinishing, WAIT));
        // After the right password, the account is gone locally and on the server.
        assertNull(prefs().getUser());
        assertNull(onServer(user));
        // The form opens Welcome itself rather than returning to the settings screen.
        WelcomeActivity welcome = follow(edit, WelcomeActivity.class);
        assertTrue(waitForDialog(welcome.getString(R.string.DELETEACCOUNT_OK_TITLE)));
        // Once Welcome has shown its deletion dialog, the after-delete flag is cleared.
        assertFalse(prefs().isAfterDeleteUser());
    }

    @Test
    public void autoScanAndUnitsAreSavedAndShownAgain() {
        storeUser("Sam", "Settings");
        MoreActivity more = openMore();
        Switch autoScan = more.findViewById(R.id.switchAutoLaunchMode);
        ToggleButton cm = more.findViewById(R.id.mode_sm), inch = more.findViewById(R.id.mode_inch);
        // Defaults: auto-scan on, centimetres selected, inches not.
        assertTrue(autoScan.isChecked() && cm.isChecked() && !inch.isChecked());
        autoScan.performClick();
        inch.performClick();
        assertFalse(prefs().autoScan());
        assertTrue(prefs().useImperialUnits());
        // The two unit toggles act as one choice, so picking inches unchecks centimetres.
        assertFalse(cm.isChecked());

        // A second settings screen shows the saved choices, which proves they are read back from
        // preferences.
        more = openMore();
        assertFalse(((Switch) more.findViewById(R.id.switchAutoLaunchMode)).isChecked());
        assertTrue(((ToggleButton) more.findViewById(R.id.mode_inch)).isChecked());
        more.findViewById(R.id.mode_sm).performClick();
        assertFalse(prefs().useImperialUnits());
        assertFalse(((ToggleButton) more.findViewById(R.id.mode_inch)).isChecked());
    }

    @Test
    public void devModeAsksItsPasswordThenTheServerSwitchLogsOff() {
        storeUser("Dev", "Mode");
        // Prod mode is turned off before the screen opens; the server switch is checked below.
        prefs().setProdMode(false);
        MoreActivity more = openMore();
        Switch dev = more.findViewById(R.id.switchDevMode), prod = more.findViewById(R.id.switchProdMode);
        // The dev switch is hidden, yet a click still runs its handler.
        assertEquals(View.GONE, dev.getVisibility());
        dev.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dev switch's dialog takes the text typed into its field; its positive button
        // confirms.
        find(ask.getWindow().getDecorView(), EditText.class, null).setText("password");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // dialog buttons call back through the looper
        assertTrue(prefs().devMode());
        // Dev mode reveals the server switch.
        assertEquals(View.VISIBLE, prod.getVisibility());

        // Turning prod mode back on through its confirmation logs the user off, and the screen
        // finishes with RESULT_OK for the home.
        prod.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().prodMode());
        assertNull(prefs().getUser());
        assertTrue(more.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(more).getResultCode());
    }

    @Test
    public void aboutAndTermsShowTheirPages() throws Exception {
        storeUser("Wes", "Web");
        MoreActivity more = openMore();
        more.findViewById(R.id.textViewAbout).performClick();
        WebViewActivity about = follow(more, WebViewActivity.class);
        // The about page is loaded as HTML data, not from a URL.
        String page = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        PackageInfo app = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        // The page holds the app's version name and version code joined by a dot, as in "Version
        // 1.2.34".
        assertTrue(page.contains("Version " + app.versionName + "." + app.versionCode));

        more.findViewById(R.id.textViewTerms).performClick();
        WebViewActivity terms = follow(more, WebViewActivity.class);
        String url = shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url.startsWith("file:///android_asset/"));
        // Opening the asset throws if the terms file is not packaged, so this line proves the URL
        // points at a real asset.
        terms.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }
}

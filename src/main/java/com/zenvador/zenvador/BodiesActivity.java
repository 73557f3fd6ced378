/*
 * Lists body manikins in three tabs and lets the user pick one: the user's own manikins fetched
 * from the server, manikins that others have shared through sharing grants, and four built-in demo
 * manikins. Picking an own or shared row runs getManikinWithPath and then getHairWithPath. These
 * save the downloaded .hcd and .hcf files under internal storage, then record the choice as the
 * current or the second manikin according to the title text, and finish with RESULT_OK. The Edit
 * button's own label (EDIT or DONE) is the edit-mode state: the adapters read it to show delete
 * controls and editable names, and currRow tracks the one row slid open to reveal a delete
 * control. State is shared through the static NEManikinContainerActivity.user and the inherited
 * preferences, which also remembers the last chosen tab.
 */
package com.zenvador.zenvador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NESharingGrant;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.ManikinName;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BodiesActivity extends BaseActivity {

    /**
     * Request code passed by startBodyEdit and matched in onActivityResult to recognise the
     * manikin editor's result.
     */
    private static int REQUEST_CHANGE_MANIKIN = 100;
    /**
     * Intent extra key for the screen title. The title text then decides where a selection goes:
     * MANIKINS_LIST or TITLE1 sets the current manikin, TITLE2 sets the second manikin, and any
     * other title selects nothing.
     */
    public static final String TITLE = "title";
    public static final String TITLE1 = "Manikin 1";
    public static final String TITLE2 = "Manikin 2";
    /**
     * Result extra key put with value 1 when the menu button is pressed, so the caller can tell
     * that button apart from a manikin selection.
     */
    public static final String START_SCAN = "start_scan";
    /**
     * Intent extra key; when true the Edit button stays hidden on every tab, whatever the title.
     */
    public static final String IS_HIDE_EDIT = "is_hide_edit";

    private TextView textViewTitle;
    private TextView textViewEdit;
    private TextView textViewClose;
    private TextView textViewRequestCount;
    private View textViewMenu;

    /**
     * Cache of the user's own manikins. getManikinList fetches only while this is null or empty,
     * so setting it to null forces a reload.
     */
    private ArrayList<NEManikin> manikins;
    private ArrayList<NEManikin> demos;
    /**
     * Cache of sharing grants, with the same rule as manikins: a non-empty list is reused, and
     * null forces a fetch.
     */
    private ArrayList<NESharingGrant> friends;
    private View tvEmptyFriends;
    private View llEmptyMeBodies;

    private RadioGroup radioGroup;
    private ToggleButton mode_me;
    private ToggleButton mode_friends;
    private ToggleButton mode_demo;

    private ManikinsAdapter manikinsAdapter;
    private FriendsAdapter friendsAdapter;
    private DemosAdapter demosAdapter;

    private ListView listViewMe;
    private ListView listViewFriends;
    private ListView listViewDemo;

    /**
     * The row currently slid open to show its delete control. It is set when the open animation
     * ends and cleared when the close animation ends; null means no row is open.
     */
    private View currRow;
    /**
     * Animation length in milliseconds: slideRowOpen uses 400 and closeOpenRow uses delay - 100,
     * so 300.
     */
    private static long delay = 400;

    /**
     * Filled in onCreate and read later for the menu button size and to turn the 120 dp slide
     * distance into pixels.
     */
    DisplayMetrics metrics = new DisplayMetrics();

    private boolean isHideEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();

        setContentView(R.layout.activity_bodies);

        // getExtras returns null when the intent carries no extras, and isHideEdit then keeps its
        // default of false.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isHideEdit = b.getBoolean(IS_HIDE_EDIT, false);
        }

        this.textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        this.textViewTitle.setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaFont());
        // Without a TITLE extra the title keeps the layout's text, which then drives the
        // edit-button and selection checks below.
        if (getIntent().getStringExtra(TITLE) != null) {
            this.textViewTitle.setText(getIntent().getStringExtra(TITLE));
        }

        // Must run before the size calculation below and before any slide animation, both of which
        // read metrics.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.textViewClose = (TextView)findViewById(R.id.textViewClose);

        this.textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.textViewMenu = findViewById(R.id.textViewMenu);
        LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams)this.textViewMenu.getLayoutParams();
        // The menu button is a square 43% of the shorter screen side; on a 1080 x 1920 screen that
        // is 1080 * 0.43 = 464.4, truncated to 464 px.
        int buttonSize = (int)(Math.min(metrics.widthPixels, metrics.heightPixels) * 0.43);
        params.width = buttonSize;
        params.height = buttonSize;
        this.textViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends this screen with RESULT_OK and START_SCAN = 1 instead of a selection; no
                // manikin is stored here.
                Intent data = new Intent();
                data.putExtra(START_SCAN, 1);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        this.textViewEdit = (TextView)findViewById(R.id.textViewEdit);

        // The Edit button exists only on the MANIKINS_LIST screen (compared ignoring case) and
        // only when the caller did not ask to hide it; otherwise it is removed from the layout and
        // gets no listener.
        if (isHideEdit || !textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST))) {
            this.textViewEdit.setVisibility(View.GONE);
        } else {
            this.textViewEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    //Find the currently focused view, so we can grab the correct window token from it.
                    View view = getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    // The label is the edit-mode state. Entering edit mode (label becomes DONE)
                    // hides the close button, the tab bar and the request badge so the list cannot
                    // be left or switched mid-edit.
                    if (textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.EDIT))) {
                        textViewEdit.setText(getString(R.string.ANDROID_DONE));

                        textViewClose.setVisibility(View.INVISIBLE);
                        radioGroup.setVisibility(View.GONE);
                        textViewRequestCount.setVisibility(View.GONE);
                    }
                    else {
                        textViewEdit.setText(getString(R.string.EDIT));

                        textViewClose.setVisibility(View.VISIBLE);
                        radioGroup.setVisibility(View.VISIBLE);
                        // Leaving edit mode re-queries the pending grant count, which is what can
                        // show the badge hidden on entry again.
                        updateSharedManikins();
                    }


                    // Adapters are rebuilt so every row re-runs getView and rereads the new label
                    // to show or hide delete icons and name editing; a list not loaded yet is
                    // still null and is skipped.
                    if (friends != null) {
                        friendsAdapter = new FriendsAdapter(BodiesActivity.this, R.layout.list_item_manikin, friends);
                        listViewFriends.setAdapter(friendsAdapter);
                    }
                    if (manikins != null) {
                        manikinsAdapter = new ManikinsAdapter(BodiesActivity.this, R.layout.list_item_manikin, manikins);
                        listViewMe.setAdapter(manikinsAdapter);
                    }
                }
            });
        }

        // The tab toggles are looked up here, before radioGroup.check below fires the
        // checked-change listener, which reads all three.
        this.radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
        this.mode_me = (ToggleButton)findViewById(R.id.mode_me);
        this.mode_friends = (ToggleButton)findViewById(R.id.mode_friends);
        this.mode_demo = (ToggleButton)findViewById(R.id.mode_demo);

        // NEManikinContainerActivity.user must already be set when this screen opens. The own tab
        // reads the first name plus " 's", or the placeholder string when the first name is null.
        if (NEManikinContainerActivity.user.firstName != null) {
            mode_me.setTextOff(NEManikinContainerActivity.user.firstName + " 's");
            mode_me.setTextOn(NEManikinContainerActivity.user.firstName + " 's");
            mode_me.setText(NEManikinContainerActivity.user.firstName + " 's");
        }
        else {
            mode_me.setTextOff(getString(R.string.MANIKIN_NAME_PLACEHOLDER));
            mode_me.setTextOn(getString(R.string.MANIKIN_NAME_PLACEHOLDER));
            mode_me.setText(getString(R.string.MANIKIN_NAME_PLACEHOLDER));
        }

        this.listViewMe = (ListView)findViewById(R.id.listViewMe);
        this.llEmptyMeBodies = findViewById(R.id.llEmptyMeBodies);
        this.listViewFriends = (ListView)findViewById(R.id.listViewFriends);
        this.tvEmptyFriends = findViewById(R.id.tvEmptyFriends);
        this.listViewDemo = (ListView)findViewById(R.id.listViewDemo);

        // Closes any slid-open row first; startBodyEdit then opens the editor only when not in
        // edit mode.
        listViewMe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeOpenRow();
                startBodyEdit(manikins.get(position));
            }
        });

        // A shared row itself selects nothing; selection and accept/decline go through the row's
        // own image views in FriendsAdapter.
        listViewFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeOpenRow();
            }
        });

        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tab buttons are ToggleButtons, which the RadioGroup does not uncheck on its
                // own, so switchOnButton sets every child's checked state and colour to match
                // checkedId.
                switchOnButton(checkedId);

                // Exactly one list is visible, the one whose toggle is checked. Both empty
                // placeholders are hidden until a fetch reports an empty list.
                listViewMe.setVisibility(mode_me.isChecked() ? View.VISIBLE : View.GONE );
                listViewFriends.setVisibility(mode_friends.isChecked() ? View.VISIBLE : View.GONE );
                listViewDemo.setVisibility(mode_demo.isChecked() ? View.VISIBLE : View.GONE );
                tvEmptyFriends.setVisibility(View.GONE);
                llEmptyMeBodies.setVisibility(View.GONE);

                // Progress is started here for the friends tab because getFriendsList stops it on
                // every path, including the cached one; getManikinList starts its own only when it
                // actually sends a request.
                if (mode_friends.isChecked()) {
                    startProgress("");
                    getFriendsList();
                }
                if (mode_me.isChecked()) {
                    getManikinList();
                }
                // Demo manikins cannot be edited, so Edit is made INVISIBLE, which keeps its space
                // in the header. Other tabs restore it under the same condition as onCreate.
                if (mode_demo.isChecked()) {
                    getDemoList();
                    textViewEdit.setVisibility(View.INVISIBLE);
                }
                else {
                    if (!isHideEdit && textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST))) {
                        textViewEdit.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Saved tab 0 means own, 1 means shared and any other value means demo; the selection
        // handlers write 0, 1 and 2. check() fires the listener at once, so the chosen tab's list
        // starts loading during onCreate.
        int saveTabValue = preferences.getBodiesTab();
        if ( saveTabValue == 0 )
            radioGroup.check(mode_me.getId());
        else if ( saveTabValue == 1 )
            radioGroup.check(mode_friends.getId());
        else
            radioGroup.check(mode_demo.getId());

        // Looked up last. Nothing run by the radioGroup.check call above reads it, and the Edit
        // listener that does read it runs only on a later click.
        this.textViewRequestCount = (TextView)findViewById(R.id.textViewRequestCount);
    }

    /**
     * Takes a toggle inside a RadioGroup; the casts throw if v is not a ToggleButton or its parent
     * is not a RadioGroup. check() fires the group listener, which already runs switchOnButton.
     * The button is then set checked with the text colour when the group reports it as checked, or
     * unchecked with the background colour otherwise.
     */
    public void onToggle(View v) {

        RadioGroup rGroup=(RadioGroup)v.getParent();
        ToggleButton t=(ToggleButton)v;
        rGroup.check(v.getId());
        int radioButtonID = rGroup.getCheckedRadioButtonId();
        if ( v.getId() == radioButtonID) {
            t.setChecked(true);
            t.setTextColor(getResources().getColor(R.color.colorButtonText));
        }
        else {
            t.setChecked(false);
            t.setTextColor(getResources().getColor(R.color.colorButtonBG));
        }
    }

    /**
     * Every child of radioGroup must be a ToggleButton, or the cast throws. The matching button
     * gets the checked state and the text colour, and each other button is unchecked and given the
     * background colour.
     */
    private void switchOnButton(int checkedId) {
        for(int i=0; i < radioGroup.getChildCount(); i++){
            ToggleButton btn = (ToggleButton) radioGroup.getChildAt(i);
            if(btn.getId() == checkedId){
                btn.setChecked(true);
                btn.setTextColor(getResources().getColor(R.color.colorButtonText));
            }
            else {
                btn.setChecked(false);
                btn.setTextColor(getResources().getColor(R.color.colorButtonBG));
            }
        }
    }

    /**
     * Rebuilt on each visit to the demo tab. The order here matters: DemosAdapter rebuilds a
     * tapped row as DemoManikinEnum.values()[position], which gives the same manikin as the row
     * only while this order follows the enum's declaration order.
     */
    private void getDemoList() {
        demos = new ArrayList<>();

        demos.add(NEManikin.demoManikin(this, NEManikin.DemoManikinEnum.DemoManikin_female));
        demos.add(NEManikin.demoManikin(this, NEManikin.DemoManikinEnum.DemoManikin_male));
        demos.add(NEManikin.demoManikin(this, NEManikin.DemoManikinEnum.DemoManikin_strongMale));
        demos.add(NEManikin.demoManikin(this, NEManikin.DemoManikinEnum.DemoManikin_avgFemale));

        demosAdapter = new DemosAdapter(this, R.layout.list_item_manikin, demos);
        listViewDemo.setAdapter(demosAdapter);
    }

    /**
     * Resets the empty placeholder and the Edit button before the cache check, so a cached list
     * shows normally. When the last fetch returned nothing, manikins is still empty, so every
     * visit to the tab fetches again.
     */
    private void getManikinList() {
        llEmptyMeBodies.setVisibility(View.GONE);
        if (!isHideEdit && textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST))) this.textViewEdit.setVisibility(View.VISIBLE);
        if (manikins == null) {
            manikins = new ArrayList<>();
        }
        if (manikins.size() > 0) return;

        ZenvadorAPI api;
        try {
            // If the client cannot be created the method returns quietly, before any progress
            // indicator is shown.
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) { return; }

        startProgress("Loading");

        // The request is keyed by the logged-in user's id as a string, with the auth header from
        // BaseActivity.
        Call<ResponseBody> manikinsCall = api.getManikinList(String.valueOf(NEManikinContainerActivity.user.userId), getAuthHeader());

        manikinsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        // The body is read once as a JSON array. Each element becomes one
                        // NEManikin, and only the keys present are copied.
                        JSONArray jsonArray = new JSONArray(response.body().string());

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            NEManikin neManikin = new NEManikin();

                            // The id is read from "Id" and, if that key is missing, from "HumId";
                            // with neither key humId keeps NEManikin's default.
                            if (jsonObject.has("Id")) {
                                neManikin.humId = jsonObject.getInt("Id");
                            } else if (jsonObject.has("HumId")) {
                                neManikin.humId = jsonObject.getInt("HumId");
                            }
                            if (jsonObject.has("Name")) {
                                neManikin.name = jsonObject.getString("Name");
                            }
                            if (jsonObject.has("Created")) {
                                neManikin.creationDate = jsonObject.getString("Created");
                            }
                            if (jsonObject.has("Height")) {
                                // Height and weight arrive scaled by 1000 and are stored divided
                                // back, for example 175000 becomes 175.0f.
                                neManikin.height = (float)(jsonObject.getDouble("Height") / 1000.0);
                            }
                            if (jsonObject.has("Weight")) {
                                neManikin.weight = (float)(jsonObject.getDouble("Weight") / 1000.0);
                            }
                            if (jsonObject.has("BusinessName")) {
                                neManikin.BusinessName = jsonObject.getString("BusinessName");
                            }
                            // Own manikins belong to the logged-in user. userId is later the owner
                            // id in the download requests of getManikinWithPath and
                            // getHairWithPath.
                            neManikin.userId = NEManikinContainerActivity.user.userId;
                            manikins.add(neManikin);
                        }

                        // Reverses the server order, so the last array element is shown first.
                        Collections.reverse(manikins);

                        manikinsAdapter = new ManikinsAdapter(BodiesActivity.this, R.layout.list_item_manikin, manikins);
                        listViewMe.setAdapter(manikinsAdapter);

                        // An empty result shows the empty placeholder and hides Edit, since there
                        // is nothing to edit.
                        if (manikins.size() == 0){
                            llEmptyMeBodies.setVisibility(View.VISIBLE);
                            textViewEdit.setVisibility(View.INVISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed body or a failed read shows the generic list error; progress
                        // is still stopped below.
                        showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                                getString(R.string.GET_USER_MANIKINS_LIST_ERROR), getString(R.string.OK));
                    } catch (IOException e) {
                        e.printStackTrace();
                        showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                                getString(R.string.GET_USER_MANIKINS_LIST_ERROR), getString(R.string.OK));
                    }
                }
                // Runs for every response, including a null body, which only clears the progress
                // indicator and shows no alert.
                stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                        getString(R.string.GET_USER_MANIKINS_LIST_ERROR), getString(R.string.OK));
                stopProgress();
            }
        });
    }

    private void getFriendsList() {
        tvEmptyFriends.setVisibility(View.GONE);
        if (!isHideEdit && textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST))) this.textViewEdit.setVisibility(View.VISIBLE);
        if (friends == null) {
            friends = new ArrayList<>();
        }
        // A cached list returns at once, but the progress started by the caller must still be
        // stopped.
        if (friends.size() > 0) { stopProgress(); return; }

        ZenvadorAPI api;
        try {
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) { stopProgress(); return; }

        Call<List<NESharingGrant>> sharedCall = api.getSharedManikinsList(String.valueOf(NEManikinContainerActivity.user.userId), getAuthHeader());

        sharedCall.enqueue(new Callback<List<NESharingGrant>>() {
            @Override
            public void onResponse(Call<List<NESharingGrant>> call, Response<List<NESharingGrant>> response) {
                if (response.body() != null) {
                    // The response list replaces friends and becomes the cache that the next tab
                    // visit reuses.
                    friends = (ArrayList<NESharingGrant>) response.body();
                    friendsAdapter = new FriendsAdapter(BodiesActivity.this, R.layout.list_item_manikin, friends);
                    listViewFriends.setAdapter(friendsAdapter);

                    // An empty grant list shows the friends placeholder and hides Edit.
                    if (friends.size() == 0){
                        tvEmptyFriends.setVisibility(View.VISIBLE);
                        textViewEdit.setVisibility(View.INVISIBLE);
                    }
                }
                stopProgress();
            }

            @Override
            public void onFailure(Call<List<NESharingGrant>> call, Throwable t) {
                showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                        getString(R.string.GET_SHARED_MANIKINS_LIST_ERROR), getString(R.string.OK));
                stopProgress();
            }
        });
    }

    /**
     * First step of a two-step download. It starts progress, fetches the body file, then always
     * hands on to getHairWithPath, which stops progress and makes the selection. The only exit
     * that skips that step is a failure to create the client, where the method returns before
     * starting progress.
     */
    public void getManikinWithPath(final NEManikin manikin) {

        ZenvadorAPI api;
        try {
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) { return; }

        startProgress("");

        Call<ResponseBody> getManikinPathCall = api.getManikinWithPath(String.valueOf(manikin.userId), String.valueOf(manikin.humId), getAuthHeader());

        getManikinPathCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // The NTWS-HumId response header marks a file payload; when it is absent nothing
                // is written, hcdFilePath is left as it was and the chain moves on to the hair
                // file.
                String humId =  response.headers().get("NTWS-HumId");

                if (humId == null) {
                    getHairWithPath(manikin);
                    return;
                }

                // Files are kept under filesDir/data/user_<logged-in user id>/hum_<humId>/. Shared
                // manikins also go under the logged-in user's folder, not the grantor's.
                File data = new File(getFilesDir().getAbsolutePath() + "/data");

                if (!data.isDirectory()) {
                    data.mkdir();
                }

                File user = new File(data.getAbsolutePath() + "/user_" + NEManikinContainerActivity.user.userId);
                if (!user.isDirectory()) {
                    user.mkdir();
                }

                // The folder and file names take the header value. With user folder /f/data/user_7
                // and header "../x", the hum folder would resolve to /f/data/user_x, outside
                // user_7, so isInsideFolder fails and nothing is written.
                File hum = new File(user.getAbsolutePath() + "/hum_" + humId);
                File manikinFile = new File(hum.getAbsolutePath() + "/manikin_" + humId + ".hcd");

                if (!isInsideFolder(user, hum) || !isInsideFolder(hum, manikinFile)) {
                    getHairWithPath(manikin);
                    return;
                }

                // mkdir creates a single level only, which is why data and user_<id> are created
                // first, in that order.
                if (!hum.isDirectory()) {
                    hum.mkdir();
                }

                writeResponseBodyToDisk(response.body(), manikinFile);

                // The stored path points at the .hcd file just written, for whatever later reads
                // this manikin.
                manikin.hcdFilePath = manikinFile.getAbsolutePath();

                getHairWithPath(manikin);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed request still runs the hair step, so the selection completes without a
                // body file, and then the error alert is shown.
                getHairWithPath(manikin);

                showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                        getString(R.string.GET_SHARED_MANIKIN_ERROR), getString(R.string.OK));
            }
        });
    }

    /**
     * Second step of the download chain. Every callback path stops progress, and every path except
     * a missing header under an unmatched title ends by storing the manikin and finishing this
     * screen.
     */
    private void getHairWithPath(final NEManikin manikin) {
        ZenvadorAPI api;
        try {
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) { stopProgress(); return; }

        Call<ResponseBody> getHairPathCall = api.getHairWithPath(String.valueOf(manikin.userId), String.valueOf(manikin.humId), getAuthHeader());

        getHairPathCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                stopProgress();

                String humId =  response.headers().get("NTWS-HumId");
                if (humId == null) {
                    // Without the header no hair file is saved. The manikin is still selected by
                    // title: MANIKINS_LIST or TITLE1 makes it current, TITLE2 makes it second, and
                    // any other title leaves the screen open.
                    if (textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST)) || textViewTitle.getText().toString().equalsIgnoreCase(TITLE1)) {
                        setCurrentManikin(manikin);
                    }

                    else if (textViewTitle.getText().toString().equalsIgnoreCase(TITLE2)) {
                        setSecondManikin(manikin);
                    }

                    return;
                }

                File data = new File(getFilesDir().getAbsolutePath() + "/data");

                if (!data.isDirectory()) {
                    data.mkdir();
                }

                File user = new File(data.getAbsolutePath() + "/user_" + NEManikinContainerActivity.user.userId);
                if (!user.isDirectory()) {
                    user.mkdir();
                }

                // This folder is named from manikin.humId rather than the header value, so it only
                // matches the folder from getManikinWithPath when the server echoes the same id.
                File hum = new File(user.getAbsolutePath() + "/hum_" + manikin.humId);
                if (!hum.isDirectory()) {
                    hum.mkdir();
                }

                File hairFile = new File(hum.getAbsolutePath() + "/hair_" + manikin.humId + ".hcf");

                boolean writeSuccess = writeResponseBodyToDisk(response.body(), hairFile);

                // A hair file that could not be written is left out, as when the header is missing.
                if (writeSuccess) manikin.hcfFilePath = hairFile.getAbsolutePath();

                // The same title rules as above decide whether the manikin becomes the current or
                // the second one.
                if (textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST)) || textViewTitle.getText().toString().equalsIgnoreCase(TITLE1)) {
                    setCurrentManikin(manikin);
                }
                else if (textViewTitle.getText().toString().equalsIgnoreCase(TITLE2)) {
                    setSecondManikin(manikin);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();

                // A failed hair request still selects the manikin, with no hcf path, and then
                // shows the error alert.
                if (textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST)) || textViewTitle.getText().toString().equalsIgnoreCase(TITLE1)) {
                    setCurrentManikin(manikin);
                }
                else if (textViewTitle.getText().toString().equalsIgnoreCase(TITLE2)) {
                    setSecondManikin(manikin);
                }

                showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                        getString(R.string.GET_SHARED_MANIKIN_ERROR), getString(R.string.OK));
            }
        });
    }

    /**
     * Reloads the stored user, sets its current manikin and saves it. The static user is then
     * replaced by that stored copy, but the in-memory second manikin is carried over, since
     * setSecondManikin writes it only to the static user.
     */
    private void setCurrentManikin(NEManikin manikin) {
        NEUser user = preferences.getUser();
        user.currentManikin = manikin;
        preferences.setUser(user);
        NEManikin secondManikin = NEManikinContainerActivity.user.compareLastSecondManikin;
        NEManikinContainerActivity.user = user;
        NEManikinContainerActivity.user.compareLastSecondManikin = secondManikin;
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Only the static in-memory user is updated; nothing is saved to preferences here.
     */
    private void setSecondManikin(NEManikin manikin) {
        NEManikinContainerActivity.user.compareLastSecondManikin = manikin;
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the prefix test. The separator
     * is appended so folder /d/user_1 does not accept /d/user_10/x. If resolving a path fails,
     * false is returned and the caller writes nothing.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams the body to the file in 4096-byte chunks and returns true once the stream ends. Any
     * IOException while reading, writing or closing returns false. A null body throws
     * NullPointerException, which neither catch handles. contentLength may be -1 when the size is
     * unknown; it is used only in the log line.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        try {

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                byte[] bytes = new byte[2];
                boolean isFirst = false;

                while (true) {
                    // read returns -1 at end of stream; otherwise it reports how many bytes of the
                    // buffer to write, which may be fewer than 4096.
                    int read = inputStream.read(fileReader);
                    if (!isFirst) {
                        System.arraycopy(fileReader, 0, bytes, 0, 2);
                        isFirst = true;
                    }

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    // Running total kept only for the progress log line below.
                    fileSizeDownloaded += read;

                    Log.d(ZenvadorAPI.class.getSimpleName(), "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                new String( bytes, StandardCharsets.US_ASCII).equalsIgnoreCase("PK");

                // Flushes before reporting success. The finally block closes both streams on every
                // path, and a failure while closing reaches the outer catch and becomes false.
                outputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the demos list. Rows are recycled through a ViewHolder stored as the view's tag, so
     * each call must reset every view it changes.
     */
    private class DemosAdapter extends ArrayAdapter<NEManikin> {

        private final LayoutInflater mInflater;

        public DemosAdapter(Context context, int resource, ArrayList<NEManikin> data) {
            super(context, resource, data);
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final NEManikin manikin = getItem(position);

            // A new row gets a ViewHolder; a recycled row reuses the one already in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_manikin, null);

                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();

            EditText tvName = holder.getName();
            tvName.setText(manikin.name);

            ImageView imageViewInfo = holder.getImage();

            // Blue marks the current manikin. Red marks the second manikin, but only outside the
            // MANIKINS_LIST screen. Any other row is grey and is the only kind that gets a select
            // handler, so a recycled row's earlier handler is dropped first.
            imageViewInfo.setOnClickListener(null);
            // NEManikinContainerActivity.user.currentManikin must be non-null here, since its
            // humId is read for every row.
            if (manikin.humId == NEManikinContainerActivity.user.currentManikin.humId)
                imageViewInfo.setImageResource(R.mipmap.manikin_list_blue);
            else {
                if ( NEManikinContainerActivity.user.compareLastSecondManikin != null && NEManikinContainerActivity.user.compareLastSecondManikin.humId == manikin.humId && !textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST))) {
                    imageViewInfo.setImageResource(R.mipmap.manikin_list_red);
                }
                else {
                    imageViewInfo.setImageResource(R.mipmap.manikin_list_off);
                    imageViewInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The manikin is rebuilt from the row position, not taken from the
                            // list. Demo selection skips the download chain and stores it
                            // directly; tab 2 is saved after setCurrentManikin, which still runs
                            // because finish() does not stop the method.
                            NEManikin manikin = NEManikin.demoManikin(BodiesActivity.this, NEManikin.DemoManikinEnum.values()[position]);

                            if (textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST)) || textViewTitle.getText().toString().equalsIgnoreCase(TITLE1)) {
                                setCurrentManikin(manikin);
                                preferences.setBodiesTab(2);
                            }
                            else if (textViewTitle.getText().toString().equalsIgnoreCase(TITLE2)) {
                                setSecondManikin(manikin);
                            }
                        }
                    });
                }
            }

            return convertView;
        }
    }

    /**
     * Shows sharing grants. Each grant offers accept and decline buttons until accepted, then
     * shows the selectable manikin image; in edit mode a delete control can slide out.
     */
    private class FriendsAdapter extends ArrayAdapter<NESharingGrant> {

        private final LayoutInflater mInflater;

        public FriendsAdapter(Context context, int resource, ArrayList<NESharingGrant> data) {
            super(context, resource, data);
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final NESharingGrant data = getItem(position);

            View row = convertView;

            if (row == null) {
                row = mInflater.inflate(R.layout.list_item_manikin, null);

                ViewHolder viewHolder = new ViewHolder(row);
                row.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder)row.getTag();

            LinearLayout share_container = holder.getShareContainer();
            ImageView img_share = holder.getImageShare();
            // Click listeners are bound again on every getView so that a recycled row acts on its
            // current grant, not the one it showed before.
            img_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptGrant(data);
                }
            });
            ImageView img_no_share = holder.getImageNoShare();
            img_no_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteGrant(data);
                }
            });

            ImageView image = holder.getImage();
            // Grants not yet accepted hide the manikin image, so they cannot be selected until
            // accepted.
            if (data.Accepted)
            {
                share_container.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
            }
            else
            {
                share_container.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
            }

            EditText name = holder.getName();
            // Clearing the movement method and key listener makes the name field read-only for
            // shared manikins.
            name.setMovementMethod(null);
            name.setKeyListener(null);
            name.setText(data.ManikinName);
            TextView value = holder.getValue();
            value.setText(data.FName + " " + data.LName);

            final ImageView deleteImage = holder.getDeleteImage();
            // The delete icon follows edit mode, which is read from the Edit button's label.
            if (textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.ANDROID_DONE))) {
                deleteImage.setVisibility(View.VISIBLE);
            } else {
                deleteImage.setVisibility(View.GONE);
            }

            final View finalConvertView = row;
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete icon only slides the row open; deletion happens through the
                    // revealed tvDelete view below.
                    slideRowOpen(finalConvertView.findViewById(R.id.container));
                }
            });
            holder.getDeleteTextView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteGrant(data);
                }
            });

            // Shared rows are matched against the current and second manikins by ManikinId.
            // A recycled row may carry another grant's select listener.
            image.setOnClickListener(null);
            // Shared manikins are matched by the grant's ManikinId against humId; currentManikin
            // must be non-null.
            if (data.ManikinId == NEManikinContainerActivity.user.currentManikin.humId)
                image.setImageResource(R.mipmap.manikin_list_blue);
            else {
                if ( NEManikinContainerActivity.user.compareLastSecondManikin != null && NEManikinContainerActivity.user.compareLastSecondManikin.humId == data.ManikinId && !textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST))) {
                    image.setImageResource(R.mipmap.manikin_list_red);
                }
                else {
                    image.setImageResource(R.mipmap.manikin_list_off);

                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A manikin is built from the grant, with the grantor as owner. The
                            // download requests therefore use the grantor's id, while the local
                            // files go under the logged-in user's folder.
                            NEManikin manikin = new NEManikin();

                            manikin.humId = data.ManikinId;
                            manikin.name = data.ManikinName;
                            manikin.userId = data.GrantorId;

                            manikin.grantorAllowedUndress = data.AllowUndress;

                            getManikinWithPath(manikin);
                            // Tab 1 is saved at once while the download runs, so reopening this
                            // screen lands on the shared tab.
                            preferences.setBodiesTab(1);
                        }
                    });
                }
            }
            return row;
        }
    }

    /**
     * Shows the user's own manikins. In edit mode the name can be edited and renamed on focus
     * loss, and the delete control can slide out; outside edit mode a tap opens the manikin
     * editor.
     */
    private class ManikinsAdapter extends ArrayAdapter<NEManikin> {

        private final LayoutInflater mInflater;

        public ManikinsAdapter(Context context, int resource, ArrayList<NEManikin> data) {
            super(context, resource, data);
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final NEManikin data = getItem(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_manikin, null);

                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();

            final EditText name = holder.getName();

            // The watcher from the row's earlier binding is removed before setText, so text
            // changes from rebinding are not seen by a listener attached for another item.
            if (holder.textWatcher != null) {
                name.removeTextChangedListener(holder.textWatcher);
            }

            name.setText(data.name);

            holder.textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            name.addTextChangedListener(holder.textWatcher);

            // A rename is sent when the field loses focus and its text differs from the stored
            // name ignoring case; for example changing "Anna" to "ANNA" sends no request.
            name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (!data.name.equalsIgnoreCase(((EditText)v).getText().toString())) {
                            renameManikin(data, ((EditText)v).getText().toString());
                        }
                    }
                }
            });

            final ImageView deleteImage = holder.getDeleteImage();
            holder.getDeleteTextView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteManikin(data);
                }
            });
            TextView value = holder.getValue();
            TextView business = holder.getBusiness();

            // Edit mode: the delete icon is shown, the name takes the button background colour,
            // and touching the name first closes any open row.
            if (textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.ANDROID_DONE))) {
                deleteImage.setVisibility(View.VISIBLE);
                name.setTextColor(getResources().getColor(R.color.colorButtonBG));

                name.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        closeOpenRow();
                        // The sleep runs on a separate thread so the UI thread is not blocked;
                        // focus and selection must then be posted back with runOnUiThread.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Waits 300 ms, the same as the close animation in
                                    // closeOpenRow, so focus moves only after the open row has
                                    // slid back.
                                    Thread.sleep(300);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        name.requestFocus();
                                        // Moves the cursor to the end only when it sits at
                                        // position 0, so a cursor the user placed elsewhere is
                                        // kept.
                                        if (name.getSelectionStart() == 0) {
                                            name.setSelection(name.getText().toString().length());
                                        }
                                    }
                                });
                            }
                        });
                        thread.start();
                        // Returning false lets the EditText handle the touch as usual after the
                        // row is closed.
                        return false;
                    }
                });

                // Touching the size text also closes an open row so that only one row is ever slid
                // open.
                value.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        closeOpenRow();
                        return false;
                    }
                });
            } else {
                // Outside edit mode the name field is made read-only and shown in black, with no
                // delete icon.
                name.setMovementMethod(null);
                name.setKeyListener(null);
                name.setTextColor(Color.BLACK);
                deleteImage.setVisibility(View.GONE);
            }
            // Both the name and the whole row open the editor, and startBodyEdit ignores the tap
            // while in edit mode.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOpenRow();
                    startBodyEdit(data);
                }
            });

            // Rows with no BusinessName show the size text from manikinCellInfoDescription; rows
            // with one show the business name in its own view instead.
            if (data.BusinessName == null)
            {
                value.setText(data.manikinCellInfoDescription(preferences));
                value.setVisibility(View.VISIBLE);
                business.setVisibility(View.GONE);
            }
            else {
                value.setVisibility(View.GONE);
                business.setVisibility(View.VISIBLE);
                business.setText(data.BusinessName);
            }

            ImageView image = holder.getImage();

            // A recycled row may carry another manikin's select listener.
            image.setOnClickListener(null);
            // currentManikin must be non-null. The same blue, red and grey rules as the other
            // adapters apply, matched on humId.
            if (data.humId == NEManikinContainerActivity.user.currentManikin.humId)
                image.setImageResource(R.mipmap.manikin_list_blue);
            else {
                if (NEManikinContainerActivity.user.compareLastSecondManikin != null && NEManikinContainerActivity.user.compareLastSecondManikin.humId == data.humId && !textViewTitle.getText().toString().equalsIgnoreCase(getString(R.string.MANIKINS_LIST))) {
                    image.setImageResource(R.mipmap.manikin_list_red);
                }
                else {
                    image.setImageResource(R.mipmap.manikin_list_off);

                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tab 0 is saved before the download chain starts, which later selects
                            // the manikin and finishes.
                            preferences.setBodiesTab(0);
                            getManikinWithPath(data);
                        }
                    });
                }
            }

            final View finalConvertView = convertView;
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slideRowOpen(finalConvertView.findViewById(R.id.container));
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBodyEdit(data);
                }
            });

            return convertView;
        }
    }

    /**
     * Looks up each child view of a row at most once, on first use, and caches it. textWatcher is
     * public so ManikinsAdapter can remove the previous binding's watcher before attaching a new
     * one.
     */
    private class ViewHolder {

        private final View mRow;

        public ViewHolder(View row) {
            this.mRow = row;
        }

        private EditText name = null;
        private TextView value = null;
        private TextView business = null;
        private ImageView image = null;

        private ImageView delete = null;
        private TextView tvDelete = null;

        private LinearLayout share_container = null;
        private ImageView img_no_share = null;
        private ImageView img_share = null;

        public TextWatcher textWatcher;

        public ImageView getImageNoShare() {
            if (img_no_share == null) {
                img_no_share = (ImageView) mRow.findViewById(R.id.img_no_share);
            }
            return img_no_share;
        }

        public ImageView getImageShare() {
            if (img_share == null) {
                img_share = (ImageView) mRow.findViewById(R.id.img_share);
            }
            return img_share;
        }

        public LinearLayout getShareContainer() {
            if (share_container == null) {
                share_container = (LinearLayout) mRow.findViewById(R.id.share_container);
            }
            return share_container;
        }

        public TextView getDeleteTextView() {
            if (tvDelete == null) {
                tvDelete = (TextView) mRow.findViewById(R.id.tvDelete);
            }
            return tvDelete;
        }

        public ImageView getImage() {
            if (image == null) {
                image = (ImageView) mRow.findViewById(R.id.imageViewInfo);
            }
            return image;
        }
        public ImageView getDeleteImage() {
            if (delete == null) {
                delete = (ImageView) mRow.findViewById(R.id.imageViewDelete);
            }
            return delete;
        }
        public EditText getName() {
            if (name == null) {
                name = (EditText) mRow.findViewById(R.id.tvName);
            }
            return name;
        }

        public TextView getValue() {
            if (value == null) {
                value = (TextView) mRow.findViewById(R.id.tvSize);
            }
            return value;
        }

        public TextView getBusiness() {
            if (business == null) {
                business = (TextView) mRow.findViewById(R.id.tvBusiness);
            }
            return business;
        }
    }

    /**
     * Any open row is closed first, then this row's margins are animated over delay ms. The row's
     * layout params must be LinearLayout.LayoutParams, or the cast throws.
     */
    private void slideRowOpen(final View row){
        closeOpenRow();
        final LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams)row.getLayoutParams() ;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // With density 2.0, at time 0 rightMargin is -240 px and leftMargin 0; at time 1
                // rightMargin is 0 and leftMargin -240 px, so the row ends shifted 120 dp left,
                // revealing its delete control.
                params.rightMargin = (int)((interpolatedTime * 120.0f + -120.0f) * metrics.density);
                params.leftMargin = (int)(interpolatedTime * -120.0f * metrics.density);
                row.setLayoutParams(params);
            }
        };
        a.setDuration(delay);

        a.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation arg0) {}
            @Override
            public void onAnimationRepeat(Animation arg0) {}
            @Override
            public void onAnimationEnd(Animation arg0) {
                // currRow is set only when the slide finishes. A closeOpenRow call made during
                // the slide therefore does not close this row.
                BodiesActivity.this.currRow = row;
            }
        });
        row.startAnimation(a);
    }

    /**
     * Does nothing when no row is open. Otherwise the open row's margins are animated back over
     * delay - 100 ms.
     */
    private void closeOpenRow(){

        if (this.currRow != null) {

            final LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams)this.currRow.getLayoutParams();
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // This mirrors slideRowOpen. rightMargin goes from 0 to -120 dp and
                    // leftMargin from -120 dp back to 0, so the row returns to where it was before
                    // being slid open.
                    params.rightMargin = (int)(interpolatedTime * -120.0f * metrics.density);
                    params.leftMargin = (int)((interpolatedTime * 120.0f  + -120.0f) * metrics.density);
                    // Frames are applied only while currRow is still set, so a frame after currRow
                    // is cleared changes nothing.
                    if (currRow != null) {
                        currRow.setLayoutParams(params);
                    }

                }
            };
            a.setDuration(delay - 100);

            a.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation arg0) {}
                @Override
                public void onAnimationRepeat(Animation arg0) {}
                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Clearing currRow here lets closeOpenRow run again without starting a
                    // second close on the same row.
                    currRow = null;
                }
            });
            this.currRow.startAnimation(a);
        }

    }

    /**
     * Deletes one of the user's own manikins. No progress is shown for the delete itself. A
     * non-null body clears the cache and reloads through getManikinList, which shows its own
     * progress; a null body or a failure shows the delete error.
     */
    private void deleteManikin(final NEManikin manikin) {

        ZenvadorAPI api;
        try {
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) { return; }

        Call<ResponseBody> deleteCall = api.deleteManikin(String.valueOf(NEManikinContainerActivity.user.userId), String.valueOf(manikin.humId), getAuthHeader());
        deleteCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                if (response.body() != null) {
                    manikins = null;
                    getManikinList();
                }
                else {
                    showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                            getString(R.string.DELETE_USER_MANIKIN_ERROR), getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                        getString(R.string.DELETE_USER_MANIKIN_ERROR), getString(R.string.OK));
            }
        });
    }

    /**
     * Removes a sharing grant. Progress is started here and stopped by getFriendsList on success
     * or directly on an error. The pending-grant badge is refreshed on every outcome.
     */
    private void deleteGrant(NESharingGrant neSharingGrant) {
        ZenvadorAPI api;
        try {
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) { return; }

        startProgress("");

        Call<ResponseBody> deleteCall = api.deleteGrant(String.valueOf(NEManikinContainerActivity.user.userId), String.valueOf(neSharingGrant.Id), getAuthHeader());
        deleteCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                if (response.body() != null) {
                    // Clearing the cache makes getFriendsList fetch again instead of returning the
                    // old list.
                    friends = null;
                    getFriendsList();
                }
                else {
                    stopProgress();
                    showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                            getString(R.string.GET_SHARED_MANIKINS_LIST_ERROR), getString(R.string.OK));
                }

                updateSharedManikins();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();

                updateSharedManikins();

                showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                        getString(R.string.GET_SHARED_MANIKINS_LIST_ERROR), getString(R.string.OK));
            }
        });
    }

    /**
     * Accepts a sharing grant. The handling matches deleteGrant: on success the list is reloaded
     * so the row now shows its selectable image, and the badge count is refreshed on every
     * outcome.
     */
    private void acceptGrant(NESharingGrant neSharingGrant) {
        ZenvadorAPI api;
        try {
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) { return; }

        startProgress("");

        Call<ResponseBody> acceptCall = api.acceptGrant(String.valueOf(NEManikinContainerActivity.user.userId), String.valueOf(neSharingGrant.Id), getAuthHeader());
        acceptCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                if (response.body() != null) {
                    friends = null;
                    getFriendsList();
                }
                else {
                    stopProgress();
                    showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                            getString(R.string.GET_SHARED_MANIKINS_LIST_ERROR), getString(R.string.OK));
                }

                updateSharedManikins();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();

                showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                        getString(R.string.GET_SHARED_MANIKINS_LIST_ERROR), getString(R.string.OK));

                updateSharedManikins();
            }
        });
    }

    /**
     * Renames one of the user's own manikins. The request uses the stored user's id. On success
     * the new name goes into the stored user, if that manikin is current, and into the cached list
     * entry and the static user. manikins is non-null here because renames start from its adapter.
     */
    private void renameManikin(final NEManikin manikin, final String newName) {
        ZenvadorAPI api;
        try {
            api = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) { return; }

        final NEUser neUser = preferences.getUser();

        ManikinName manikinName = new ManikinName();
        manikinName.Name = newName;

        Call<ResponseBody> renameCall = api.updateManikin(String.valueOf(neUser.userId), String.valueOf(manikin.humId), manikinName, getAuthHeader());
        renameCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                if (response.body() != null) {

                    // The stored copy is updated and saved only when its current manikin is the
                    // one renamed.
                    if (neUser.currentManikin != null && neUser.currentManikin.humId == manikin.humId) {
                        neUser.currentManikin.name = newName;
                        BaseActivity.preferences.setUser(neUser);
                    }

                    // Stops at the first entry with a matching humId after refreshing the adapter,
                    // so only that row is redrawn with the new name.
                    for(NEManikin neManikin : manikins) {
                        if (neManikin.humId == manikin.humId) {
                            neManikin.name = newName;
                            manikinsAdapter.notifyDataSetChanged();
                            // update current user
                            if ( NEManikinContainerActivity.user.currentManikin.humId == manikin.humId )
                            {
                                NEManikinContainerActivity.user.currentManikin.name = newName;
                            }
                            break;
                        }
                    }

                }
                else {
                    showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                            getString(R.string.UPDATE_MANIKIN_NAME_ERROR), getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showAlert(BodiesActivity.this, getString(R.string.GENERIC_ERROR_TITLE),
                        getString(R.string.UPDATE_MANIKIN_NAME_ERROR), getString(R.string.OK));
            }
        });
    }

    /**
     * Opens the manikin editor only when the label reads EDIT, that is outside edit mode; taps in
     * edit mode are ignored.
     */
    private void startBodyEdit(NEManikin manikin) {
        if (textViewEdit.getText().toString().equalsIgnoreCase(getString(R.string.EDIT))) {
            Intent intent = new Intent(this, BodyEditActivity.class);
            intent.putExtra(BodyEditActivity.MANIKIN, manikin);
            startActivityForResult(intent, REQUEST_CHANGE_MANIKIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The editor returns the edited manikin in the MANIKIN extra. It then goes through the
        // download chain, which selects it and finishes this screen.
        if (requestCode == REQUEST_CHANGE_MANIKIN && resultCode == RESULT_OK) {
            NEManikin manikin = (NEManikin)data.getSerializableExtra(BodyEditActivity.MANIKIN);
            getManikinWithPath(manikin);
        }
    }

    /**
     * Refreshes the pending-grant badge from the ntws-newgrants-count response header and saves
     * the count. A missing or non-numeric header makes parseInt throw, which is caught, so the
     * stored count and the badge stay as they were. A request failure is ignored.
     */
    private void updateSharedManikins() {
        ZenvadorAPI api;

        try { api = Preferences.getClient().create(ZenvadorAPI.class); } catch (Exception e) { return; }

        Call<Void> call = api.getFriendSharingNotificationCountWithSuccess(NEManikinContainerActivity.user.userId + "", getAuthHeader());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                try {
                    String countStr = response.headers().get("ntws-newgrants-count");
                    int count = Integer.parseInt(countStr);
                    BaseActivity.preferences.setPendingGrantsCount(count);
                    updateGrantBadge(count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * A count of 0 hides the badge; any other count is shown as text, for example 3 shows "3".
     */
    private void updateGrantBadge(int count) {
        if (count == 0) {
            textViewRequestCount.setVisibility(View.GONE);
        } else {
            textViewRequestCount.setVisibility(View.VISIBLE);
            textViewRequestCount.setText(count + "");
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to this screen, so the badge count is refreshed
        // each time.
        super.onResume();

        updateSharedManikins();
    }
}

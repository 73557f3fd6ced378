/*
 * Robolectric tests of the METRICS page, which is reached by creating a fresh account, starting
 * the home activity and clicking menu page 2. BodyMetricsActivity is then built from the intent
 * that click started. The helpers swap the app's Retrofit instance for one whose OkHttp
 * interceptor logs every call, read the texts of view trees, and find list rows by their first
 * text. One test adds a measurement through the API, then lists, opens, favourites, renames and
 * deletes it. The other drives NewBodyMetricsActivity through its name checks and saves a girth,
 * checking the result on the server through TestEnv.server().
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.zenvador.stubserver.ApiServer;
import com.zenvador.zenvador.models.NEDimension;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.NEDimensionRequest;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.utils.Preferences;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Issue 10, jobs 1 and 2: the METRICS page lists, shows, renames and deletes measurements; a new one is saved. */
@RunWith(RobolectricTestRunner.class)
public class BodyMetricsActivityTest {
    /**
     * Holds the user that login last built. It is static so the helpers and tests share it, and
     * each login overwrites it.
     */
    static NEUser user;
    /** The requests the app sent, as "METHOD /path status"; OkHttp's threads add while a test reads. */
    static List<String> calls = new CopyOnWriteArrayList<>();

    /** The app's cached client is replaced by one that records the requests it sends. */
    static void recordingClient() throws Exception {
        // The private static retrofit field of Preferences is replaced by reflection, which is why
        // set receives null as the target. Requests the app sends before this swap are not
        // recorded.
        Field retrofit = Preferences.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, new Retrofit.Builder().baseUrl(Preferences.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().addInterceptor(c -> {
                    // The request proceeds first so its status is known. encodedPath leaves out
                    // the query string, giving lines like "GET /path 200".
                    okhttp3.Response r = c.proceed(c.request());
                    calls.add(c.request().method() + " " + c.request().url().encodedPath() + " " + r.code());
                    return r;
                }).build()).build());
    }

    /** A new account with one body (none when heightMm is 0) on the stand-in server, stored as the logged-in user. */
    static int login(String gender, int heightMm, int weightG) throws Exception {
        ApiServer server = TestEnv.server();
        recordingClient();
        // nanoTime keeps each address unique, so accounts from earlier tests do not clash on the
        // shared server.
        String email = "m" + System.nanoTime() + "@example.test";
        int id = server.addUser(email, "pw", "Ada", "Test", gender, 1990);
        // Heights are millimetres and weights grams, so 1720 and 64000 mean 172 cm and 64 kg,
        // which is why the list later shows "172 cm".
        if (heightMm > 0) server.addManikin(id, "Body " + id, heightMm, weightG);
        user = new NEUser();
        user.userId = id;
        user.email = email;
        user.password = "pw";
        user.firstName = "Ada";
        // Any gender other than "F" becomes male.
        user.gender = gender.equals("F") ? NEManikin.Gender.GenderFemale : NEManikin.Gender.GenderMale;
        // Stored before any activity is built, so the home finds this user on setup.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setUser(user);
        return id;
    }

    /** Starts the home, waits for its body and clicks menu page n. */
    static NEManikinContainerActivity home(int page) {
        NEManikinContainerActivity home = Robolectric.buildActivity(NEManikinContainerActivity.class).setup().get();
        // The body loads asynchronously, so the wait, up to 30 s, needs both currentManikin and
        // its human before the menu is used.
        assertTrue(TestEnv.waitFor(() -> NEManikinContainerActivity.user.currentManikin != null
                && NEManikinContainerActivity.user.currentManikin.human != null, 30000));
        // Switching the pager and then pumping 50 ms lets the page's fragment be created before
        // the fragments are searched.
        home.pager.setCurrentItem(page);
        TestEnv.pump(50);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Each MenuFragment carries its page number, and only the fragment for the requested
            // page is clicked. If none matches, nothing starts and openPage returns null.
            if (f instanceof MenuFragment && ((MenuFragment) f).pageNumber == page) f.getView().findViewById(R.id.textViewMenu).performClick();
        }
        return home;
    }

    /** The intent menu page n started. */
    static Intent openPage(int page) {
        // getNextStartedActivity also removes the intent from Robolectric's queue, so a second
        // call will not see it again.
        return shadowOf(home(page)).getNextStartedActivity();
    }

    /** The texts of a view tree, one a line. */
    static String texts(View v) {
        // Walks the tree depth-first, adding each TextView's text and a newline, then the children
        // in order. EditText extends TextView, so typed names appear as well.
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static String alert() {
        // Throws a NullPointerException if no alert dialog has been shown yet.
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    /** The adapter position of the row of list showing name, -1 if none. */
    static int at(ListView list, String name) {
        // getView with a null convertView builds a fresh row for each position, so rows off screen
        // are read too. A null adapter yields -1.
        for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
            // Matches the row's first text followed by a newline, so a row starting "Height X"
            // does not match "Height".
            if (texts(list.getAdapter().getView(p, null, list)).startsWith(name + "\n")) return p;
        }
        return -1;
    }

    /** The row of list showing name, scrolled into view. */
    static View row(ListView list, String name) {
        int p = at(list, name);
        if (p < 0) return null;
        // The selection scrolls the row into view and 20 ms of pumping lays it out. getChildAt
        // counts from the first visible row, so position 12 with row 8 first visible is child 4.
        list.setSelection(p);
        TestEnv.pump(20);
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    @Test
    public void serverMeasurementIsListedShownMadeFavouriteRenamedAndDeleted() throws Exception {
        int id = login("F", 1720, 64000);
        NEDimensionRequest dim = new NEDimensionRequest();
        dim.Name = "Collar line";
        dim.Type = NEDimension.MeasureType.MeasureType_Circumferences.ordinal();
        // Adds a circumference through the API, authorised as "email:pw", before the page opens,
        // so it is part of the first load.
        Preferences.getClient().create(ZenvadorAPI.class).addDimension("" + id, dim, user.email + ":pw").execute();

        BodyMetricsActivity metrics = Robolectric.buildActivity(BodyMetricsActivity.class, openPage(2)).setup().get();
        ListView list = metrics.findViewById(R.id.listViewMetrics);
        assertTrue(TestEnv.waitFor(() -> row(list, "Collar line") != null, 10000));
        assertTrue(texts(row(list, "Height")).contains("172 cm"));

        // Opening the Height row shows its detail in the same activity, and back returns to the
        // list.
        list.performItemClick(row(list, "Height"), at(list, "Height"), 0);
        assertEquals("Height", ((TextView) metrics.findViewById(R.id.tvName)).getText().toString());
        metrics.onBackPressed();
        // As a plain custom measurement it sorts after "Ankle", and making it a favourite moves it
        // above.
        assertTrue(at(list, "Collar line") > at(list, "Ankle"));
        row(list, "Collar line").findViewById(R.id.imageViewFavourite).performClick();
        assertTrue(at(list, "Collar line") < at(list, "Ankle"));

        // Edit mode makes the names editable, and an empty name submitted with Done must be
        // refused.
        metrics.findViewById(R.id.textViewEdit).performClick();
        TestEnv.pump(50);
        TextView name = row(list, "Collar line").findViewById(R.id.textViewName);
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alert().contains(metrics.getString(R.string.SAVE_DIMENSION_WS_ERROR)), 10000));
        // The refusal leaves the server's name unchanged. Index 0 is this dimension because the
        // user has only one.
        assertEquals("Collar line", TestEnv.server().dimensions(id).get(0).getAsJsonObject().get("Name").getAsString());
        name.setText("Neck line");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(TestEnv.waitFor(() -> TestEnv.server().dimensions(id).get(0).getAsJsonObject().get("Name").getAsString().equals("Neck line"), 10000));
        // Edit is clicked again to leave edit mode before the row is looked up by its new name.
        metrics.findViewById(R.id.textViewEdit).performClick();
        assertTrue(TestEnv.waitFor(() -> row(list, "Neck line") != null, 10000));

        metrics.findViewById(R.id.textViewEdit).performClick();
        TestEnv.pump(50);
        View delete = row(list, "Neck line").findViewById(R.id.imageViewDelete);
        // The delete icon slides the row. After 600 ms its parent has a negative left margin,
        // which brings the tvDelete confirm into reach.
        delete.performClick();
        TestEnv.pump(600);
        assertTrue(((LinearLayout.LayoutParams) ((View) delete.getParent()).getLayoutParams()).leftMargin < 0);
        row(list, "Neck line").findViewById(R.id.tvDelete).performClick();
        // Confirming removes the dimension both on the server and from the list.
        assertTrue(TestEnv.waitFor(() -> TestEnv.server().dimensions(id).size() == 0 && row(list, "Neck line") == null, 10000));
    }

    @Test
    public void newMeasurementRefusesEmptyAndTakenNamesThenSavesAGirth() throws Exception {
        int id = login("M", 1800, 80000);
        ActivityController<BodyMetricsActivity> metrics = Robolectric.buildActivity(BodyMetricsActivity.class, openPage(2)).setup();
        ListView list = metrics.get().findViewById(R.id.listViewMetrics);
        assertTrue(TestEnv.waitFor(() -> row(list, "Height") != null, 10000));
        metrics.get().findViewById(R.id.new_measurement_button).performClick();
        NewBodyMetricsActivity add = Robolectric.buildActivity(NewBodyMetricsActivity.class,
                shadowOf(metrics.get()).getNextStartedActivity()).setup().get();

        TextView save = add.findViewById(R.id.textViewSave);
        TextView name = add.findViewById(R.id.editTextName);
        // Two clicks with no name typed, after which the alert must carry the empty-name message.
        save.performClick();
        save.performClick();
        TestEnv.pump(50);
        assertTrue(alert().contains(add.getString(R.string.SAVE_DIMENSION_NAME_EMPTY)));
        // "height" is refused as already used even though the listed name is "Height".
        name.setText("height");
        save.performClick();
        TestEnv.pump(50);
        assertTrue(alert().contains(add.getString(R.string.SAVE_DIMENSION_NAME_ALREADY_USED)));
        // Neither refused save reached the server.
        assertEquals(0, TestEnv.server().dimensions(id).size());

        add.findViewById(R.id.mode_girth).performClick();
        TextView value = add.findViewById(R.id.textViewValue);
        String before = value.getText().toString();
        View bar = add.findViewById(R.id.seekBar3);
        // A press at (0, 0) and a move to y = -100 drag the seek bar upward, which must change the
        // shown value.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -100, 0));
        assertNotEquals(before, value.getText().toString());
        // Eight clicks on the angle plus button must leave the angle reading ending in " 35°".
        for (int i = 0; i < 8; i++) add.findViewById(R.id.img_angle_plus).performClick();
        assertTrue(((TextView) add.findViewById(R.id.textViewAngleValue)).getText().toString().endsWith(" 35\u00b0"));

        name.setText("Hip line");
        save.performClick();
        // Saving finishes the screen once the server has answered, within 10 s.
        assertTrue(TestEnv.waitFor(add::isFinishing, 10000));
        JsonObject saved = TestEnv.server().dimensions(id).get(0).getAsJsonObject();
        assertEquals("Hip line", saved.get("Name").getAsString());
        assertEquals(NEDimension.MeasureType.MeasureType_Circumferences.ordinal(), saved.get("Type").getAsInt());
        // Pausing and resuming the list screen reloads it, which brings in the new row.
        metrics.pause().resume();
        assertTrue(TestEnv.waitFor(() -> row(list, "Hip line") != null, 10000));
        // back again while it is listed: the list view is told of the reload's shorter list
        metrics.pause().resume();
        // The ListView's own count must equal its adapter's, which shows it was notified of the
        // change.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        assertTrue(TestEnv.waitFor(() -> row(list, "Hip line") != null, 10000));
    }
}

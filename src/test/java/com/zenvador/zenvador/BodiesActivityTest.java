/*
 * End-to-end Robolectric tests of the body screens against the stub ApiServer from TestEnv. Each
 * test seeds server bodies and share grants for a new user, starts the home, and follows each
 * started-for-result intent into BodiesActivity, BodyEditActivity, BodyShareActivity or
 * BodyTrackingActivity. It then checks views, the server's records, files written under the app's
 * files dir, and what Preferences holds. Results go back to the starting screen through
 * receiveResult with the same intent, so the caller's result handling runs as it would on a
 * device. Asynchronous loads are awaited with TestEnv.waitFor timeouts or TestEnv.pump.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.zenvador.stubserver.ApiServer;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The bodies list (Me, Friends, Demo tabs, edit mode), the body detail and the pick for the compare screen. */
@RunWith(RobolectricTestRunner.class)
public class BodiesActivityTest {
    /**
     * One server shared by every test, which is why each user gets a unique email.
     */
    private ApiServer server;
    private Preferences preferences;
    /**
     * The server id of this test's user. It keys server queries and the local data folder in
     * bodyFile.
     */
    private int me;
    private NEManikinContainerActivity home;
    /**
     * Kept so a result can be returned to the home with the intent the home started, and so a test
     * can build a second bodies screen from it.
     */
    private Intent bodiesIntent;

    /** A user of her own on the shared server, stored as signed in; the settings these tests change are reset. */
    @Before
    public void setUp() {
        server = TestEnv.server();
        // System.nanoTime makes the email unique for each test on the shared server.
        String email = "bodies" + System.nanoTime() + "@test.example";
        me = server.addUser(email, "pw", "Ann", "Lee", "F", 1990);
        // Mirrors the account just added on the server: same id, email and password.
        NEUser u = new NEUser();
        u.userId = me;
        u.email = email;
        u.password = "pw";
        u.firstName = "Ann";
        u.gender = NEManikin.Gender.GenderFemale;
        preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());
        // Stored before any activity is built. The current() checks later read the user back from
        // these same preferences.
        preferences.setUser(u);
    }

    /** Starts the home and waits until it has rendered the user's last body. */
    private void startHome() {
        home = Robolectric.buildActivity(NEManikinContainerActivity.class).setup().get();
        // Checking currentManikin first avoids dereferencing null while the body is still loading.
        // The wait allows up to 20 s.
        assertTrue(TestEnv.waitFor(() -> NEManikinContainerActivity.user.currentManikin != null
                && NEManikinContainerActivity.user.currentManikin.human != null, 20000));
    }

    /** Opens the bodies list from the home's menu button. */
    private BodiesActivity openBodies() {
        startHome();
        home.findViewById(R.id.imageButtonMenu).performClick();
        // Builds BodiesActivity from the intent the home's own menu started, not from a hand-made
        // one.
        bodiesIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BodiesActivity.class, bodiesIntent).setup().get();
    }

    private ListView rows(Activity activity, int listId, int count) {
        ListView list = activity.findViewById(listId);
        // Rows appear only after the server load, so this waits up to 10 s for exactly count
        // laid-out children. Any other count fails the assertion.
        assertTrue(TestEnv.waitFor(() -> list.getChildCount() == count, 10000));
        return list;
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvName)).getText().toString();
    }

    private static void click(ListView list, int row, int viewId) {
        // The row index is a child position among the laid-out views.
        list.getChildAt(row).findViewById(viewId).performClick();
    }

    /** Whether the latest dialog shows the given text. */
    private static boolean alert(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // Only a dialog still showing counts. With no dialog, or a dismissed one, this returns
        // false.
        if (d != null && d.isShowing()) d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private NEManikin current() {
        // Reads what was persisted, not what a screen displays.
        return preferences.getUser().currentManikin;
    }

    private String serverName(int humId) {
        // Scans the server's bodies for this user. It returns null once a body is deleted, which
        // the delete check relies on.
        for (JsonElement e : server.manikins(me)) {
            if (e.getAsJsonObject().get("Id").getAsInt() == humId) return e.getAsJsonObject().get("Name").getAsString();
        }
        return null;
    }

    private File bodyFile(Activity activity, int humId) {
        // Where picking a body writes its data. The tests compare this file's contents with the
        // server figures.
        return new File(activity.getFilesDir(), "data/user_" + me + "/hum_" + humId + "/manikin_" + humId + ".hcd");
    }

    @Test
    public void meTabListsBodiesNewestFirstAndPickMakesItCurrent() throws Exception {
        int first = server.addManikin(me, "First", 1600, 55000);
        // Added after First, so with newest first it takes row 0.
        server.addManikin(me, "Second", 1800, 80000);
        BodiesActivity bodies = openBodies();
        ListView list = rows(bodies, R.id.listViewMe, 2);
        assertEquals("Second", name(list, 0));
        assertEquals("First", name(list, 1));
        // the row of a body one can pick, recycled for the current body, picks nothing
        View recycled = list.getAdapter().getView(0, list.getChildAt(1), list);
        // performClick returns false when no click listener is set. Binding row 1's view to the
        // current body must therefore clear the pick listener row 1 had.
        assertFalse(recycled.findViewById(R.id.imageViewInfo).performClick());
        // Binding the view back to row 1 restores it. Row 1 shows 55000 g and 1600 mm as "55 kg -
        // 160 cm".
        list.getAdapter().getView(1, recycled, list);
        assertEquals("55 kg - 160 cm", ((TextView) list.getChildAt(1).findViewById(R.id.tvSize)).getText().toString());

        click(list, 1, R.id.imageViewInfo);
        assertTrue(TestEnv.waitFor(bodies::isFinishing, 10000));
        // The file holds the user's gender F and the server's height_mm and weight_g for the
        // picked body.
        assertEquals("gender=F;height_mm=1600;weight_g=55000", Files.readString(bodyFile(bodies, first).toPath()).trim());
        assertEquals(first, current().humId);

        // Hands the bodies result to the home as the system would. The home then shows the picked
        // name and loads that body.
        shadowOf(home).receiveResult(bodiesIntent, Activity.RESULT_OK, shadowOf(bodies).getResultIntent());
        assertEquals("First", ((TextView) home.findViewById(R.id.textViewName)).getText().toString());
        // The loaded body measures 1.6 m, within 0.01, once its human is built.
        assertTrue(TestEnv.waitFor(() -> NEManikinContainerActivity.user.currentManikin.human != null
                && Math.abs(NEManikinContainerActivity.user.currentManikin.human.computeHeight() - 1.6) < 0.01, 20000));
    }

    @Test
    public void friendsTabAcceptsRefusesAndPicksASharedBody() throws Exception {
        server.addManikin(me, "Mine", 1650, 60000);
        int friend = server.addUser("friend" + System.nanoTime() + "@test.example", "pw", "Bob", "Ray", "M", 1985);
        int kept = server.addManikin(friend, "Kept", 1850, 85000);
        server.addGrant(friend, kept, me, false);
        // Two grants from the friend to this user. The badge count of 2 shows both are still
        // waiting for an answer.
        server.addGrant(friend, server.addManikin(friend, "Refused", 1700, 70000), me, false);
        BodiesActivity bodies = openBodies();
        TextView badge = bodies.findViewById(R.id.textViewRequestCount);
        // contentEquals is used because getText returns a CharSequence.
        assertTrue(TestEnv.waitFor(() -> "2".contentEquals(badge.getText()), 10000));

        bodies.findViewById(R.id.mode_friends).performClick();
        ListView list = rows(bodies, R.id.listViewFriends, 2);
        // In the friends list, tvSize holds the owner's full name rather than the body's size.
        assertEquals("Bob Ray", ((TextView) list.getChildAt(0).findViewById(R.id.tvSize)).getText().toString());
        // Accepting row 0 lowers the badge to 1, keeps both rows and shows the info icon. The
        // server marks the grant Accepted.
        click(list, 0, R.id.img_share);
        assertTrue(TestEnv.waitFor(() -> "1".contentEquals(badge.getText()) && list.getChildCount() == 2
                && list.getChildAt(0).findViewById(R.id.imageViewInfo).getVisibility() == View.VISIBLE, 10000));
        assertTrue(server.grants(me).get(0).getAsJsonObject().get("Accepted").getAsBoolean());

        // Refusing row 1 removes its row, hides the badge, and deletes the grant on the server,
        // leaving one.
        click(list, 1, R.id.img_no_share);
        assertTrue(TestEnv.waitFor(() -> list.getChildCount() == 1 && badge.getVisibility() == View.GONE, 10000));
        assertEquals(1, server.grants(me).size());

        click(list, 0, R.id.imageViewInfo);
        assertTrue(TestEnv.waitFor(bodies::isFinishing, 10000));
        // A shared body becomes current with the friend as its owner, and its file holds the
        // friend's figures.
        assertEquals(kept, current().humId);
        assertEquals(friend, current().userId);
        assertEquals("gender=M;height_mm=1850;weight_g=85000", Files.readString(bodyFile(bodies, kept).toPath()).trim());
        // The friends tab is saved as tab 1. The demo test expects tab 2.
        assertEquals(1, preferences.getBodiesTab());

        // a shared row one can pick, recycled for the now current shared body, picks nothing
        server.addGrant(friend, server.addManikin(friend, "Other", 1700, 70000), me, false);
        bodies = Robolectric.buildActivity(BodiesActivity.class, bodiesIntent).setup().get();
        bodies.findViewById(R.id.mode_friends).performClick();
        ListView again = rows(bodies, R.id.listViewFriends, 2);
        // The test does not rely on row order. It finds whichever row holds Kept.
        int keptRow = name(again, 0).equals("Kept") ? 0 : 1;
        // Binds Kept into the other row's view, the one that had a pick listener.
        View recycled = again.getAdapter().getView(keptRow, again.getChildAt(1 - keptRow), again);
        assertFalse(recycled.findViewById(R.id.imageViewInfo).performClick());
    }

    @Test
    public void demoTabPicksADemoBodyWithoutTheNetwork() {
        server.addManikin(me, "Mine", 1650, 60000);
        BodiesActivity bodies = openBodies();
        bodies.findViewById(R.id.mode_demo).performClick();
        // The demo tab lists four bodies and hides the edit control.
        ListView list = rows(bodies, R.id.listViewDemo, 4);
        assertEquals(View.INVISIBLE, bodies.findViewById(R.id.textViewEdit).getVisibility());

        click(list, 2, R.id.imageViewInfo);
        // No waitFor is needed: a demo pick finishes at once, without the network.
        assertTrue(bodies.isFinishing());
        assertEquals(bodies.getString(R.string.STRONG_MALE), current().name);
        // Row 2 is the STRONG_MALE demo, backed by the bundled man2.hcd.
        assertTrue(current().hcdFilePath.endsWith("man2.hcd"));
        assertEquals(2, preferences.getBodiesTab());
    }

    @Test
    public void editModeRenamesAndDeletesOnTheServer() {
        int old = server.addManikin(me, "Old", 1600, 55000);
        int cur = server.addManikin(me, "Current", 1700, 65000);
        BodiesActivity bodies = openBodies();
        ListView list = rows(bodies, R.id.listViewMe, 2);
        TextView edit = bodies.findViewById(R.id.textViewEdit);
        // Edit mode relabels the control to Done. The delete icons appear once the rows rebind.
        edit.performClick();
        assertEquals(bodies.getString(R.string.ANDROID_DONE), edit.getText().toString());
        assertTrue(TestEnv.waitFor(() -> list.getChildCount() == 2
                && list.getChildAt(0).findViewById(R.id.imageViewDelete).getVisibility() == View.VISIBLE, 10000));

        // In edit mode the name is an EditText. A rename is sent when focus moves to another row's
        // name.
        EditText name = list.getChildAt(0).findViewById(R.id.tvName);
        name.requestFocus();
        name.setText("Renamed");
        list.getChildAt(1).findViewById(R.id.tvName).requestFocus();
        // Row 0 is Current, the newest body, so the rename must reach both the server and the
        // home's current body.
        assertTrue(TestEnv.waitFor(() -> "Renamed".equals(serverName(cur))
                && "Renamed".equals(NEManikinContainerActivity.user.currentManikin.name), 10000));
        assertEquals("Renamed", current().name);

        // Deleting takes two steps: the icon reveals tvDelete, and tapping that confirms. Row 1 is
        // Old.
        click(list, 1, R.id.imageViewDelete);
        click(list, 1, R.id.tvDelete);
        assertTrue(TestEnv.waitFor(() -> server.manikins(me).size() == 1 && list.getChildCount() == 1, 10000));
        assertEquals(null, serverName(old));
    }

    @Test
    public void renameRulesCaseOnlySendsNothingAndARefusalAlerts() {
        int body = server.addManikin(me, "Body", 1600, 55000);
        BodiesActivity bodies = openBodies();
        ListView list = rows(bodies, R.id.listViewMe, 1);
        bodies.findViewById(R.id.textViewEdit).performClick();
        rows(bodies, R.id.listViewMe, 1);
        EditText name = list.getChildAt(0).findViewById(R.id.tvName);
        assertTrue(name.requestFocus());
        // "BODY" differs from "Body" only in case. Clearing focus sends nothing, and the 500 ms
        // pump gives any request time to land.
        name.setText("BODY");
        name.clearFocus();
        TestEnv.pump(500);
        assertEquals("Body", serverName(body));

        assertTrue(name.requestFocus());
        // A one-space name leads to the UPDATE_MANIKIN_NAME_ERROR alert, and the server name stays
        // unchanged.
        name.setText(" ");
        name.clearFocus();
        assertTrue(TestEnv.waitFor(() -> alert(bodies.getString(R.string.UPDATE_MANIKIN_NAME_ERROR)), 10000));
        assertEquals("Body", serverName(body));
    }

    @Test
    public void bodyDetailShowsFiguresRevokesAShareSharesAndLoads() {
        // Set before opening so the detail screen uses imperial units. 1803 mm is 70.98 in, shown
        // as 5' 11". 72 kg × 2.20462 = 158.7, shown as 159 lbs.
        preferences.setUseImperialUnits(true);
        int body = server.addManikin(me, "Detail", 1803, 72000);
        server.addManikin(me, "Current", 1650, 60000);
        int friend = server.addUser("cy" + System.nanoTime() + "@test.example", "pw", "Cy", "Po", "M", 1980);
        server.addGrant(me, body, friend, false);
        BodiesActivity bodies = openBodies();
        ListView list = rows(bodies, R.id.listViewMe, 2);
        // Tapping the row itself, not its info icon, opens the detail for result. Row 1 is Detail,
        // the older body.
        list.getChildAt(1).performClick();
        Intent detailIntent = shadowOf(bodies).getNextStartedActivityForResult().intent;
        ActivityController<BodyEditActivity> detailScreen = Robolectric.buildActivity(BodyEditActivity.class, detailIntent).setup();
        BodyEditActivity detail = detailScreen.get();
        assertEquals("Detail", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        assertEquals("5' 11\"", ((TextView) detail.findViewById(R.id.tvHeight)).getText().toString());
        assertEquals("159", ((TextView) detail.findViewById(R.id.tvWeight)).getText().toString());
        assertEquals("lbs", ((TextView) detail.findViewById(R.id.tvWeightMetrics)).getText().toString());

        ListView shares = detail.findViewById(R.id.lvShare);
        assertTrue(TestEnv.waitFor(() -> shares.getChildCount() == 1, 10000));
        assertEquals("Cy Po", ((TextView) shares.getChildAt(0).findViewById(R.id.tvSize)).getText().toString());
        // back on the screen, the list view is told that its rows were emptied for the reload
        detailScreen.pause().resume();
        // ListView.getCount follows the adapter only after a change notification, so equal counts
        // show the change was reported.
        assertEquals(shares.getAdapter().getCount(), shares.getCount());
        assertTrue(TestEnv.waitFor(() -> shares.getChildCount() == 1, 10000));
        // In edit mode the share row is deleted in two steps. This revokes Cy's grant on the
        // server and empties the list.
        detail.findViewById(R.id.tvEdit).performClick();
        rows(detail, R.id.lvShare, 1);
        click(shares, 0, R.id.imageViewDelete);
        click(shares, 0, R.id.tvDelete);
        assertTrue(TestEnv.waitFor(() -> server.grants(me).size() == 0 && shares.getChildCount() == 0, 10000));

        // Share starts BodyShareActivity, without a result, carrying this body in the MANIKIN
        // extra.
        detail.findViewById(R.id.imageButtonShare).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(BodyShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(body, ((NEManikin) share.getSerializableExtra(BodyEditActivity.MANIKIN)).humId);

        // Load finishes the detail with a result. Passing that result to the bodies screen makes
        // it finish too, with this body current.
        detail.findViewById(R.id.imageButtonLoad).performClick();
        assertTrue(detail.isFinishing());
        shadowOf(bodies).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertTrue(TestEnv.waitFor(bodies::isFinishing, 10000));
        assertEquals(body, current().humId);
    }

    @Test
    public void comparePickFillsTheSecondSlot() {
        int other = server.addManikin(me, "Other", 1700, 65000);
        int cur = server.addManikin(me, "Current", 1650, 60000);
        startHome();
        ViewPager pager = home.findViewById(R.id.pager);
        // Page 4 of the home's pager holds the compare entry. The pump lets its fragment attach
        // before the loop looks for it.
        pager.setCurrentItem(4);
        TestEnv.pump(200);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment && ((MenuFragment) f).pageNumber == 4) f.getView().findViewById(R.id.textViewMenu).performClick();
        }
        Intent compareIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        BodyTrackingActivity compare = Robolectric.buildActivity(BodyTrackingActivity.class, compareIntent).setup().get();
        // Tapping the second name opens BodiesActivity for result as a pick, titled TITLE2.
        compare.findViewById(R.id.tv_name2).performClick();
        Intent pickIntent = shadowOf(compare).getNextStartedActivityForResult().intent;
        BodiesActivity bodies = Robolectric.buildActivity(BodiesActivity.class, pickIntent).setup().get();
        assertEquals(BodiesActivity.TITLE2, ((TextView) bodies.findViewById(R.id.textViewTitle)).getText().toString());
        // Selects the Me tab directly rather than depending on which tab the screen opens on.
        bodies.findViewById(R.id.mode_me).performClick();
        ListView list = rows(bodies, R.id.listViewMe, 2);
        // The edit control is not visible when the screen is opened as a pick.
        assertTrue(bodies.findViewById(R.id.textViewEdit).getVisibility() != View.VISIBLE);
        // Row 1 is Other, the older body. Picking it fills the compare screen's second slot and
        // leaves the current body unchanged.
        click(list, 1, R.id.imageViewInfo);
        assertTrue(TestEnv.waitFor(bodies::isFinishing, 10000));
        shadowOf(compare).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(bodies).getResultIntent());
        assertEquals("Other", ((TextView) compare.findViewById(R.id.tv_name2)).getText().toString());
        assertEquals(other, NEManikinContainerActivity.user.compareLastSecondManikin.humId);
        assertEquals(cur, NEManikinContainerActivity.user.currentManikin.humId);
        assertTrue(TestEnv.waitFor(() -> NEManikinContainerActivity.user.compareLastSecondManikin.human != null, 20000));
        TestEnv.pump(200); // the compare screen's delayed work runs within this test
    }
}

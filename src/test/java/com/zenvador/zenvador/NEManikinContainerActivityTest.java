/*
 * Robolectric tests of the home screen against the stub ApiServer from TestEnv. setUp registers a
 * fresh user on that server; a test may add bodies or grants, then startHome stores the user and
 * lets Welcome start the home, and open() waits until the current body's human is built. The
 * checks read the 3D view's renderers, the static NEManikinContainerActivity.user and
 * BaseActivity.preferences, all shared state filled by the home. clickMenu, dialogText and touch
 * stand in for user gestures and for reading dialogs.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvador.stubserver.ApiServer;
import com.zenvador.zenvador.integrationCPP.CPPHuman;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.openGL.GLRenderableSolid;
import com.zenvador.zenvador.openGL.ManikinGLRenderer;
import com.zenvador.zenvador.openGL.ManikinGLSurfaceView;
import com.zenvador.zenvador.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NEManikinContainerActivityTest {
    /**
     * Stub server shared through TestEnv.
     */
    private ApiServer server;
    /**
     * Server id of this test's user.
     */
    private int me;
    private NEUser user;
    private NEManikinContainerActivity home;

    @Before
    public void setUp() {
        server = TestEnv.server();
        user = new NEUser();
        user.email = "home" + System.nanoTime() + "@test.example";
        user.password = "pw";
        user.firstName = "Ann";
        user.gender = NEManikin.Gender.GenderFemale;
        // A nanoTime email keeps each test's account distinct on the shared server; the returned
        // id becomes both me and user.userId.
        me = user.userId = server.addUser(user.email, "pw", "Ann", "Lee", "F", 1990);
    }

    /** The stored user opens Welcome, which starts the home; waits for a body built in 3D. */
    private void startHome() {
        // With a stored user, Welcome skips sign-in and starts the home; its started intent is
        // replayed here.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setUser(user);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        open(shadowOf(welcome).getNextStartedActivity());
    }

    /**
     * Builds the home from the given intent, then waits up to 20 s for a current body whose human
     * exists, since both are loaded in the background.
     */
    private void open(Intent intent) {
        home = Robolectric.buildActivity(NEManikinContainerActivity.class, intent).setup().get();
        assertTrue(TestEnv.waitFor(() -> NEManikinContainerActivity.user.currentManikin != null
                && NEManikinContainerActivity.user.currentManikin.human != null, 20000));
    }

    private ManikinGLSurfaceView gl() {
        return home.findViewById(R.id.glview);
    }

    private GLRenderableSolid body() {
        // Index 0 of the renderers is the body with its hair and clothes; index 1 is the floor.
        return (GLRenderableSolid) gl().getRendererList().get(0);
    }

    private CPPHuman human() {
        return NEManikinContainerActivity.user.currentManikin.human;
    }

    private IntentForResult next() {
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** The menu pager shows the page, and its title is clicked. */
    private void clickMenu(int page) {
        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment && ((MenuFragment) f).pageNumber == page) {
                f.getView().findViewById(R.id.textViewMenu).performClick();
            }
        }
    }

    /**
     * Joins the text of each TextView in depth-first order, each followed by a newline; a group
     * with TextViews "Height" and "172 cm" gives "Height\n172 cm\n".
     */
    private static String texts(View v) {
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog was shown or the latest one is closed, so a test can assert
        // that no dialog is open.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    private static void touch(View v, int action, float x, float y, long t) {
        // Each event gets downTime 0, the given event time and no meta state; enough for the
        // view's gesture handling here.
        v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0));
    }

    @Test
    public void latestBodyOnServerShowsIn3D() {
        int hum = server.addManikin(me, "Mine", 1750, 70000);
        startHome();
        // Height 1750 on the server becomes 1.75 in the body, and its files are stored under
        // data/user_<me>/hum_<hum>/.
        String dir = "data/user_" + me + "/hum_" + hum + "/";
        assertTrue(new File(home.getFilesDir(), dir + "manikin_" + hum + ".hcd").exists());
        assertTrue(new File(home.getFilesDir(), dir + "hair_" + hum + ".hcf").exists());
        NEManikin m = NEManikinContainerActivity.user.currentManikin;
        assertEquals(hum, m.humId);
        assertEquals(1.75f, m.height, 1e-4);
        assertEquals("Mine", ((TextView) home.findViewById(R.id.textViewName)).getText().toString());
        // body, hair, top and bottom clothes of a woman, then the floor
        assertEquals(4, body().meshData.size());
        assertEquals(2, gl().getRendererList().size());
        // The start zoom is 3.3 divided by the height: 3.3 / 1.75 ≈ 1.886.
        assertEquals(3.3f / 1.75f, gl().getRenderer().mInitialZoomLevel, 1e-4);
        // A user who has a body gets no greeting dialog.
        assertEquals("", dialogText());
    }

    @Test
    public void noBodyFallsBackToTheDemoOfTheUsersGenderAndGreets() {
        user.gender = NEManikin.Gender.GenderMale;
        startHome();
        NEManikin m = NEManikinContainerActivity.user.currentManikin;
        // With no body on the server, the male demo body from ResManikin is loaded.
        assertTrue(m.hcdFilePath.endsWith("ResManikin/man1.hcd"));
        assertEquals(home.getString(R.string.DEFAULT_MALE), ((TextView) home.findViewById(R.id.textViewName)).getText().toString());
        assertTrue(TestEnv.waitFor(() -> dialogText().contains(home.getString(R.string.NEW_USER_GREETING_ALERT)), 3000));
        // body, no top for a man, bottom clothes
        assertEquals(3, body().meshData.size());
    }

    @Test
    public void dragRotatesDoubleTapEasesBackAndGestureHelpOpensAndCloses() {
        startHome();
        ManikinGLRenderer r = gl().getRenderer();
        float phi = r.getAnglePhi();
        long t = SystemClock.uptimeMillis();
        touch(gl(), MotionEvent.ACTION_DOWN, 100, 100, t);
        touch(gl(), MotionEvent.ACTION_MOVE, 164, 100, t + 50);
        touch(gl(), MotionEvent.ACTION_UP, 164, 100, t + 60);
        // A 64-pixel horizontal drag adds 64 × 180 / 640 = 18 to phi.
        assertEquals(phi + 64 * 180f / 640, r.getAnglePhi(), 1e-3);
        // Two taps 100 ms apart, at t+100 and t+200, form a double tap.
        for (long tap = t + 100; tap < t + 300; tap += 100) {
            touch(gl(), MotionEvent.ACTION_DOWN, 164, 100, tap);
            touch(gl(), MotionEvent.ACTION_UP, 164, 100, tap + 10);
        }
        // Idling 1600 ms lets the ease-back animation finish at the start angle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(r.mInitialAnglePhi, r.getAnglePhi(), 1e-3);

        clickMenu(1);
        home.findViewById(R.id.buttonGesture1).performClick();
        View help = home.findViewById(R.id.layoutGesture);
        assertEquals(View.VISIBLE, help.getVisibility());
        ViewPager gestures = home.findViewById(R.id.pagerGestures);
        // The gesture help has four pages.
        assertEquals(4, gestures.getAdapter().getCount());
        home.findViewById(R.id.gesturesClose).performClick();
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void eachMenuPageOpensItsScreen() {
        startHome();
        // Each row is menu page, expected screen and request code; -1 is the code Android passes
        // when a screen is started with plain startActivity.
        Object[][] pages = {{0, BodyScanActivity.class, 500}, {2, BodyMetricsActivity.class, 200},
                {3, SizeAdviceActivity.class, -1}, {4, BodyTrackingActivity.class, 300}};
        for (Object[] p : pages) {
            clickMenu((Integer) p[0]);
            IntentForResult started = next();
            assertEquals(((Class<?>) p[1]).getName(), started.intent.getComponent().getClassName());
            assertEquals(p[2], started.requestCode);
        }
        // Page 1 opens no screen: it hides the menu pager and shows the body button.
        clickMenu(1);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.pager).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageButtonBody).getVisibility());
    }

    @Test
    public void restyleChoicesAreStoredAndRerendered() {
        startHome();
        Preferences prefs = BaseActivity.preferences;
        GLRenderableSolid before = body();
        home.findViewById(R.id.hair4).performClick();
        // Hair button n selects hair texture n − 1: hair4 gives values()[3].
        assertEquals(NEManikin.TextureHair.values()[3], prefs.getTextureHair());
        // A new body renderable replaces the old one after each choice.
        assertNotSame(before, body());

        home.findViewById(R.id.face3).performClick();
        assertEquals(NEManikin.TextureBody.values()[2], prefs.getTextureBody());
        // The third skin has no texture, and its hair mesh, index 1, is dropped from the drawing.
        assertFalse(human().meshData[0].useTexture);
        // a plain skin shows no hair and offers none
        assertFalse(body().meshData.contains(human().meshData[1]));
        assertEquals(View.GONE, home.findViewById(R.id.hair2).getVisibility());

        // The textured skin is restored first, then the first costume removes the clothes and
        // hides mesh 3.
        home.findViewById(R.id.face1).performClick();
        home.findViewById(R.id.costume1).performClick();
        assertFalse(NEManikinContainerActivity.user.isWearingClothes);
        assertFalse(human().meshData[3].shouldBeDisplayed);

        home.findViewById(R.id.switchGlossy).performClick();
        assertTrue(prefs.getIsGlossy());
        // Glossy mode sets the body's specular red component to 5.4.
        assertEquals(5.4f, human().meshData[0].specularColor[0], 1e-4);
    }

    @Test
    public void topBarBodiesShareMoreAndPendingShareBadge() {
        int other = server.addUser("other" + System.nanoTime() + "@test.example", "pw", "Bo", "Li", "M", 1980);
        // The other user shares a body with this one, which leaves one pending share request for
        // the badge.
        server.addGrant(other, server.addManikin(other, "Bo", 1800, 80000), me, false);
        int hum = server.addManikin(me, "Mine", 1650, 60000);
        startHome();
        TextView badge = home.findViewById(R.id.textViewRequestCount);
        assertTrue(TestEnv.waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000));
        assertEquals("1", badge.getText().toString());
        // hidden outside the menu, back from the stored count without a request
        clickMenu(1);
        assertEquals(View.GONE, badge.getVisibility());
        home.findViewById(R.id.textViewMenuView).performClick();
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Sharing is refused on bodies tab 1 and allowed on tab 0, where it sends the current body
        // to the share screen.
        BaseActivity.preferences.setBodiesTab(1);
        home.findViewById(R.id.imageButtonShare).performClick();
        assertTrue(TestEnv.waitFor(() -> dialogText().contains(home.getString(R.string.SHARING_IMPOSSIBLE_TITLE)), 3000));
        BaseActivity.preferences.setBodiesTab(0);
        home.findViewById(R.id.imageButtonShare).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(BodyShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(hum, ((NEManikin) share.getSerializableExtra(BodyShareActivity.MANIKIN)).humId);

        home.findViewById(R.id.imageButtonMenu).performClick();
        IntentForResult bodies = next();
        // The bodies list is started with request code 100.
        assertEquals(100, bodies.requestCode);
        // A result carrying start_scan starts a scan; a plain OK result reloads the body instead.
        shadowOf(home).receiveResult(bodies.intent, Activity.RESULT_OK, new Intent().putExtra("start_scan", 1));
        assertEquals(BodyScanActivity.class.getName(), next().intent.getComponent().getClassName());
        CPPHuman old = human();
        shadowOf(home).receiveResult(bodies.intent, Activity.RESULT_OK, new Intent());
        // The 3D view is re-enabled once the new body is built, and the human is then a new
        // object.
        assertTrue(TestEnv.waitFor(() -> gl().isEnabled(), 10000));
        assertNotSame(old, human());

        home.findViewById(R.id.imageButtonMore).performClick();
        IntentForResult more = next();
        assertEquals(MoreActivity.class.getName(), more.intent.getComponent().getClassName());
        // The settings screen uses code 400; its OK result is taken as a log-off, so Welcome
        // starts and the home finishes.
        assertEquals(400, more.requestCode);
        shadowOf(home).receiveResult(more.intent, Activity.RESULT_OK, null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void businessLinksOpenTheScanWithTheirSharingParams() {
        user.businessName = "Atelier Nord";
        user.ScanType = "O";
        user.Code = 5678;
        // Each row is the link's Action, then the expected online-sharing and scan-sharing
        // parameters; "M" gives "<user id>|Atelier Nord" and "S" gives "5678|Atelier Nord|false".
        Object[][] links = {{"M", me + "|Atelier Nord", null}, {"S", null, "5678|Atelier Nord|false"}};
        for (Object[] link : links) {
            user.Action = (String) link[0];
            Preferences.getInstance(RuntimeEnvironment.getApplication()).setUser(user);
            // as Welcome opens the home after an invite link
            open(new Intent(RuntimeEnvironment.getApplication(), NEManikinContainerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // The home starts the scan on its own after opening, so a short pump comes before
            // reading the started screen.
            TestEnv.pump(200);
            IntentForResult scan = next();
            assertEquals(BodyScanActivity.class.getName(), scan.intent.getComponent().getClassName());
            assertEquals(500, scan.requestCode);
            assertEquals(link[1], BaseActivity.preferences.getOnlineSharingParams());
            assertEquals(link[2], BaseActivity.preferences.getScanSharingParams());
            assertEquals("", dialogText()); // no new-user greeting for a business link
        }
    }
}

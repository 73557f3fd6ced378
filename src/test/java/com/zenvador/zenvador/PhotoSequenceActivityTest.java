/*
 * Drives the body-scan editing flow across several screens in Robolectric. setUp signs a new woman
 * in on the ApiServer and writes two generated 90x160 PNGs with a figure, a background PNG and a
 * Gson-serialized PhotoSequence into her photo folder; it also gives her one earlier manikin. Each
 * test follows intents with getNextStartedActivityForResult, builds the next activity from that
 * intent and hands results back with receiveResult. State is read through static fields:
 * NEEditPointFragment.photoSequence for the points and contour being edited, and
 * NEManikinContainerActivity.user for the home's user. TestEnv.waitFor and pump run the main
 * looper in real time, so the timed UI steps need real waits.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvador.camera.camera2.PhotoSequence;
import com.zenvador.camera.camera2.point;
import com.zenvador.camera.camera2.rectangle;
import com.zenvador.photosequence.NEEditPointFragment;
import com.zenvador.photosequence.NewBodyActivity;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PhotoSequenceActivityTest {
    /**
     * Painted only into the face box of the figure photos, so the face region differs in colour
     * from the dark-gray body and the blue background.
     */
    static final int SKIN = Color.rgb(220, 160, 120);
    private ApiServer server;
    /**
     * Server id of the user setUp signs in; the editing's .hcdb file is named after it,
     * woman_<me>.hcdb.
     */
    private int me;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        // TestEnv.server() runs before Preferences.getInstance because it drops a Preferences
        // bound to an earlier test's application, so this call binds a new one to the current
        // application.
        server = TestEnv.server();
        prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
        me = signedInWithCapture(server, prefs).userId;
        // Gives the user an earlier body, 1680 mm and 58000 g, so the home has a current manikin
        // before a new one is made.
        server.addManikin(me, "Old", 1680, 58000);
    }

    /**
     * Signs a new woman in and puts a made capture of her, 1.68 m and 60 kg, in her photo folder:
     * front (her face in the box it records), side, background.
     */
    static NEUser signedInWithCapture(ApiServer server, Preferences prefs) throws Exception {
        NEUser u = new NEUser();
        // The nanoTime suffix keeps the address unique, since the server is started once and keeps
        // its accounts for the whole test run.
        u.email = "scan" + System.nanoTime() + "@test.example";
        u.password = "pw";
        u.firstName = "Eva";
        u.gender = NEManikin.Gender.GenderFemale;
        // addUser returns the server's id, which is kept on the NEUser before it is stored in
        // prefs.
        u.userId = server.addUser(u.email, u.password, u.firstName, "Lind", "F", 1990);
        prefs.setUser(u);
        File dir = new File(prefs.getPhotoPath());
        // The folder may not exist in a new application; if it already exists, mkdirs returns
        // false and the result is ignored.
        dir.mkdirs();
        photo(new File(dir, "userPic_0.png"), true);
        photo(new File(dir, "userPic_1.png"), true);
        // The background is drawn without a figure, so front and side differ from it only where
        // the figure is.
        photo(new File(dir, "background.png"), false);
        PhotoSequence ps = new PhotoSequence();
        ps.stature = 1.68f;
        ps.weight = 60;
        // The camera size matches the 90x160 bitmaps that photo() draws.
        ps.cameraWidth = 90;
        ps.cameraHeigth = 160;
        ps.faceHas = true;
        ps.facePosition = new rectangle();
        // The face box covers x 35..55 and y 10..34 (35 + 20, 10 + 24), exactly the SKIN area that
        // photo() paints.
        ps.facePosition.x = 35;
        ps.facePosition.y = 10;
        ps.facePosition.width = 20;
        ps.facePosition.height = 24;
        try (FileWriter w = new FileWriter(new File(dir, "photoSequenceData.json"))) {
            w.write(new Gson().toJson(ps));
        }
        return u;
    }

    /**
     * Draws a 90x160 bitmap on a blue fill. For a person it adds a dark-gray column, x 30..59 by y
     * 10..135, whose top part (x 35..54, y 10..33) is SKIN. The result is saved as PNG, where the
     * quality value 100 is ignored because PNG is lossless.
     */
    private static void photo(File f, boolean person) throws Exception {
        Bitmap b = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 60, 90));
        if (person) {
            for (int y = 10; y < 136; y++) {
                for (int x = 30; x < 60; x++) b.setPixel(x, y, y < 34 && x >= 35 && x < 55 ? SKIN : Color.DKGRAY);
            }
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Touches v at (x, y) of its own coordinates, then runs the main looper for ms (none if negative). */
    private static void touch(View v, int action, float x, float y, long ms) {
        // Down time and event time are both now and the meta state is 0. The event goes straight
        // to v, so x and y are in v's own coordinates.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // A negative ms skips the pumping, so a caller that polls in a loop can leave the looper
        // to waitFor.
        if (ms >= 0) TestEnv.pump(ms);
    }

    @Test
    public void improvedScanBecomesTheCurrentBody() throws Exception {
        // createBody waits on this home until its current manikin and that manikin's human are
        // loaded.
        NEManikinContainerActivity home = Robolectric.buildActivity(NEManikinContainerActivity.class).setup().get();
        ShadowActivity.IntentForResult toScan = createBody(home);
        BodyScanActivity scan = Robolectric.buildActivity(BodyScanActivity.class, toScan.intent).setup().get();
        scan.findViewById(R.id.btn_improve).performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(scan).getNextStartedActivityForResult();
        // Improve starts PhotoSequenceActivity for a result; the same intent is used later to
        // return its result to scan.
        PhotoSequenceActivity edit = Robolectric.buildActivity(PhotoSequenceActivity.class, toEdit.intent).setup().get();

        // screen 1: the ten points placed from the face box; drag the top of the head down
        ViewGroup markers = edit.findViewById(R.id.points_container1);
        // Waits up to 5 s for the ten markers. The extra 300 ms lets layout finish, so the marker
        // has a width.
        assertTrue(TestEnv.waitFor(() -> markers.getChildCount() == 10, 5000));
        TestEnv.pump(300);
        // top is the point object held by the static photoSequence, so its coordinates_y changes
        // as the marker moves; topY keeps the value from before.
        point top = NEEditPointFragment.photoSequence.frontPoints.get(0);
        int topY = top.coordinates_y;
        View marker = markers.getChildAt(0);
        // Half the width is used for both x and y, so the touch lands at the marker's centre.
        float c = marker.getWidth() / 2f;
        touch(marker, MotionEvent.ACTION_DOWN, c, c, 0);
        // moves count once the image has slid aside from the finger
        assertTrue(TestEnv.waitFor(() -> {
            // Each poll sends a move 12 px below the down point. Success comes on the first poll
            // after which the point's y has grown.
            touch(marker, MotionEvent.ACTION_MOVE, c, c + 12, -1);
            return top.coordinates_y > topY;
        }, 3000));
        // Lifts the finger where it last moved, then pumps 300 ms so the drop is handled before
        // the next screen.
        touch(marker, MotionEvent.ACTION_UP, c, c + 12, 300);

        // screen 2: the contour through the points; push it away from the brush
        assertTrue(brushed(edit, R.id.img_mode_repeal) < 0);
        // Read after the brush, so edited is the contour that the .hcdb should hold.
        PointF[] edited = NEEditPointFragment.photoSequence.curveFrontPoints;

        // the body's details: a woman's breast type defaults to medium
        edit.findViewById(R.id.textViewMenu).performClick();
        ShadowActivity.IntentForResult toNew = shadowOf(edit).getNextStartedActivityForResult();
        NewBodyActivity details = Robolectric.buildActivity(NewBodyActivity.class, toNew.intent).setup().get();
        ((EditText) details.findViewById(R.id.edit_name)).setText("Eva scan");
        ((EditText) details.findViewById(R.id.edit_height)).setText("169");
        ((EditText) details.findViewById(R.id.edit_weight)).setText("61");
        details.findViewById(R.id.btn_create).performClick();
        // Returning the details' result to the editing screen is what makes it write the .hcdb
        // file checked below.
        shadowOf(edit).receiveResult(toNew.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());

        // the .hcdb holds the entered values, the moved point and the edited contour
        Properties hcdb = new Properties();
        // The file name uses the woman_ prefix and the signed-in user's id.
        try (FileReader r = new FileReader(new File(prefs.getPhotoPath(), "woman_" + me + ".hcdb"))) {
            hcdb.load(r);
        }
        // The entered 169 and 61 are written with six decimals, so 169 becomes "169.000000".
        assertEquals("169.000000", hcdb.getProperty("InStature"));
        assertEquals("61.000000", hcdb.getProperty("InWeight"));
        assertEquals("2", hcdb.getProperty("BreastType"));
        assertEquals("0", hcdb.getProperty("eGender"));
        assertEquals(String.valueOf(top.coordinates_y), hcdb.getProperty("tiyFRONT_TOP"));
        assertEquals(String.valueOf(edited.length), hcdb.getProperty("nbptcompF"));
        // The (int) cast drops the fraction, so an x of 41.7 is expected as "41".
        assertEquals(String.valueOf((int) edited[5].x), hcdb.getProperty("ptcompFx5"));

        // upload; the server predicts the body type (2 for 61 kg at 1.69 m), the user picks another
        shadowOf(scan).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(TestEnv.waitFor(() -> shadowOf(scan).peekNextStartedActivityForResult() != null, 10000));
        ShadowActivity.IntentForResult toConfirm = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(2, toConfirm.intent.getIntExtra("mode", 0));
        ConfirmBodyActivity confirm = Robolectric.buildActivity(ConfirmBodyActivity.class, toConfirm.intent).setup().get();
        // Picking mode 3 instead of the predicted 2 must come back in the result's "mode" extra.
        confirm.findViewById(R.id.mode_3).performClick();
        confirm.findViewById(R.id.button_share).performClick();
        assertEquals(3, shadowOf(confirm).getResultIntent().getIntExtra("mode", 0));
        shadowOf(scan).receiveResult(toConfirm.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());

        // the new body's files are saved and it is current, at home too
        assertTrue(TestEnv.waitFor(scan::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        NEManikin made = prefs.getUser().currentManikin;
        // The .hcd file holds the entered values in mm and g: 1.69 m gives 1690 and 61 kg gives
        // 61000.
        assertEquals("gender=F;height_mm=1690;weight_g=61000", new String(Files.readAllBytes(new File(made.hcdFilePath).toPath())).trim());
        assertTrue(new File(made.hcfFilePath).exists());
        shadowOf(home).receiveResult(toScan.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The home has changed bodies only once its static user's current manikin has the new
        // humId and its human is loaded.
        assertTrue(TestEnv.waitFor(() -> NEManikinContainerActivity.user.currentManikin.humId == made.humId
                && NEManikinContainerActivity.user.currentManikin.human != null, 10000));
        // The home keeps height in metres, so the entered 169 cm reads as 1.69.
        assertEquals(1.69f, NEManikinContainerActivity.user.currentManikin.height, 1e-4);
        assertEquals(61f, NEManikinContainerActivity.user.currentManikin.weight, 1e-4);
        assertEquals("Eva scan", ((TextView) home.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void pullDrawsTheContourInAnEditingAfterAPush() throws Exception {
        NEManikinContainerActivity home = Robolectric.buildActivity(NEManikinContainerActivity.class).setup().get();
        BodyScanActivity scan = Robolectric.buildActivity(BodyScanActivity.class, createBody(home).intent).setup().get();
        for (int tool : new int[]{R.id.img_mode_repeal, R.id.img_mode_pull}) {
            scan.findViewById(R.id.btn_improve).performClick();
            PhotoSequenceActivity edit = Robolectric.buildActivity(PhotoSequenceActivity.class,
                    shadowOf(scan).getNextStartedActivityForResult().intent).setup().get();
            assertTrue(TestEnv.waitFor(() -> ((ViewGroup) edit.findViewById(R.id.points_container1)).getChildCount() == 10, 5000));
            TestEnv.pump(300);
            double nearer = brushed(edit, tool);
            assertTrue(tool == R.id.img_mode_pull ? nearer > 0 : nearer < 0);
        }
    }

    /** Once the home shows the latest body, picks its Create body page; returns the scan screen's start. */
    private ShadowActivity.IntentForResult createBody(NEManikinContainerActivity home) {
        // The home's static user must have a current manikin with its human before its pages show
        // that body's menu.
        assertTrue(TestEnv.waitFor(() -> NEManikinContainerActivity.user.currentManikin != null
                && NEManikinContainerActivity.user.currentManikin.human != null, 10000));
        // The loop has no bound; it ends at the first pager child whose menu text equals
        // getMenuNames()[0], so that page must be among the pager's children.
        for (int i = 0; ; i++) {
            TextView menu = NEManikinContainerActivity.pager.getChildAt(i).findViewById(R.id.textViewMenu);
            if (menu.getText().equals(prefs.getMenuNames()[0])) {
                menu.performClick();
                break;
            }
        }
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /**
     * Goes on to the editing's contour screen and brushes there with the tool, 2 px beside
     * contour point 5; returns how much nearer to the brush the point came.
     */
    private static double brushed(PhotoSequenceActivity edit, int tool) throws Exception {
        // The reference from before the click; the contour screen counts as ready once the field
        // holds a different object, compared with !=.
        Object saved = NEEditPointFragment.photoSequence.savedSilhouetteMatchedPOI;
        edit.findViewById(R.id.textViewMenu).performClick();
        assertTrue(TestEnv.waitFor(() -> NEEditPointFragment.photoSequence.savedSilhouetteMatchedPOI != saved, 5000));
        // 600 ms more lets the contour screen lay out, so imd_lines2 has its width.
        TestEnv.pump(600);
        edit.findViewById(tool).performClick();
        PointF[] curve = NEEditPointFragment.photoSequence.curveFrontPoints;
        // The brush sits 2 px right of point 5 in photo coordinates.
        PointF brush = new PointF(curve[5].x + 2, curve[5].y);
        View lines = edit.findViewById(R.id.imd_lines2);
        // Converts photo pixels to view pixels. A 360 px wide view gives zoom 4, so a brush at
        // (42, 70) is touched at (168, 280).
        float zoom = lines.getWidth() / 90f;
        // the brush works on the edit timer's ticks, every 100 ms while the finger is down
        touch(lines, MotionEvent.ACTION_DOWN, brush.x * zoom, brush.y * zoom, -1);
        // The real-time sleep keeps the finger down for 250 ms, about two ticks of the 100 ms
        // timer, without running the main looper.
        Thread.sleep(250);
        touch(lines, MotionEvent.ACTION_UP, brush.x * zoom, brush.y * zoom, 100);
        // Positive when the new point 5 is nearer to the brush than before. A gap of 2.0 px before
        // and 3.0 px after gives -1.0, which is a push.
        return dist(curve[5], brush) - dist(NEEditPointFragment.photoSequence.curveFrontPoints[5], brush);
    }

    private static double dist(PointF a, PointF b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}

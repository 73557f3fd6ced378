/*
 * Robolectric tests of BodyScanActivity for a freshly created user. They cover the new-scan
 * button, the improve button, the sharing messages, the results coming back from the camera, and
 * the help video. Tests either seed the server with bodies or write empty capture files into the
 * photo path, then open the screen. They check the intents it starts with request codes 111 and
 * 222, the dialogs it shows, and the sharing parameters left in preferences. The static shows
 * helper is also used by other tests to find a text in a dialog.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvador.stubserver.ApiServer;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** The scan screen, opened from the home menu's CREATE_MANIKIN page, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BodyScanActivityTest {
    private ApiServer server;
    private Preferences prefs;
    /**
     * Id of the user created in signedIn, and owner of any bodies a test adds.
     */
    private int userId;

    @Before
    public void signedIn() {
        server = TestEnv.server();
        prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
        String email = "scan" + System.nanoTime() + "@example.test";
        userId = server.addUser(email, "scan-pass", "Eva", "Scan", "F", 1990);
        NEUser user = new NEUser();
        user.userId = userId;
        user.email = email;
        user.password = "scan-pass";
        prefs.setUser(user);
        // The same user is set on the home's static field so the two copies agree.
        NEManikinContainerActivity.user = user;
    }

    private ActivityController<BodyScanActivity> open() {
        return Robolectric.buildActivity(BodyScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BodyScanActivity.class)).setup();
    }

    private IntentForResult newScan(BodyScanActivity scan) {
        scan.findViewById(R.id.btn_new_scan).performClick();
        // The start may wait for the server, so it is polled for up to 5 s. The wait's result is
        // not asserted, so a missing start shows up as a null here.
        TestEnv.waitFor(() -> shadowOf(scan).peekNextStartedActivityForResult() != null, 5000);
        return shadowOf(scan).getNextStartedActivityForResult();
    }

    /**
     * The three capture files are created empty, and the improve checks pass with them, so their
     * presence is what counts.
     */
    private void earlierCapture() throws IOException {
        File dir = new File(prefs.getPhotoPath());
        dir.mkdirs();
        for (String name : new String[]{"userPic_0.png", "background.png", "photoSequenceData.json"}) {
            new File(dir, name).createNewFile();
        }
    }

    static boolean shows(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches a case-insensitive substring. A null
        // dialog gives false.
        if (dialog != null) dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void newScanOpensTheCameraBelowTenBodiesAndRefusesTheTenth() {
        // Nine bodies leave room for one more, so the camera opens with request 111.
        for (int i = 0; i < 9; i++) server.addManikin(userId, "Body " + i, 1700, 60000);
        BodyScanActivity scan = open().get();
        IntentForResult camera = newScan(scan);
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(111, camera.requestCode);

        // A tenth body makes the next click show MAX_MANIKIN_COUNT_ERROR and start nothing.
        server.addManikin(userId, "Body 9", 1700, 60000);
        scan.findViewById(R.id.btn_new_scan).performClick();
        assertTrue(TestEnv.waitFor(() -> shows(ShadowDialog.getLatestDialog(), scan.getString(R.string.MAX_MANIKIN_COUNT_ERROR)), 5000));
        assertNull(shadowOf(scan).getNextStartedActivityForResult());
    }

    @Test
    public void improveNeedsEveryFileTheCaptureModeWrites() throws IOException {
        earlierCapture();
        ActivityController<BodyScanActivity> controller = open();
        BodyScanActivity scan = controller.get();
        View improve = scan.findViewById(R.id.btn_improve);
        // With the three files present, improve is enabled and opens PhotoSequenceActivity with
        // request 222.
        assertTrue(improve.isEnabled());
        improve.performClick();
        IntentForResult edit = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(PhotoSequenceActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(222, edit.requestCode);

        // two positions also need the side photo
        prefs.setIsOnePos(false);
        // userPic_1 was never written, and pausing and resuming makes the screen check the files
        // again.
        controller.pause().resume();
        assertFalse(improve.isEnabled());
    }

    @Test
    public void sharingMessagesShowAsTheParametersSay() throws IOException {
        earlierCapture();
        // Sharing parameters are '|'-separated strings. With capture files present, the label
        // shows the existing-files message.
        prefs.setOnlineSharingParams("1|Atelier Nord");
        BodyScanActivity online = open().get();
        assertEquals(online.getString(R.string.ANDROID_BODY_SCAN_START_MESSAGE_EXIST_FILES),
                ((TextView) online.findViewById(R.id.tv_label)).getText().toString());

        // a store that asks for a new scan: its message, and no improving the old one
        prefs.setScanSharingParams("4321|Sartoria Blu|true");
        // A third field of true forces a new scan: the alert shows and improve stays off despite
        // the files.
        BodyScanActivity forced = open().get();
        assertEquals(View.VISIBLE, forced.findViewById(R.id.ll_alert).getVisibility());
        assertEquals(forced.getString(R.string.ANDROID_BODY_SCAN_FORCE_START_MESSAGE_SHARING),
                ((TextView) forced.findViewById(R.id.tv_label)).getText().toString());
        assertFalse(forced.findViewById(R.id.btn_improve).isEnabled());

        // Leaving through the menu finishes the screen and clears both kinds of sharing
        // parameters.
        forced.findViewById(R.id.textViewMenu).performClick();
        assertTrue(forced.isFinishing());
        assertNull(prefs.getScanSharingParams());
        assertNull(prefs.getOnlineSharingParams());
    }

    @Test
    public void cameraResultsGoOnAsTheSharingSays() {
        // A third field of false means no forced scan.
        prefs.setScanSharingParams("5678|Sartoria Blu|false");
        BodyScanActivity scan = open().get();
        // RESULT_OK for the camera intent makes the screen start BodyInformationActivity with the
        // code and name from the parameters, and clears them.
        shadowOf(scan).receiveResult(newScan(scan).intent, Activity.RESULT_OK, null);
        Intent info = shadowOf(scan).getNextStartedActivity();
        assertEquals(BodyInformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("5678", info.getStringExtra("code"));
        assertEquals("Sartoria Blu", info.getStringExtra("business_name"));
        assertNull(prefs.getScanSharingParams());

        // "continue to menu" (result 1) drops the sharing and leaves the scan screen
        prefs.setOnlineSharingParams("1|Atelier Nord");
        BodyScanActivity menu = open().get();
        menu.onActivityResult(111, 1, null); // the camera's answer, as the framework hands it on
        // Result 1 for request 111 finishes the screen and clears the online parameters.
        assertTrue(menu.isFinishing());
        assertNull(prefs.getOnlineSharingParams());
    }

    @Test
    public void helpVideoWaitsForTheVideoKeys() {
        // With the static keys cleared, the video button starts nothing.
        Preferences.yKeys = null;
        BodyScanActivity scan = open().get();
        scan.findViewById(R.id.tv_video).performClick();
        assertNull(shadowOf(scan).getNextStartedActivity());

        // getYKeys fills the static field asynchronously. Once it is set, the button starts
        // VideoActivity.
        prefs.getYKeys();
        assertTrue(TestEnv.waitFor(() -> Preferences.yKeys != null, 5000));
        scan.findViewById(R.id.tv_video).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }
}

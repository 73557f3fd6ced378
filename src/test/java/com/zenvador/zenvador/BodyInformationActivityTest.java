/*
 * Robolectric tests of the body-information step that follows a scan taken for a store code. Each
 * test signs in a user with a captured photo sequence, opens the screen with the code extras,
 * enters 169 and 74, agrees and shares. It then reads back the zip the server stored for that user
 * and code. The two-position path shares straight from this screen, while the one-position path
 * first passes through BodyInformation2Activity to pick a body type. The checks cover the entry
 * names, a pixel of the decoded front photo, the stature and weight in the JSON record, and the
 * result code handed back to the caller.
 */
package com.zenvador.zenvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zenvador.camera.camera2.PhotoSequence;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class BodyInformationActivityTest {
    private static final String CODE = "5678"; // the seed's scan code (Action "S") of Sartoria Blu
    private ApiServer server;
    /**
     * The signed-in user's id, used with CODE to look up the archive the server stored.
     */
    private int me;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
        NEUser u = PhotoSequenceActivityTest.signedInWithCapture(server, prefs);
        me = u.userId;
        // The stored body starts at 1.68 m and 60 kg, so the 1.69 and 74 that the tests type can
        // be told apart from it in the shared record.
        u.currentManikin = new NEManikin();
        u.currentManikin.height = 1.68f;
        u.currentManikin.weight = 60;
        prefs.setUser(u);
        // The same user object goes into preferences and into the home activity's static field, so
        // both copies agree.
        NEManikinContainerActivity.user = u;
    }

    /** Opens the screen as the store-code share does, closes its notice and enters 1.69 m, 74 kg. */
    private BodyInformationActivity open(boolean onePosition) {
        // The mode is stored before the activity is built, so its setup already sees it. It
        // decides whether sharing happens here or after the body-type screen.
        prefs.setIsOnePos(onePosition);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BodyInformationActivity.class)
                .putExtra("code", CODE).putExtra("business_name", "Sartoria Blu");
        BodyInformationActivity info = Robolectric.buildActivity(BodyInformationActivity.class, intent).setup().get();
        info.findViewById(R.id.img_close).performClick();
        ((EditText) info.findViewById(R.id.edit_height)).setText("169");
        ((EditText) info.findViewById(R.id.edit_weight)).setText("74");
        return info;
    }

    /** The confirmed share's archive on the server, entry by entry. */
    private Map<String, byte[]> shared() throws Exception {
        // The share is sent asynchronously, so the archive is polled for up to 10 s before it is
        // read. If it is still null after that, the test fails.
        assertTrue(TestEnv.waitFor(() -> server.sharedScan(me, CODE) != null, 10000));
        // A TreeMap keeps the entries sorted by name, and a repeated name would keep only the last
        // entry's bytes.
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(server.sharedScan(me, CODE)))) {
            // readAllBytes stops at the end of the current entry, because ZipInputStream reports
            // end of stream at each entry boundary.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) entries.put(e.getName(), in.readAllBytes());
        }
        return entries;
    }

    private static PhotoSequence record(Map<String, byte[]> entries) {
        // Uses the platform default charset. A missing JSON entry makes new String throw a
        // NullPointerException.
        return new Gson().fromJson(new String(entries.get("photoSequenceData.json")), PhotoSequence.class);
    }

    @Test
    public void twoPositionScanIsSharedAtOnceWithTheFaceBlurred() throws Exception {
        BodyInformationActivity info = open(false);
        info.findViewById(R.id.btn_agree).performClick();
        info.findViewById(R.id.btn_share).performClick();
        Map<String, byte[]> entries = shared();
        // Two positions mean two photos, userPic_0 and userPic_1. Set equality also fails on any
        // extra or missing entry.
        assertEquals(Set.of("userPic_0.png", "userPic_1.png", "background.png", "photoSequenceData.json"), entries.keySet());
        byte[] front = entries.get("userPic_0.png");
        // The pixel at (45, 22) must no longer be PhotoSequenceActivityTest.SKIN, which is how the
        // blurring of the face is seen.
        assertNotEquals(PhotoSequenceActivityTest.SKIN, BitmapFactory.decodeByteArray(front, 0, front.length).getPixel(45, 22));
        // The typed 169 arrives as a stature of 1.69 and 74 as the weight. The 1e-4 tolerance
        // absorbs float rounding.
        assertEquals(1.69f, record(entries).stature, 1e-4);
        assertEquals(74f, record(entries).weight, 1e-4);
        // The result code is polled for up to 2 s rather than read at once.
        assertTrue(TestEnv.waitFor(() -> shadowOf(info).getResultCode() == Activity.RESULT_OK, 2000));
    }

    @Test
    public void faceTheDetectorMissesIsCoveredWhereTheCaptureFoundIt() throws Exception {
        // a front photo in grey tones, in which the detector finds no face
        int grey = Color.rgb(150, 150, 150);
        // This builds a 90×160 dark blue frame with a dark grey column at x 30–59, y 10–135. A
        // lighter grey block sits at x 35–54, y 10–33 where a head would be, and (45, 22) falls
        // inside that block.
        Bitmap photo = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 60, 90));
        for (int y = 10; y < 136; y++) for (int x = 30; x < 60; x++) photo.setPixel(x, y, y < 34 && x >= 35 && x < 55 ? grey : Color.DKGRAY);
        // This overwrites the front photo that the setup's capture wrote, before the screen opens.
        try (FileOutputStream out = new FileOutputStream(new File(prefs.getPhotoPath(), "userPic_0.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BodyInformationActivity info = open(false);
        info.findViewById(R.id.btn_agree).performClick();
        info.findViewById(R.id.btn_share).performClick();
        byte[] front = shared().get("userPic_0.png");
        // The grey at (45, 22) must be changed, so the face area is covered from the capture's
        // data even when detection finds nothing in this image.
        assertNotEquals(grey, BitmapFactory.decodeByteArray(front, 0, front.length).getPixel(45, 22));
    }

    @Test
    public void onePositionScanPicksItsBodyTypeBeforeSharing() throws Exception {
        BodyInformationActivity info = open(true);
        // mode_3 is the choice that later appears as breastType 3 in the record.
        info.findViewById(R.id.mode_3).performClick();
        info.findViewById(R.id.textViewNext).performClick();
        // Next starts the body-type screen for a result. Robolectric does not launch it, so the
        // test builds it from the started intent.
        ShadowActivity.IntentForResult toType = shadowOf(info).getNextStartedActivityForResult();
        BodyInformation2Activity type = Robolectric.buildActivity(BodyInformation2Activity.class, toType.intent).setup().get();
        // mode_1 on the body-type screen shows up afterwards as prefs.getBS() == 1.
        type.findViewById(R.id.mode_1).performClick();
        type.findViewById(R.id.btn_agree).performClick();
        type.findViewById(R.id.btn_share).performClick();
        Map<String, byte[]> entries = shared();
        // One position sends a single photo, so there is no userPic_1.
        assertEquals(Set.of("userPic_0.png", "background.png", "photoSequenceData.json"), entries.keySet());
        assertEquals(1.69f, record(entries).stature, 1e-4);
        assertEquals(3, record(entries).breastType);
        assertTrue(TestEnv.waitFor(() -> shadowOf(type).getResultCode() == Activity.RESULT_OK, 2000));
        assertEquals(1, prefs.getBS());
        // the share's caller hears of it
        shadowOf(info).receiveResult(toType.intent, Activity.RESULT_OK, null);
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    @Test
    public void aMissingPhotoSequenceFileEndsTheShareWithTheSendingError() throws Exception {
        BodyInformationActivity info = open(true);
        // Next is clicked without choosing a mode, so the screen's default choice is used.
        info.findViewById(R.id.textViewNext).performClick();
        Intent toType = shadowOf(info).getNextStartedActivityForResult().intent;
        // The sequence file is removed after the capture but before the body-type screen opens.
        // The delete must succeed for the failure path to be exercised.
        assertTrue(new File(prefs.getPhotoPath(), "photoSequenceData.json").delete());
        BodyInformation2Activity type = Robolectric.buildActivity(BodyInformation2Activity.class, toType).setup().get();
        type.findViewById(R.id.btn_agree).performClick();
        type.findViewById(R.id.btn_share).performClick();
        // The failure appears as a dialog containing PHOTOSEQ_ERROR_SENDING_DATA, found with
        // BodyScanActivityTest.shows for up to 10 s.
        assertTrue(TestEnv.waitFor(() -> BodyScanActivityTest.shows(ShadowDialog.getLatestDialog(),
                type.getString(R.string.PHOTOSEQ_ERROR_SENDING_DATA)), 10000));
    }
}

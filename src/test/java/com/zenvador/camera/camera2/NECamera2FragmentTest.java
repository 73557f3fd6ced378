/*
 * Tests drive the guided capture from a stub-server user through the scan screen's new-scan
 * request, then check the camera screen by what it shows, speaks, writes and returns. The setup
 * registers a user and fakes a back and a front camera, an accelerometer and the camera
 * permission, so CameraActivity and its fragment start as on a phone. tilt feeds accelerometer
 * readings, introSpoken waits for the instructions, and shows reads and clicks dialogs. set and
 * save write the fragment's private fields by reflection and run its private ImageSaver directly,
 * so every picture is saved on the test thread before save returns.
 */
package com.zenvador.camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.google.gson.Gson;
import com.zenvador.stubserver.ApiServer;
import com.zenvador.zenvador.BodyScanActivity;
import com.zenvador.zenvador.CameraActivity;
import com.zenvador.zenvador.NEManikinContainerActivity;
import com.zenvador.zenvador.PhotoSequenceActivity;
import com.zenvador.zenvador.R;
import com.zenvador.zenvador.TestEnv;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * The guided capture, started from the scan screen's new scan. Robolectric's camera opens no
 * preview and delivers no frame or picture, so where the device would hand the fragment a face or
 * a JPEG the test hands them to the fragment's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class NECamera2FragmentTest {
    private Context app;
    private Preferences prefs;
    private SensorManager sensors;
    private BodyScanActivity scan;
    /**
     * The scan screen's request. Later tests reuse its intent to build more CameraActivity
     * instances, and the last test in the flow uses it to hand a result back to the scan screen.
     */
    private IntentForResult cameraRequest;
    private ActivityController<CameraActivity> cameraController;
    private CameraActivity camera;
    private NECamera2Fragment fragment;

    @Before
    public void cameraOpenedFromTheScanScreen() {
        app = RuntimeEnvironment.getApplication();
        ApiServer server = TestEnv.server();
        // The nanoTime suffix gives each setup its own email, so addUser never receives the same
        // address twice.
        String email = "capture" + System.nanoTime() + "@example.test";
        NEUser user = new NEUser();
        user.userId = server.addUser(email, "cap-pass", "Ida", "Capture", "F", 1992);
        user.email = email;
        user.password = "cap-pass";
        user.gender = NEManikin.Gender.GenderFemale;
        user.currentManikin = new NEManikin();
        user.currentManikin.height = 1.68f;
        user.currentManikin.weight = 60f;
        prefs = Preferences.getInstance(app);
        prefs.setUser(user);
        // Set in both places: the stored user and the static one that screens such as MenuFragment
        // read, so every screen sees the same body.
        NEManikinContainerActivity.user = user;

        // the device: a back and a front camera, an accelerometer, the camera permission
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Id "0" is the back camera and "1" the front, each with a 640 x 480 active array, the
        // size the fake Image in save reports.
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics sc = Shadow.extract(c);
            sc.set(CameraCharacteristics.LENS_FACING, facing);
            sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
            shadowOf(cameras).addCamera(facing == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1", c);
        }
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");

        // setup() drives the scan screen to resumed, so the click below behaves as on a running
        // screen.
        scan = Robolectric.buildActivity(BodyScanActivity.class, new Intent(app, BodyScanActivity.class)).setup().get();
        scan.findViewById(R.id.btn_new_scan).performClick();
        // The scan screen may start the camera asynchronously, so the test polls for up to 5 s
        // instead of reading the request at once.
        TestEnv.waitFor(() -> shadowOf(scan).peekNextStartedActivityForResult() != null, 5000);
        cameraRequest = shadowOf(scan).getNextStartedActivityForResult();
        cameraController = Robolectric.buildActivity(CameraActivity.class, cameraRequest.intent).setup();
        camera = cameraController.get();
        // The fragment lives in the container of the framework fragment manager, not the support
        // one.
        fragment = (NECamera2Fragment) camera.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The gravity vector (0, ay, az) lies atan(az / ay) off the y axis: 9.66 and 1.7 give about 10
     * degrees, while 9.81 and 0 give an upright phone.
     */
    private void tilt(float ay, float az) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0f, ay, az}).build());
    }

    /**
     * The two spoken instructions before the capture. Robolectric's speech engine reports each
     * utterance done at once, so the fragment goes on by itself.
     */
    private ShadowTextToSpeech introSpoken() {
        // The last engine created is the fragment's, because the camera screen was built most
        // recently.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        String next = camera.getString(R.string.ANDROID_BEFORE_SCAN_SPEECH_ANR_NEXT);
        // The second instruction comes last, so waiting for it means the whole intro has been
        // spoken; up to 8 s are allowed.
        assertTrue(TestEnv.waitFor(() -> tts.getSpokenTextList().contains(next), 8000));
        // Index 0 proves the first instruction came first, not merely that both were spoken.
        assertEquals(camera.getString(R.string.ANDROID_BEFORE_SCAN_SPEECH_ANR), tts.getSpokenTextList().get(0));
        return tts;
    }

    /**
     * Returns false for a missing dialog; with click set, only the first matching view is clicked.
     */
    private static boolean shows(Dialog dialog, String text, boolean click) {
        ArrayList<View> found = new ArrayList<>();
        if (dialog == null) return false;
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (click && !found.isEmpty()) found.get(0).performClick();
        return !found.isEmpty();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so target must be the class that
     * declares the field, not a subclass.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A black JPEG as the camera writes it, w x h. */
    private byte[] jpeg(int w, int h) throws Exception {
        // Reused on each call and read back at once, so the returned bytes stay valid when the
        // file is overwritten.
        File jpeg = new File(app.getCacheDir(), "shot.jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return Files.readAllBytes(jpeg.toPath());
    }

    /**
     * What captureStillPicture sets for image imgID taken with camera cameraId, then the camera's
     * JPEG to the fragment's saver.
     */
    private void save(NECamera2Fragment target, String cameraId, int imgID, File file, byte[] bytes) throws Exception {
        // 256 is ImageFormat.JPEG; a JPEG image has one plane whose buffer holds the whole file.
        Image picture = new Image() {
            public int getFormat() { return 256; }
            public int getWidth() { return 640; }
            public int getHeight() { return 480; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public void close() { }
            public Plane[] getPlanes() {
                return new Plane[]{new Plane() {
                    public int getRowStride() { return 0; }
                    public int getPixelStride() { return 0; }
                    // Each call wraps the bytes afresh at position 0, so the saver reads the full
                    // JPEG however often it asks.
                    public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
                }};
            }
        };
        set(target, "mCamCharac", ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics(cameraId));
        set(target, "imgID", imgID);
        set(target, "mFilePng", file);
        // The constructor takes the fragment, the image and the file in that order, matching
        // newInstance below.
        Constructor<?> saver = Class.forName(NECamera2Fragment.class.getName() + "$ImageSaver").getDeclaredConstructors()[0];
        saver.setAccessible(true);
        ((Runnable) saver.newInstance(target, picture, file)).run();
    }

    @Test
    public void uprightPhoneAndFinishedSpeechOpenTheLaunchAndTiltingStopsTheCountdown() {
        View launch = camera.findViewById(R.id.picture);
        // The alert and the disabled launch show the tilt alone is enough to block the shot,
        // speech or not.
        tilt(9.66f, 1.7f); // leaning about 10 degrees: past the 7 degree limit
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_alert).getVisibility());
        assertFalse(launch.isEnabled());
        tilt(9.81f, 0f);
        assertEquals(View.GONE, camera.findViewById(R.id.ll_alert).getVisibility());
        // Upright alone does not enable launch: it also needs the spoken instructions to have
        // ended.
        assertFalse(launch.isEnabled()); // not before the spoken instructions end

        ShadowTextToSpeech tts = introSpoken();
        // A fresh upright reading after the intro is what enables the button here, so both
        // conditions have been met.
        tilt(9.81f, 0f);
        assertTrue(launch.isEnabled());

        launch.performClick();
        TextView count = camera.findViewById(R.id.countDown);
        // The countdown's first run shows 10, so the timer starts at ten seconds; up to 3 s are
        // allowed for that run.
        assertTrue(TestEnv.waitFor(() -> "10".equals(count.getText().toString()), 3000));
        assertTrue(tts.getSpokenTextList().contains("10"));
        tilt(9.66f, 1.7f);
        // Tilting mid-countdown cancels it: NEPhotoTimerTask.cancel hides the count and unselects
        // the launch button.
        assertEquals(View.INVISIBLE, count.getVisibility());
        assertFalse(launch.isSelected());
        assertTrue(shows(ShadowDialog.getLatestDialog(), camera.getString(R.string.DEVICE_VERTICALITY_WARNING), false));

        // the screen keeps the CPU awake while it is open, and no longer
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Destroying the screen must release the lock; a held lock after destroy would keep the
        // CPU awake.
        cameraController.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void frontPictureSavesTheExifDumpAndTheSequenceWithTheFaceBox() throws Exception {
        introSpoken();
        // the face the detector finds on the quarter-size preview: a skin patch near the top
        View preview = camera.findViewById(R.id.texture);
        // A quarter of the preview size, the size the fragment's detector works on.
        Bitmap frame = Bitmap.createBitmap(preview.getWidth() / 4, preview.getHeight() / 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        for (int y = 20; y < 48; y++) for (int x = 30; x < 50; x++) frame.setPixel(x, y, 0xFFE0A080);
        // The detector's result is read directly, and its first face becomes the fragment's
        // thisFace below.
        FirebaseVisionFace face = FirebaseVision.getInstance().getVisionFaceDetector(new FirebaseVisionFaceDetectorOptions.Builder()
                .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST).build())
                .detectInImage(FirebaseVisionImage.fromBitmap(frame)).getResult().get(0);

        // the front camera's JPEG, with the EXIF a phone writes
        File jpeg = new File(app.getCacheDir(), "front.jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        // A 35 mm focal length of 28 here must come back as Focal35 in the JSON.
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, "28");
        exif.saveAttributes();

        // the front shot with the face found, to the fragment's saver
        File dir = new File(prefs.getPhotoPath());
        dir.mkdirs();
        File front = new File(dir, "userPic_0.png");
        set(fragment, "thisFace", face);
        // Camera "1" with imgID 1 is the front picture; the saver writes the PNG and the
        // userPic_0.txt EXIF dump.
        save(fragment, "1", 1, front, Files.readAllBytes(jpeg.toPath()));
        Method end = NECamera2Fragment.class.getDeclaredMethod("endPhotoSequence");
        end.setAccessible(true);
        // endPhotoSequence writes photoSequenceData.json and starts the closing speech and dialog
        // checked below.
        end.invoke(fragment);

        assertTrue(front.length() > 0);
        assertTrue(new String(Files.readAllBytes(new File(dir, "userPic_0.txt").toPath())).contains("Make=  Acme"));
        PhotoSequence sequence;
        try (FileReader json = new FileReader(new File(dir, "photoSequenceData.json"))) {
            sequence = new Gson().fromJson(json, PhotoSequence.class);
        }
        assertEquals(28f, sequence.Focal35, 0f);
        assertTrue(sequence.faceHas);
        // preview box x4 into view pixels, then onto the 1224 x 1632 picture
        Rect box = face.getBoundingBox();
        // zx and zy map 1224 x 1632 picture pixels to view pixels. For example, with a 612 px wide
        // preview zx is 0.5, and a 20 px box width becomes 20 x 4 / 0.5 = 160 picture pixels.
        float zx = preview.getWidth() / 1224f, zy = preview.getHeight() / 1632f;
        float left = box.left * 4 / zx, top = box.top * 4 / zy, width = box.width() * 4 / zx, height = box.height() * 4 / zy;
        // The stored face is a square 0.9 of the box width: 144 for the 160 above, shifted right
        // by 160 / 9.5, about 16.8, and raised so its bottom meets the box's bottom.
        assertEquals(width * 0.9f, sequence.facePosition.width, 0.01f);
        assertEquals(width * 0.9f, sequence.facePosition.height, 0.01f);
        assertEquals(left + width / 9.5f, sequence.facePosition.x, 0.01f);
        assertEquals(top + height - width * 0.9f, sequence.facePosition.y, 0.01f);

        // the closing speech, then "Continue": RESULT_OK, and the scan screen goes on to the points
        assertTrue(TestEnv.waitFor(() -> shows(ShadowDialog.getLatestDialog(), camera.getString(R.string.PICTURES_DONE_ALERT), false), 3000));
        assertEquals(camera.getString(R.string.ANDROID_AFTER_SCAN_SPEECH_ANR),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        Dialog last = ShadowDialog.getLatestDialog();
        assertTrue(shows(last, camera.getString(R.string.CONTINUE_TO_MENU), false));
        // Clicking Continue finishes the camera with RESULT_OK.
        shows(last, camera.getString(R.string.CONTINUE), true);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // Robolectric does not pass results between activities, so the test delivers it; the scan
        // screen then starts PhotoSequenceActivity under request code 222.
        shadowOf(scan).receiveResult(cameraRequest.intent, Activity.RESULT_OK, null);
        IntentForResult points = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(PhotoSequenceActivity.class.getName(), points.intent.getComponent().getClassName());
        assertEquals(222, points.requestCode);
    }

    @Test
    public void aSecondScanWaitsForItsOwnFrontPicture() throws Exception {
        introSpoken();
        File dir = new File(prefs.getPhotoPath());
        dir.mkdirs();
        byte[] shot = jpeg(640, 480);
        // imgID 3 is the background picture, saved by the first fragment as the end of its own
        // scan.
        save(fragment, "1", 3, new File(dir, "background.png"), shot); // the first scan's last picture

        CameraActivity second = Robolectric.buildActivity(CameraActivity.class, cameraRequest.intent).setup().get();
        NECamera2Fragment next = (NECamera2Fragment) second.getFragmentManager().findFragmentById(R.id.container);
        // The second screen created a newer engine, so this reads the second fragment's speech.
        ShadowTextToSpeech tts = introSpoken();
        String background = camera.getString(R.string.ANDROID_BACKGROUND_PICTURE_SPEECH_ANR);
        Method take = NECamera2Fragment.class.getDeclaredMethod("takeNextPicture", int.class);
        take.setAccessible(true);
        take.invoke(next, 1); // the countdown ends: the front picture is asked for
        // Within 1.5 s the background instruction must not come: the first scan's saved pictures
        // do not count for the second.
        assertFalse(TestEnv.waitFor(() -> tts.getSpokenTextList().contains(background), 1500));
        save(next, "1", 1, new File(dir, "userPic_0.png"), shot);
        // Only after this scan's own front picture does the background instruction follow.
        assertTrue(TestEnv.waitFor(() -> tts.getSpokenTextList().contains(background), 3000));
    }

    @Test
    public void aLandscapePictureOnAOneCameraDeviceIsSavedUpright() throws Exception {
        // With the front camera removed, the back camera "0" takes every picture.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("1");
        CameraActivity backOnly = Robolectric.buildActivity(CameraActivity.class, cameraRequest.intent).setup().get();
        NECamera2Fragment only = (NECamera2Fragment) backOnly.getFragmentManager().findFragmentById(R.id.container);
        File dir = new File(prefs.getPhotoPath());
        dir.mkdirs();
        File side = new File(dir, "userPic_1.png");
        save(only, "0", 2, side, jpeg(640, 480));
        Bitmap saved = BitmapFactory.decodeFile(side.getAbsolutePath());
        // A 640 x 480 side picture (imgID 2) is saved turned a quarter, 480 wide and 640 tall.
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
    }

    @Test
    public void theSavedBackgroundPictureEndsTheScan() throws Exception {
        introSpoken();
        File dir = new File(prefs.getPhotoPath());
        dir.mkdirs();
        File background = new File(dir, "background.png");
        // Saving the background alone writes both the PNG and the JSON and brings up the done
        // dialog.
        save(fragment, "1", 3, background, jpeg(640, 480));
        assertTrue(background.length() > 0);
        assertTrue(new File(dir, "photoSequenceData.json").exists());
        assertTrue(TestEnv.waitFor(() -> shows(ShadowDialog.getLatestDialog(), camera.getString(R.string.PICTURES_DONE_ALERT), false), 3000));
    }

    @Test
    public void closingTheScreenBeforeTheFrontPictureEndsFaceDetection() throws Exception {
        introSpoken();
        Field face = NECamera2Fragment.class.getDeclaredField("faceThread");
        face.setAccessible(true);
        // The detection thread starts after the intro, so the field is polled for up to 3 s until
        // it is set.
        assertTrue(TestEnv.waitFor(() -> { try { return face.get(fragment) != null; } catch (IllegalAccessException e) { return false; } }, 3000));
        Thread detection = (Thread) face.get(fragment);
        assertTrue(detection.isAlive());
        cameraController.pause().stop().destroy();
        // join waits up to 3 s; a thread still alive afterwards means destroying the screen did
        // not stop it.
        detection.join(3000);
        assertFalse(detection.isAlive());
    }
}

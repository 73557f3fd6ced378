/*
 * Guides a user through a capture sequence of up to three stills (front, side, background). It
 * keeps the phone level using the accelerometer and places the face using on-device detection,
 * then stores the images and a Gson JSON record of the sequence. newInstance fills static
 * configuration that the instance reads from onViewCreated on, so it must run before the fragment
 * is attached; onResume starts the background thread and opens the camera, whose repeating preview
 * feeds mCaptureCallback. A spoken intro leads into faceDetectTask, and either checkAutoScan or
 * the launch button starts a countdown whose end arms mShouldTakePictureNumber, which the next
 * preview frame turns into captureStillPicture. The reader's JPEG reaches ImageSaver on the
 * background thread while takeNextPicture polls the volatile isImageSaved flag to chain the next
 * countdown, and the static photosequence collects data across these threads until
 * endPhotoSequence serializes and clears it.
 */
package com.zenvador.camera.camera2;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.legacy.app.FragmentCompat;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class NECamera2Fragment extends Fragment
        implements FragmentCompat.OnRequestPermissionsResultCallback, SensorEventListener, TextToSpeech.OnInitListener {

    /**
     * Maps a display rotation to a degree value that getOrientation adds to the sensor orientation
     * for JPEG_ORIENTATION; for example ROTATION_90 contributes 0 and ROTATION_180 contributes
     * 270.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    /**
     * Countdown length handed to NEPhotoTimerTask for the front, side and background images when
     * startCountdown gets no positive delay of its own; mBackgroundPhotoDelay minus one is used
     * only for any other image id.
     */
    private final double mFrontPhotoDelay = 10.0D;
    private final double mBackgroundPhotoDelay = 10.0D;
    /**
     * Fractions of the screen height recomputed by setMarkerPitch from the current pitch and field
     * of view; lowerMarker becomes the top margin of view_marker_down, and these starting values
     * hold until the first level accelerometer reading.
     */
    float lowerMarker = 0.9F;
    float upperMarker = 0.7F;
    /**
     * Wall-clock start, in milliseconds, of the sample window checkAutoScan is collecting; set
     * whenever attemptCount is zero on entry.
     */
    long scanTime = 0;
    /**
     * Repeating preview callback, run on mBackgroundHandler. Each completed frame both fires a
     * pending still capture and, while the preview runs in automatic control mode, records the
     * white-balance gains, focus distance, exposure time and sensitivity that later locked
     * requests reapply.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        // mShouldTakePictureNumber is set by the countdown's final step; the first preview frame
        // completed after that turns it into one still capture, and resetting it to -1 keeps later
        // frames from capturing again.
        private void process(CaptureResult result) {
            if (mShouldTakePictureNumber >= 0) {
                captureStillPicture(mShouldTakePictureNumber);

                mShouldTakePictureNumber = -1;
            }
        }

        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
            try {
                // Values are recorded only from automatic-mode frames. Once lockCameraParameters
                // or photoDone switches the preview to CONTROL_MODE_OFF_KEEP_STATE this test
                // fails, so the recorded values stay frozen at the last automatic frame.
                if (request.get(CaptureRequest.CONTROL_MODE).intValue() == CaptureRequest.CONTROL_MODE_AUTO) {
                    try {
                        // Each key has its own try so a missing key invalidates only its own
                        // value; null or -1 tells the guards in captureStillPicture,
                        // lockCameraParameters and photoDone to leave that setting out. The
                        // extraData put shares the try, so a failure there also discards the value
                        // just read.
                        mLastCorrGains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
                        if (mLastCorrGains != null) {
                            photosequence.extraData.put("mLastCorrGains", mLastCorrGains.toString());
                        } else {
                            photosequence.extraData.put("mLastCorrGains", "null");
                        }

                    } catch (Exception e) {
                        mLastCorrGains = null;
                        Log.w(TAG, "Error in COLOR_CORRECTION_GAINS");
                    }
                    try {
                        // Focus distance comes back in diopters, so 0 (infinity focus) is a valid
                        // reading; the later guards accept it with >= 0 and treat only -1 as
                        // unknown.
                        mLastFocalDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE).floatValue();
                        photosequence.extraData.put("mLastFocalDistance", Float.toString(mLastFocalDistance));
                    } catch (Exception e) {
                        Log.w(TAG, "Error in LENS_FOCUS_DISTANCE");
                        mLastFocalDistance = -1;
                    }
                    try {
                        // Exposure time in nanoseconds; the later guards reapply it only when
                        // above zero.
                        mLastExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue();
                        photosequence.extraData.put("mLastExposureTime", Long.toString(mLastExposureTime));
                    } catch (Exception e) {
                        Log.w(TAG, "Error in SENSOR_EXPOSURE_TIME");
                        mLastExposureTime = -1;
                    }
                    try {
                        // Sensor sensitivity; like exposure time it is reapplied only when above
                        // zero.
                        mLastSensorSensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY).intValue();
                        photosequence.extraData.put("mLastSensorSensitivity", Integer.toString(mLastSensorSensitivity));
                    } catch (Exception e) {
                        Log.w(TAG, "Error in SENSOR_SENSITIVITY");
                        mLastSensorSensitivity = -1;
                    }
                }

            } catch (Exception e) {
                // Reached when reading CONTROL_MODE from the request fails, for example when it is
                // unset and intValue meets null; all four values fall back to unknown so no stale
                // setting is reapplied.
                Log.w(TAG, "Error in CONTROL_MODE");
                mLastCorrGains = null;
                mLastSensorSensitivity = -1;
                mLastExposureTime = -1;
                mLastFocalDistance = -1;
            }
        }

        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }
    };
    /**
     * Camera device callbacks, delivered on mBackgroundHandler because openCamera passes it. Every
     * branch releases the permit openCamera took, so closeCamera and the next openCamera do not
     * block on a settled open.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        public void onOpened(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            // The preview session is built from the device just stored, so the field must be set
            // before this call.
            createCameraPreviewSession();
        }

        public void onDisconnected(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }

        public void onError(CameraDevice cameraDevice, int error) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            // An error while opening or running the camera closes the whole host activity.
            context.finish();
        }
    };
    /**
     * Installed by onResume when the TextureView has no surface yet, so the camera opens only once
     * a surface exists, sized to the view.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera(width, height);
        }

        // A size change only refits the transform; the chosen preview size stays until the camera
        // is reopened.
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            configureTransform(width, height);
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        public void onImageAvailable(ImageReader reader) {
            // Runs on mBackgroundHandler, and the saver is queued on the same thread, so images
            // are written one after another in arrival order. mFilePng is read now, so it must
            // already name this capture's file, which captureStillPicture sets before requesting
            // the still.
            mBackgroundHandler.post(new ImageSaver(reader.acquireNextImage(), mFilePng));
        }
    };
    /**
     * One permit. openCamera takes it before asking CameraManager, and onOpened, onDisconnected or
     * onError gives it back, or openCamera itself when CameraManager refuses the open. closeCamera
     * therefore blocks until a pending open has settled.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * Countdown timer and its task; startCountdown replaces both and stopCountdown cancels both.
     * Several callers check mTimerTask.countdownRunning to tell whether a countdown is under way.
     */
    private Timer mTimer;
    private NEPhotoTimerTask mTimerTask;
    /**
     * Single looper thread for camera callbacks, image-reader callbacks and ImageSaver; created in
     * onResume and quit in onPause.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Set by the device and session callbacks and cleared by closeCamera, which holds the
     * open/close permit while doing so.
     */
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    private AutoFitTextureView mTextureView;
    private TextView mCountdownView;
    private ImageView mLaunchButton;
    private ImageView mode, back;
    private ImageView picture_circle;
    /**
     * Speech engine shared with NEPhotoTimerTask; created in onViewCreated and shut down in
     * onDestroy.
     */
    private TextToSpeech mTTS;
    private SensorManager mSensorManager;

    /**
     * Image id of a still capture waiting for the next preview frame, or -1 when none is pending.
     */
    private int mShouldTakePictureNumber = -1;
    /**
     * Preview settings kept across rebuilds: lockCameraParameters and photoDone change this
     * builder and rebuild mPreviewRequest from it, so their locks persist until
     * createCameraPreviewSession makes a new builder.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest mPreviewRequest;
    /**
     * Characteristics of the open camera, set in setUpCameraOutputs and read when saving images,
     * filling the sequence record and computing the field of view.
     */
    private CameraCharacteristics mCamCharac;
    /**
     * File the next still is written to; captureStillPicture names it by image id and output
     * format before each capture.
     */
    private File mFilePng;
    /**
     * Sensor orientation in degrees, used by getOrientation.
     */
    private int mSensorOrientation;
    private String mCameraId;
    private ImageReader mImageReader;
    /**
     * Last automatic 3A results from mCaptureCallback; -1 or null mean unknown and keep the
     * matching key out of locked requests.
     */
    private float mLastFocalDistance = -1;
    private RggbChannelVector mLastCorrGains = null;
    private long mLastExposureTime = -1;
    private int mLastSensorSensitivity = -1;
    private final int mult = 4;
    private Size mPreviewSize;
    /**
     * True from the moment checkAutoScan triggers until its countdown starts two seconds later; it
     * blocks new stability checks and keeps the face frame green.
     */
    private boolean flagFaceGreen = false;

    /**
     * Sample count in the current checkAutoScan window; the face and level handlers reset it to
     * zero to start a fresh window.
     */
    private int attemptCount = 0;
    /**
     * Running sums of x, y, x squared and y squared in the current window, turned into means when
     * the window closes.
     */
    private float avgX = 0, avgY = 0, stdX = 0, stdY = 0;
    /**
     * Preview-session configuration retries so far; counted over the fragment's whole life, it
     * allows three retries in all.
     */
    private int attemptOpenCamera = 0;
    private DottedLine view_separator;
    /**
     * Camera ids in CameraManager order. With two or more, index 1 is the default and is handled
     * apart: its images rotate 270 instead of 90, its pitch sign is flipped for the markers, and
     * the record marks it as camera type 2.
     */
    private ArrayList<String> mCameras;

    // Face view
    private View ll_alert;
    /**
     * Frame drawn around the detected face; red when placement fails, green once auto-scan
     * triggers.
     */
    private ImageView img_face;
    private View view_marker_up;
    private View view_marker_down;
    /**
     * Latest quarter-size preview frame taken for face detection.
     */
    private Bitmap bitmap;
    private Thread faceThread;

    /**
     * Configuration shared by every instance through static fields; newInstance overwrites them
     * all, and the instance reads context from onViewCreated on.
     */
    private static Activity context;
    private static String folder;
    private static String folderDev;
    private static float weight;
    private static int gender;
    private static String deviceType;
    private static String deviceInfo;
    private static float height;
    private static NECameraEvents NECameraEventsListener;
    /**
     * Output format, Bitmap.compress quality and maximum output size in pixels used by ImageSaver;
     * maxWidth and maxHeight also fill the sequence record and scale the stored face position.
     */
    private static CompressFormat compressFormat;
    private static int maxWidth;
    private static int maxHeight;
    private static int quality;
    /**
     * Tint for buttons, countdown text and dialog labels.
     */
    public static int UIColor;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Image ids in capture order, front 1, side 2, background 3; they pick file names, countdown
     * chains and sequence fields.
     */
    private static final int IMAGE_BACKGROUND = 3;
    private static final int IMAGE_SIDE = 2;
    private static final int IMAGE_FRONT = 1;
    private static final String FRAGMENT_DIALOG = "dialog";
    private static final String TAG = "NECamera2Fragment";
    /**
     * Upper bounds applied in setUpCameraOutputs to the display-based preview maxima.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    private static final boolean isLog = false;
    /**
     * Handshake flag. ImageSaver raises it; the waiter threads in takeNextPicture and
     * captureStillPicture poll it every 10 ms and clear it after the shutter tone. Each capture
     * screen starts with it false; it stays true after the background image, since that branch
     * never clears it, and after the front image in front-only mode, whose second waiter still
     * polls it.
     */
    private volatile boolean isImageSaved = false;
    /**
     * Set when the front countdown ends; it stops the faceDetectTask loop.
     */
    private boolean isTakeFrontPhoto = false;

    /**
     * setMarkerPitch subtracts atan(distance / height) from the pitch shifted by π/2; atan(3.0 /
     * 0.8) ≈ 1.310 rad places the upper marker and atan(2.0 / 1.2) ≈ 1.030 rad the lower one.
     */
    private static final float OBJECT_MAX_DISTANCE = 3.0f;
    private static final float OBJECT_MIN_DISTANCE = 2.0f;
    private static final float PHONE_MAX_HEIGHT = 1.2f;
    private static final float PHONE_MIN_HEIGHT = 0.8f;
    /**
     * Level limits in degrees: onSensorChanged treats the phone as level only when the absolute
     * pitch is below 7 and the absolute yaw below 3.
     */
    private static float verticalAngleYaw = 3.0f;
    private static float verticalAnglePitch = 7.0f;
    /**
     * Mode flags from newInstance: autoLaunch lets a steady face start the countdown, isOnePos
     * skips the side image, isOnlyFront stops after the front image, isLinkShare finishes the
     * activity instead of showing the end dialog, and isScanSharing picks the end dialog's texts.
     */
    private static boolean autoLaunch = false;
    private static boolean isScanSharing = false;
    private static boolean isOnePos = false;
    private static boolean isOnlyFront = false;
    private static boolean isLinkShare = false;
    /**
     * The programmatic dialog currently shown; non-null also pauses face detection. Each show
     * method dismisses the previous one before creating its own.
     */
    private static Dialog alert;
    /**
     * Display metrics filled in onViewCreated; face boxes and markers are mapped to screen
     * fractions and pixels with them.
     */
    private static DisplayMetrics metrics;
    /**
     * Record of the current sequence, created lazily and set to null by endPhotoSequence so the
     * next sequence starts fresh; being static, it outlives a single fragment instance.
     */
    private static PhotoSequence photosequence=null;
    private AudioManager audio;
    /**
     * Id of the most recent still request, set in captureStillPicture and 0 before the first one;
     * ImageSaver, the still callback and onSensorChanged branch on it.
     */
    private int imgID;
    /**
     * Consecutive detection runs without a face; the sixth in a row hides the frame.
     */
    private int faceDetectCntError = 0;
    /**
     * First face of the latest successful detection, in quarter-size frame coordinates; ImageSaver
     * converts it into the stored face position.
     */
    private FirebaseVisionFace thisFace;
    /**
     * Set when face detection starts after the spoken intro; until then the launch button stays
     * disabled even when the phone is level.
     */
    private boolean isStartedSpeak = false;

    /**
     * Orders sizes by pixel count. Multiplying in long keeps large sizes from overflowing int, and
     * signum turns the difference into -1, 0 or 1; for example 4032×3024 against 1920×1080 gives
     * 12192768 − 2073600 > 0, so 1.
     */
    static class CompareSizesByArea
            implements Comparator<Size> {
        CompareSizesByArea() {
        }

        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Orders sizes by height divided by width; 1080 wide by 1920 high gives 1.78 and 1920 by 1080
     * gives 0.5625.
     */
    static class CompareSizesByRatio
            implements Comparator<Size> {
        CompareSizesByRatio() {
        }

        public int compare(Size lhs, Size rhs) {
            return Double.compare(lhs.getHeight() / (double) lhs.getWidth(), rhs.getHeight() / (double) rhs.getWidth());
        }
    }

    /**
     * Stores a given image to the file system.
     */
    private class ImageSaver implements Runnable {
        private final Image mImage;
        private final File mFile;

        public ImageSaver(Image image, File file) {
            mImage = image;
            mFile = file;
        }

        public void run() {
            // A JPEG Image carries its compressed bytes in one plane; remaining() is the byte
            // count, and all of it is copied out so the data no longer depends on the Image.
            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
            int size = buffer.remaining();
            byte[] data = new byte[size];

            buffer.get(data);

            // Side and background raise the handshake as soon as the bytes are copied. The front
            // image raises it only after its metadata and face box are stored, because the
            // front-only waiter runs endPhotoSequence, which serializes photosequence, as soon as
            // it sees the flag.
            if (imgID == IMAGE_BACKGROUND || imgID == IMAGE_SIDE) {
                isImageSaved = true;
            }

            FileOutputStream output = null;

            try {
                Bitmap bitmap = null;
                // Opening the stream truncates the target file before anything is written.
                output = new FileOutputStream(mFilePng);

                // The bytes are decoded and transformed unless the output is JPEG at quality 100
                // and the active array fits within maxHeight by maxWidth. Example: an array 4032
                // wide and 3024 high with maxWidth 3024 and maxHeight 4032 is stored byte for
                // byte; with maxHeight 4000 it is decoded, rotated and scaled.
                Rect activeArray = mCamCharac.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (!(quality == 100 && compressFormat == CompressFormat.JPEG && (activeArray.right <= maxHeight) && (activeArray.bottom <= maxWidth))) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    Matrix matrix = new Matrix();
                    // A landscape decode is turned upright: 270 degrees for the camera at index 1,
                    // 90 for any other.
                    if (bitmap.getHeight() < bitmap.getWidth()) {
                        if (mCameras.size() > 1 && mCameraId.equals(mCameras.get(1)))
                            matrix.postRotate(270);
                        else
                            matrix.postRotate(90);
                    }

                    // Scaling fits the upright result within maxWidth by maxHeight; a portrait
                    // bitmap is compared directly, a landscape one with sides swapped since the
                    // rotation turns it. Example: 4032 wide, 3024 high with maxWidth 1080 and
                    // maxHeight 1920 gives min(1080/3024, 1920/4032) ≈ 0.357, about 1080×1440
                    // after rotation.
                    if (bitmap.getHeight() > bitmap.getWidth()) {
                        if (bitmap.getHeight() > maxHeight || bitmap.getWidth() > maxWidth) {
                            double xscale = (double) maxHeight / (double) bitmap.getHeight();
                            double yscale = (double) maxWidth / (double) bitmap.getWidth();
                            float scale = (float) Math.min(xscale, yscale);
                            matrix.postScale(scale, scale);
                        }
                    } else {
                        if (bitmap.getHeight() > maxWidth || bitmap.getWidth() > maxHeight) {
                            double xscale = (double) maxWidth / (double) bitmap.getHeight();
                            double yscale = (double) maxHeight / (double) bitmap.getWidth();
                            float scale = (float) Math.min(xscale, yscale);
                            matrix.postScale(scale, scale);
                        }
                    }

                    // Rotation and scale are applied in a single filtered copy.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                // photosequence may have been cleared by a previous endPhotoSequence, so it is
                // recreated here; Focal35 is read from EXIF only while it is not yet positive.
                if (imgID == IMAGE_FRONT) {
                    if (photosequence == null) photosequence = new PhotoSequence();
                    if (photosequence.Focal35 <= 0.0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ByteArrayInputStream stream = null;
                        try {
                            stream = new ByteArrayInputStream(data);
                            ExifInterface exif = new ExifInterface(stream);
                            String sF35 = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM);
                            if (sF35 != null) photosequence.Focal35 = Float.valueOf(sF35);
                            try {stream.close();}catch (Exception e){}
                            // ExifInterface consumed the first stream, so the metadata reader gets
                            // a fresh stream over the same bytes.
                            stream = new ByteArrayInputStream(data);
                            // Every tag of every directory is dumped as "name=  description" lines
                            // into a text file beside the image; the regex swaps a trailing .png
                            // or .jpg, so userPic_0.jpg gets userPic_0.txt.
                            Metadata metadata = ImageMetadataReader.readMetadata(stream);
                            StringBuilder stringBuilder = new StringBuilder();
                            for (Directory directory : metadata.getDirectories()) {
                                for (Tag tag : directory.getTags()) {
                                    stringBuilder.append(tag.getTagName() + "=  " + tag.getDescription() + "\n");
                                }
                            }
                            FileOutputStream fosTxt = new FileOutputStream(new File(mFilePng.getAbsolutePath().replaceFirst("\\.(png|jpg)$", ".txt")));
                            try {
                                fosTxt.write(stringBuilder.toString().getBytes());
                            } finally {
                                fosTxt.close();
                            }
                        } catch (ImageProcessingException e) {
                            // Only metadata parse errors stop here; an IOException from the EXIF
                            // or text-file steps reaches the outer catch instead, skipping the
                            // face box and the image write.
                            e.printStackTrace();
                        } finally {
                            try {if (stream != null) stream.close();} catch (Exception e) {}
                        }
                    }

                    // The face box is in quarter-size frame coordinates: times 4 gives view
                    // pixels, and dividing by the view-to-output zoom gives output pixels.
                    // Example: a view 1080 wide with maxWidth 2160 gives zoom 0.5, so a box left
                    // of 50 becomes 50 × 4 / 0.5 = 400.
                    if (thisFace != null) {
                        float zoomCameraX = (float) mTextureView.getWidth() / (float)maxWidth;
                        float zoomCameraY = (float) mTextureView.getHeight() / (float)maxHeight;
                        float captureFaceLeft = (float) thisFace.getBoundingBox().left * 4 / zoomCameraX;
                        float captureFaceTop = (float) thisFace.getBoundingBox().top * 4 / zoomCameraY;
                        float captureFaceWidth = (float) thisFace.getBoundingBox().width() * 4 / zoomCameraX;
                        float captureFaceHeight = (float) thisFace.getBoundingBox().height() * 4 / zoomCameraY;
                        photosequence.faceHas = true;
                        photosequence.facePosition = new rectangle();
                        // The stored region is a square 0.9 of the face width, shifted right by
                        // width / 9.5, with its bottom on the box's bottom. Example: a face 400
                        // wide and 500 high at left 100, top 200 gives side 360, x ≈ 142.1 and y =
                        // 200 + 500 − 360 = 340.
                        photosequence.facePosition.width = captureFaceWidth * 0.9f;
                        photosequence.facePosition.height = photosequence.facePosition.width;
                        photosequence.facePosition.x = captureFaceLeft + (captureFaceWidth / (19f/2));
                        photosequence.facePosition.y = captureFaceTop+captureFaceHeight-photosequence.facePosition.height;
                    }else {
                        // Without a detected face the record says so, clearing any position left
                        // from an earlier front image.
                        photosequence.faceHas = false;
                        photosequence.facePosition = null;
                    }

                    isImageSaved = true;
                }

                // Without a decoded bitmap the camera JPEG is stored as it is
                if (bitmap != null) bitmap.compress(compressFormat, quality, output);
                else output.write(data);

            } catch (OutOfMemoryError | IOException e) {
                // Decode, copy or write failures, including running out of memory on a full-size
                // bitmap, are only logged; the finally still closes the Image and raises the
                // handshake so the waiting thread does not poll forever.
                e.printStackTrace();

            } finally {
                // Closing the Image returns its buffer to the reader, which holds at most two;
                // without it later captures could not be acquired.
                mImage.close();
                // Raised on every path, success or failure, before the copy below.
                isImageSaved = true;
                try {
                    if (output != null)
                        output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // With a device folder set, the image was written there; a copy goes to folder under a
            // fixed .png name chosen by image id, with the bytes unchanged whatever compressFormat
            // was.
            if (folderDev != null) {
                File folderDevice = new File(folder);
                if (!folderDevice.exists()) {
                    folderDevice.mkdirs();
                }
                File file;
                if (imgID == IMAGE_BACKGROUND) {
                    file = new File(folderDevice, "background.png");
                } else if (imgID == IMAGE_SIDE) {
                    file = new File(folderDevice, "userPic_1.png");
                } else {
                    file = new File(folderDevice, "userPic_0.png");
                }
                try {
                    copy(mFile, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The background image ends the sequence once it is written and copied.
            if (imgID == IMAGE_BACKGROUND) {
                // Runs on the camera background thread; endPhotoSequence posts its UI work to the
                // UI thread itself.
                endPhotoSequence();
            }
        }
    }

    /**
     * Shown when the system suggests explaining the camera permission; OK asks again through the
     * parent fragment so the answer reaches onRequestPermissionsResult, and Cancel closes the
     * activity.
     */
    public static class ConfirmationDialog
            extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(context)
                    .setMessage(R.string.ANDROID_REQUEST_PERMISSION)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentCompat.requestPermissions(parent, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Activity activity = parent.getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * Error dialog whose message travels in the arguments bundle, so it survives recreation of the
     * dialog; OK closes the activity, then reports the message through NECameraEventsListener.
     */
    public static class ErrorDialog
            extends DialogFragment {
        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String errorMessage = getArguments().getString(ARG_MESSAGE);
            return new AlertDialog.Builder(context)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            context.finish();
                            NECameraEventsListener.onError(errorMessage);
                        }
                    })
                    .create();
        }
    }

    /**
     * The target ratio is height over width of the first choice; the result is the first choice,
     * in map order, that fits within the texture bounds and is within 0.05 of that ratio, else the
     * first choice itself. Example: choices 1920×1080 then 1280×720 with bounds 1920 by 1080 give
     * ratio 0.5625, and 1920×1080 already fits, so it is returned.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<Size>();
        float targetRatio = (float) choices[0].getHeight() / (float) choices[0].getWidth();
        for (Size option : choices) {

            if ((option.getHeight() <= textureViewHeight && option.getWidth() <= textureViewWidth) && Math.abs(targetRatio - (float) option.getHeight() / (float) option.getWidth()) < 0.05) {
                bigEnough.add(option);
            }
        }

        if (bigEnough.size() > 0) {
            return bigEnough.get(0);
        }
        return choices[0];
    }

    /**
     * Stores every argument in static fields and returns a bare fragment, so the values apply to
     * all instances, current and later; it must run before the fragment's view is created, because
     * onViewCreated uses context.
     */
    public static NECamera2Fragment newInstance(Activity ctx, String path, String devPath, float wght, int gnd, float hgt, String dt, String di, CompressFormat compressfmt
            , int mw, int mh, int q, int uiColor, boolean autoL, boolean isShare, boolean isOneP, boolean isOF, boolean isLinkSh, NECameraEvents event) {
        context = ctx;
        folder = path;
        folderDev = devPath;
        weight = wght;
        gender = gnd;
        deviceType = dt;
        deviceInfo = di;
        height = hgt;

        NECameraEventsListener = event;
        compressFormat = compressfmt;
        maxWidth = mw;
        maxHeight = mh;
        quality = q;
        UIColor = uiColor;
        autoLaunch = autoL;
        isScanSharing = isShare;
        isOnePos = isOneP;
        isOnlyFront = isOF;
        isLinkShare = isLinkSh;

        return new NECamera2Fragment();
    }

    /**
     * Public no-argument constructor needed for the framework to recreate the fragment.
     */
    public NECamera2Fragment() {

    }

    /**
     * Copies src over dst in 1 KB chunks until read returns -1; try-with-resources closes both
     * streams even when a read or write throws, and an existing dst is overwritten.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Posts the toast to the UI thread so camera callbacks on the background thread can call it.
     */
    private void showToast(final String text) {

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the default locale once the engine is ready; failures are only logged, and later
     * playSpeak calls still run.
     */
    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            //Setting speech Language
            int result = mTTS.setLanguage(Locale.getDefault());

            //If your device doesn't support language you set above
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                Log.e("TTS", "Sorry, this language is not supported.");
            }

        }
        //TTS is not initialized properly
        else {
            Log.e("TTS", "Error!");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2_basic, container, false);
    }

    /**
     * Wires views and buttons, picks the default camera, starts speech and the intro thread; the
     * camera itself is opened from onResume.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // photosequence is static, so one left from an unfinished sequence is reused.
        if (photosequence == null)
            photosequence = new PhotoSequence();
        metrics = new DisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        ll_alert = view.findViewById(R.id.ll_alert);
        img_face = view.findViewById(R.id.img_face);
        mTextureView = view.findViewById(R.id.texture);
        mCountdownView = view.findViewById(R.id.countDown);
        mLaunchButton = view.findViewById(R.id.picture);
        mode = view.findViewById(R.id.mode);
        mLaunchButton.setColorFilter(UIColor);
        picture_circle = view.findViewById(R.id.picture_circle);
        picture_circle.setColorFilter(UIColor);
        mode.setColorFilter(UIColor);
        back = view.findViewById(R.id.back);
        back.setColorFilter(UIColor);

        mCountdownView.setTextColor(UIColor);
        view_marker_up = view.findViewById(R.id.view_marker_up);
        view_marker_up.setVisibility(View.INVISIBLE);
        view_marker_down = view.findViewById(R.id.view_marker_down);

        mLaunchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A press with no countdown running starts the front image with no explicit delay,
                // so startCountdown uses mFrontPhotoDelay; a press during a countdown cancels it.
                if (mTimerTask == null || !mTimerTask.countdownRunning) {
                    startCountdown(1, 0.0D);
                } else {
                    stopCountdown();
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                context.finish();
                NECameraEventsListener.onCancel();
            }
        });

        mode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Toggles between indices 0 and 1; with a single camera the id stays at index 0.
                // Closing first waits for any open in progress, then the camera reopens at the
                // view's size.
                if (!mCameraId.equals(mCameras.get(0))) {
                    mCameraId = mCameras.get(0);
                } else if (mCameras.size() > 1) {
                    mCameraId = mCameras.get(1);
                }
                closeCamera();
                openCamera(mTextureView.getWidth(), mTextureView.getHeight());
            }
        });


        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        mCameras = new ArrayList<String>();
        try {
            // If listing fails, mCameras stays empty and the get(0) below throws.
            Collections.addAll(mCameras, cm.getCameraIdList());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Index 1 is the default whenever there are at least two cameras.
        if (mCameras.size() > 1) {
            mCameraId = mCameras.get(1);
        } else {
            mCameraId = mCameras.get(0);
        }
        TextView tv_version = view.findViewById(R.id.tv_version);
        tv_version.setText("1.0.8");

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        view_separator = (DottedLine) view.findViewById(R.id.view_separator);

        // The engine package is named explicitly; this fragment's onInit sets the language once
        // the engine is ready.
        mTTS = new TextToSpeech(context, this, "com.google.android.tts");
        mTTS.setSpeechRate(0.8f);
        checkVolume();
        // The launch button starts disabled; the intro thread leads to faceDetectTask, which lifts
        // the isStartedSpeak gate.
        setEnabledLaunchButton(false);
        startSpeakTask();
    }

    /**
     * Waits on its own thread until ll_alert is gone, then needs it to stay gone for ten 200 ms
     * checks, 2 s in all; if it reappears, a new waiting thread starts and this one returns. Two
     * prompts are then spoken 500 ms apart, and face detection starts on the UI thread unless a
     * countdown is already running.
     */
    private void startSpeakTask() {
        Thread mSpeakThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (ll_alert.getVisibility() != View.GONE) try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (ll_alert.getVisibility() != View.GONE) {
                        startSpeakTask();
                        return;
                    }
                }
                playSpeak(context.getString(R.string.ANDROID_BEFORE_SCAN_SPEECH_ANR), new OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // playSpeak replaces the engine's single progress listener, so this nested
                        // call installs the next step before speaking; an error also continues the
                        // chain.
                        playSpeak(context.getString(R.string.ANDROID_BEFORE_SCAN_SPEECH_ANR_NEXT), new OnCompletionListener() {
                            @Override
                            public void onCompletion() {
                                if (mTimerTask == null || !mTimerTask.countdownRunning) {
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            faceDetectTask();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
        mSpeakThread.start();
    }

    /**
     * Raises the music stream to 70 % of its maximum, rounded down, if it is lower, and never
     * lowers it; with a maximum of 15 the floor is (int) 10.5 = 10.
     */
    private void checkVolume() {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int checkVolume = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7f);
        if (currentVolume < checkVolume) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, checkVolume, 0);
        }
    }

    /**
     * Sets the music stream to maximum, then after delay milliseconds restores the level read on
     * entry, on the UI thread; checkAutoScan uses 1950 ms around its confirmation tone.
     */
    private void setMaxVolume(final long delay) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume < maxVolume) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    }
                });

            }
        }).start();
    }

    /**
     * Stops and releases the speech engine; errors from an engine that never finished starting are
     * ignored.
     */
    public void onDestroy() {
        if (mTTS != null) {
            try {
                mTTS.stop();
                mTTS.shutdown();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The background thread must exist first, since openCamera and the image reader post to
     * mBackgroundHandler. If the surface is ready the camera opens now, otherwise the texture
     * listener opens it later; the accelerometer listener drives the level checks.
     */
    public void onResume() {
        super.onResume();
        startBackgroundThread();

        if (mTextureView.isAvailable()) {
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }

        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

    }

    public void onPause() {
        // The camera is closed before its thread is stopped so no callback targets a dead handler.
        closeCamera();
        stopBackgroundThread();
        super.onPause();

        mSensorManager.unregisterListener(this);

    }

    /**
     * Shows the explanation dialog when the system suggests one, otherwise asks directly; both
     * routes end in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (FragmentCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            new ConfirmationDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
        } else {
            FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // A denial, or a result without exactly one entry, shows ErrorDialog, which closes the
            // activity; a grant needs no action here.
            if ((grantResults.length != 1) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                ErrorDialog.newInstance(context.getString(R.string.ANDROID_REQUEST_PERMISSION)).show(getChildFragmentManager(), FRAGMENT_DIALOG);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * For the current camera, creates a JPEG ImageReader at the largest output size by area,
     * holding up to two images, with its callback on the background thread; then stores the
     * characteristics and chooses the preview size. It must run while mBackgroundHandler exists.
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            List<Size> sizesjpeg;
            sizesjpeg = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));

            Size largest = Collections.max(sizesjpeg, new CompareSizesByArea());

            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                    ImageFormat.JPEG, 2);

            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            int displayRotation = context.getWindowManager().getDefaultDisplay().getRotation();

            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION).intValue();

            // Width and height are swapped when the sensor is a quarter turn off the display:
            // ROTATION_0 with a sensor at 90 swaps, ROTATION_90 with a sensor at 90 does not.
            boolean swappedDimensions = false;
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if ((mSensorOrientation == 90) || (mSensorOrientation == 270)) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if ((mSensorOrientation == 0) || (mSensorOrientation == 180)) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Log.e(TAG, "Display rotation is invalid: " + displayRotation);
            }

            mCamCharac = characteristics;

            Point displaySize = new Point();
            context.getWindowManager().getDefaultDisplay().getSize(displaySize);
            int rotatedPreviewWidth = width;
            int rotatedPreviewHeight = height;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;
            // Example: a 1080×1920 portrait view with swapped dimensions becomes 1920 by 1080 for
            // matching the camera's sizes, and the display maxima are swapped the same way before
            // the 1920 by 1080 caps.
            if (swappedDimensions) {
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
                rotatedPreviewWidth = height;
                rotatedPreviewHeight = width;
            }
            if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                maxPreviewWidth = MAX_PREVIEW_WIDTH;
            }
            if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                maxPreviewHeight = MAX_PREVIEW_HEIGHT;
            }

            mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class)
                    , rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth
                    , maxPreviewHeight, largest);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // A null from the characteristics, such as a missing stream map, surfaces as a
            // NullPointerException and ends in ErrorDialog.
            ErrorDialog.newInstance(context.getString(R.string.ANDROID_CAMERA_ERROR))
                    .show(getChildFragmentManager(), FRAGMENT_DIALOG);
        }
    }

    /**
     * Without permission it only asks and returns. Outputs and transform are set up before the
     * open so onOpened can build the session at once.
     */
    private void openCamera(int width, int height) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }
        setUpCameraOutputs(width, height);
        configureTransform(width, height);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Waits up to 2.5 s for the permit held by a previous open or a running close; on
            // timeout the RuntimeException propagates to the caller.
            if (!mCameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // Asynchronous; the outcome arrives in mStateCallback on the background thread, which
            // releases the permit.
            manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
            // No callback follows a refused open, so the permit is given back here.
            mCameraOpenCloseLock.release();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Takes the permit, which blocks until a pending open has called back, then closes session,
     * device and reader in that order and returns the permit in finally; each step skips a null
     * field, so repeated calls do no harm.
     */
    private void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Called from onResume before the camera opens, so mBackgroundHandler is ready for the open
     * and the reader.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages already due, such as a queued ImageSaver, run before the loop
        // ends; join then waits for the thread before both fields are cleared.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onOpened on the background thread. The session holds both the preview surface
     * and the reader surface, but the repeating request targets only the preview; still captures
     * target the reader later. A null handler makes session callbacks run on the calling thread's
     * looper.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();

            // The texture buffer matches the chosen preview size; configureTransform then fits it
            // to the view.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            Surface previewSurface = new Surface(texture);

            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Fresh builder with automatic focus, high-quality edges and simple face statistics;
            // locks set on an earlier builder are gone, so a reopened camera starts in automatic
            // mode again.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mPreviewRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
            mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
            mPreviewRequestBuilder.addTarget(previewSurface);
            mCameraDevice.createCaptureSession(Arrays.asList(new Surface[]{previewSurface, mImageReader.getSurface()}), new CameraCaptureSession.StateCallback() {
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The device may have closed while configuration was in progress; then the
                    // session is not used.
                    if (mCameraDevice == null) {
                        return;
                    }
                    mCaptureSession = cameraCaptureSession;
                    try {
                        mPreviewRequest = mPreviewRequestBuilder.build();

                        // Starts the repeating preview whose frames drive mCaptureCallback.
                        mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);

                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

                    showToast("Failed");
                    // Up to three retries over the fragment's life; each closes the camera on the
                    // UI thread, waits 777 ms, then reopens at the view's current size.
                    if (attemptOpenCamera > 2) return;
                    ++attemptOpenCamera;

                    Thread thtemp = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    closeCamera();
                                }
                            });
                            try {
                                Thread.sleep(777);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    openCamera(mTextureView.getWidth(), mTextureView.getHeight());
                                }
                            });
                        }
                    });
                    thtemp.start();

                }
            }, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both the view and a preview size, so before setUpCameraOutputs has run it does
     * nothing. The buffer rectangle takes the preview size with sides swapped; in landscape
     * rotations the view is mapped onto it, scaled to fill and turned by (rotation − 2) × 90
     * degrees, −90 for ROTATION_90 and 90 for ROTATION_270. ROTATION_180 only turns by 180 and
     * ROTATION_0 keeps the identity.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if ((mTextureView == null) || (mPreviewSize == null)) {
            return;
        }

        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if ((Surface.ROTATION_90 == rotation) || (Surface.ROTATION_270 == rotation)) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

            // Example: a 2220×1080 view with a 1920×1080 preview gives max(1080/1080, 2220/1920) ≈
            // 1.156, so the preview covers the view and the overflow is cropped.
            float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(), (float) viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate((rotation - 2) * 90, centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }

    /**
     * Silences speech and cancels any running countdown before starting a new one. A positive
     * delaySpeach wins; otherwise the front, side and background images use mFrontPhotoDelay and
     * any other id uses mBackgroundPhotoDelay − 1. Example: auto-scan passes 6.0 and gets 6; the
     * launch button passes 0.0 and gets 10.
     */
    private void startCountdown(final int imgID, final double delaySpeach) {
        try {
            mTTS.stop();
        } catch (Exception e) {
        }
        if (mTimerTask != null) mTimerTask.cancel();
        if (mTimer != null) mTimer.cancel();

        double imgDelay = 10.0D;
        if (delaySpeach > 0.0) imgDelay = delaySpeach;
        else if (imgID == IMAGE_FRONT) {
            imgDelay = this.mFrontPhotoDelay;
        } else if (imgID == IMAGE_SIDE) {
            imgDelay = this.mFrontPhotoDelay;
        } else if (imgID == IMAGE_BACKGROUND) {
            imgDelay = this.mFrontPhotoDelay;
        } else {
            imgDelay = this.mBackgroundPhotoDelay - 1;
        }
        this.mTimer = new Timer();

        this.mTimerTask = new NEPhotoTimerTask(imgDelay, context);

        // Entries registered with the task, which decides when to run them; this one locks 3A in
        // the preview for the front image only.
        this.mTimerTask.new RunTimed(2.0D) {
            public void run() {
                if (imgID == IMAGE_FRONT) {
                    lockCameraParameters();
                }
            }
        };
        // Arms the still capture for the next preview frame, stops the timer and starts the waiter
        // thread that chains the next image.
        this.mTimerTask.new RunTimed(0.0D) {
            public void run() {
                NECamera2Fragment.this.mShouldTakePictureNumber = imgID;
                stopCountdown();
                takeNextPicture(imgID);
            }
        };
        this.mTimerTask.launchButton = this.mLaunchButton;
        this.mTimerTask.countdownView = this.mCountdownView;
        this.mTimerTask.mode = this.mode;
        this.mTimerTask.back = this.back;

        this.mTimerTask.textToSpeech = this.mTTS;

        // The task is ticked every 100 ms, starting at once.
        this.mTimer.scheduleAtFixedRate(this.mTimerTask, 0L, 100L);
    }

    /**
     * Dereferences both fields; every caller reaches it only after a countdown was created.
     */
    private void stopCountdown() {
        this.mTimerTask.cancel();
        this.mTimer.cancel();
    }

    /**
     * Runs on the background thread from mCaptureCallback. Builds a still request aimed only at
     * the image reader with 3A off and locked, reapplies the recorded automatic values, names the
     * output file, records imgID for ImageSaver, stops the repeating preview and captures; the
     * completion callback fills the record and restarts the preview through photoDone.
     */
    private void captureStillPicture(final int imgID) {
        try {
            if (mCameraDevice == null)
                return;

            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());

            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_OFF_KEEP_STATE);
            captureBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            // This line changes the preview builder, not the still request; photoDone's rebuild
            // carries it into the restarted preview.
            mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
            captureBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);

            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            captureBuilder.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_HIGH_QUALITY);
            captureBuilder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            captureBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY);
            captureBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

            // Each recorded value is copied only when known, so a key that failed to read keeps
            // the still template's value.
            if (mLastCorrGains != null)
                captureBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, mLastCorrGains);
            if (mLastFocalDistance >= 0.0f)
                captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mLastFocalDistance);
            if (mLastExposureTime > 0)
                captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mLastExposureTime);
            if (mLastSensorSensitivity > 0)
                captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mLastSensorSensitivity);

            int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
            // Example: ROTATION_0 with a sensor at 270 gives (90 + 270 + 270) % 360 = 270.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation(rotation));

            // folder is created in every case; when folderDev is set the still goes there instead
            // and ImageSaver later copies it into folder.
            File folderDevice = new File(folder);
            if (!folderDevice.exists()) {
                folderDevice.mkdirs();
            }
            if (folderDev != null) {
                folderDevice = new File(folderDev);
                if (!folderDevice.exists()) {
                    folderDevice.mkdirs();
                }
            }

            // The extension follows compressFormat: png for PNG, jpg for anything else.
            String ex = "jpg";
            if (compressFormat == CompressFormat.PNG) {
                ex = "png";
            }
            if (imgID == IMAGE_FRONT) {
                mFilePng = new File(folderDevice, "userPic_0." + ex);
            } else if (imgID == IMAGE_SIDE) {
                mFilePng = new File(folderDevice, "userPic_1." + ex);
            } else if (imgID == IMAGE_BACKGROUND) {
                mFilePng = new File(folderDevice, "background." + ex);
            }
            // Stored before the capture so ImageSaver and the callbacks can tell which image they
            // handle.
            this.imgID = imgID;
            CameraCaptureSession.CaptureCallback stillCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

                    // The front image fills the camera and user fields of the record; side sets
                    // the image counts; background stops the accelerometer.
                    if (NECamera2Fragment.this.imgID == IMAGE_FRONT) {
                        SizeF sensorSize = mCamCharac.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                        Integer facing = mCamCharac.get(CameraCharacteristics.LENS_FACING);
                        if (photosequence == null) photosequence = new PhotoSequence();
                        if (photosequence.extraData == null) photosequence.extraData = new HashMap<>();
                        photosequence.extraData.put("lens_facing", Integer.toString(facing));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            float[] dists = result.get(CaptureResult.LENS_INTRINSIC_CALIBRATION);
                            if (dists != null)
                                photosequence.extraData.put("lens_intrinsic", Arrays.toString(dists));
                            else photosequence.extraData.put("lens_intrinsic", "null");
                        }

                        photosequence.weight = weight;
                        photosequence.cameraHeigth = maxHeight;
                        photosequence.cameraWidth = maxWidth;
                        photosequence.withReferenceInt = 0;
                        // Example: maxHeight 1920 gives yFeetPosition (int)(1920 × 0.85) = 1632.
                        photosequence.yFeetPosition = (int) (maxHeight * 0.85);
                        // Camera index 1 is recorded as type 2 with its sensor size in the front
                        // fields; any other camera as type 1 with the back fields.
                        if (mCameras.size() > 1 && (mCameraId.equalsIgnoreCase(mCameras.get(1)))) {
                            photosequence.useCameraType = 2;
                            photosequence.sensorWidthFront = sensorSize.getWidth();
                            photosequence.sensorHeightFront = sensorSize.getHeight();
                        } else {
                            photosequence.sensorWidthBack = sensorSize.getWidth();
                            photosequence.sensorHeightBack = sensorSize.getHeight();
                            photosequence.useCameraType = 1;
                        }

                        photosequence.gender = gender;
                        photosequence.Focal = result.get(CaptureResult.LENS_FOCAL_LENGTH);
                        photosequence.DeviceFamily = deviceType;
                        photosequence.PhoneModel = deviceInfo;
                        photosequence.stature = height;

                        // In front-only mode the sequence ends here rather than after a background
                        // image; this waiter finishes it on the UI thread once ImageSaver has
                        // stored the front record.
                        if (isOnlyFront) {
                            Thread thtemp = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (!isImageSaved) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            endPhotoSequence();
                                        }
                                    });
                                }
                            });
                            thtemp.start();
                        }
                    } else if (NECamera2Fragment.this.imgID == IMAGE_SIDE) {
                        photosequence.userPicCount = 2;
                        photosequence.imageCount = 2;
                    } else if (NECamera2Fragment.this.imgID == IMAGE_BACKGROUND) {
                        try {
                            mSensorManager.unregisterListener(NECamera2Fragment.this);
                        } catch (Exception e) {
                        }
                    }

                    // Restarts the repeating preview that was stopped before the capture.
                    photoDone();
                }
            };
            // The repeating preview is stopped so the still is not queued behind preview frames.
            mCaptureSession.stopRepeating();
            mCaptureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Table value for the rotation plus sensor orientation plus 270, modulo 360; ROTATION_0 with a
     * sensor at 90 gives (90 + 90 + 270) % 360 = 90.
     */
    private int getOrientation(int rotation) {
        return (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
    }

    /**
     * Switches the preview to CONTROL_MODE_OFF_KEEP_STATE with AE and AWB locked, manual focus and
     * face statistics off, reapplying the recorded values; since mCaptureCallback then stops
     * refreshing them, later stills reuse the same values. With no session yet only
     * mPreviewRequest is rebuilt.
     */
    private void lockCameraParameters() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_OFF_KEEP_STATE);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        mPreviewRequestBuilder.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_HIGH_QUALITY);
        mPreviewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
        mPreviewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY);
        mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

        if (mLastCorrGains != null)
            mPreviewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, mLastCorrGains);
        if (mLastFocalDistance >= 0.0f)
            mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mLastFocalDistance);
        if (mLastExposureTime > 0)
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mLastExposureTime);
        if (mLastSensorSensitivity > 0)
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mLastSensorSensitivity);

        try {
            mPreviewRequest = mPreviewRequestBuilder.build();
            if (mCaptureSession != null)
                mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the repeating preview after a still, keeping the locked settings; face statistics
     * stay as captureStillPicture left them. Any failure, such as a missing session, is only
     * logged.
     */
    private void photoDone() {
        try {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_OFF_KEEP_STATE);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            mPreviewRequestBuilder.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_HIGH_QUALITY);
            mPreviewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            mPreviewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY);
            mPreviewRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

            if (mLastCorrGains != null)
                mPreviewRequestBuilder.set(CaptureRequest.COLOR_CORRECTION_GAINS, mLastCorrGains);
            if (mLastFocalDistance >= 0.0f)
                mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mLastFocalDistance);
            if (mLastExposureTime > 0)
                mPreviewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mLastExposureTime);
            if (mLastSensorSensitivity > 0)
                mPreviewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mLastSensorSensitivity);

            mPreviewRequest = mPreviewRequestBuilder.build();
            mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Plays a 250 ms tone on the alarm stream at full tone-generator volume, then on a helper
     * thread stops and releases the generator and sets the music stream back to the level read on
     * entry.
     */
    private void shutter() {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE, 250);

        Thread thtemp = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                toneG.stopTone();
                toneG.release();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    }
                });

            }
        });
        thtemp.start();
    }

    /**
     * Called from the countdown's last step, in parallel with the still capture. Each branch waits
     * on its own thread for ImageSaver's handshake and plays the shutter tone; for front and side
     * it then speaks the next instruction and starts the following countdown on the UI thread.
     */
    private void takeNextPicture(final int imgID) {
        if (imgID == IMAGE_FRONT) {
            Thread bthtemp = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ends the faceDetectTask loop; no face frame is needed after the front image.
                    isTakeFrontPhoto = true;

                    while (!isImageSaved) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            img_face.setVisibility(View.GONE);
                        }
                    });
                    shutter();
                    // Cleared after the tone so the next picture's waiter blocks until its own
                    // ImageSaver runs. Front-only mode has no next picture.
                    if (!isOnlyFront) isImageSaved = false;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            img_face.setVisibility(View.GONE);
                        }
                    });

                    // Front-only stops the accelerometer here and leaves finishing to the still
                    // callback's waiter; one-position mode goes straight to the background image
                    // with the default delay, otherwise the side image follows with a delay of
                    // 6.0.
                    if (isOnlyFront) {
                        try {
                            mSensorManager.unregisterListener(NECamera2Fragment.this);
                        } catch (Exception e) {
                        }
                    } else if (isOnePos) {
                        playSpeak(context.getString(R.string.ANDROID_BACKGROUND_PICTURE_SPEECH_ANR), new OnCompletionListener() {
                            @Override
                            public void onCompletion() {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startCountdown(IMAGE_BACKGROUND, 0);
                                    }
                                });
                            }
                        });
                    } else {
                        playSpeak(context.getString(R.string.ANDROID_SIDE_PICTURE_SPEECH_ANR), new OnCompletionListener() {
                            @Override
                            public void onCompletion() {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startCountdown(IMAGE_SIDE, 6.0d);
                                    }
                                });
                            }
                        });
                    }
                }
            });

            bthtemp.start();
        } else if (imgID == IMAGE_SIDE) {

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    img_face.setVisibility(View.GONE);
                }
            });
            Thread bthtemp = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (!isImageSaved) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    shutter();
                    // Cleared so the background waiter blocks until its own image is saved.
                    isImageSaved = false;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    playSpeak(context.getString(R.string.ANDROID_BACKGROUND_PICTURE_SPEECH_ANR), new OnCompletionListener() {
                        @Override
                        public void onCompletion() {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startCountdown(IMAGE_BACKGROUND, 0);
                                }
                            });
                        }
                    });
                }
            });

            bthtemp.start();
        } else if (imgID == IMAGE_BACKGROUND) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    img_face.setVisibility(View.GONE);
                }
            });
            Thread bthtemp = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The accelerometer is released first, so tilting the phone no longer
                        // brings up alerts during the last capture.
                        mSensorManager.unregisterListener(NECamera2Fragment.this);
                    } catch (Exception e) {

                    }
                    while (!isImageSaved) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    shutter();
                }
            });

            bthtemp.start();
        }
    }

    /**
     * Writes photosequence as JSON to the device folder when set, else folder, and copies it into
     * folder. Then deletes side and background images the current mode does not produce, under
     * their .png names only. Finally clears the record, reports onComplete, speaks the closing
     * line and, once that ends, either finishes the activity with RESULT_OK or shows the end
     * dialog.
     */
    private void endPhotoSequence() {
        // With no record there is nothing to finish, and neither the listener nor the speech runs.
        if (photosequence == null) return;
        try {
            File folderDevice = new File(folder);
            if (!folderDevice.exists()) {
                folderDevice.mkdirs();
            }
            if (folderDev != null) {
                folderDevice = new File(folderDev);
                if (!folderDevice.exists()) {
                    folderDevice.mkdirs();
                }
            }
            FileWriter file = new FileWriter(folderDevice.getAbsolutePath() + "/photoSequenceData.json");
            Gson gson = new Gson();
            Log.d("endPhotoSequence", gson.toJson(photosequence));
            file.write(gson.toJson(photosequence));
            file.flush();
            file.close();
            if (folderDev != null) {
                copy(new File(folderDev + "/photoSequenceData.json"), new File(folder + "/photoSequenceData.json"));
            }

            if (isOnlyFront) {
                File file2 = new File(folder + "/userPic_1.png");
                if (file2.exists()) file2.delete();
                file2 = new File(folder + "/background.png");
                if (file2.exists()) file2.delete();
                if (folderDev != null) {
                    file2 = new File(folderDev + "/userPic_1.png");
                    if (file2.exists()) file2.delete();
                    file2 = new File(folderDev + "/background.png");
                    if (file2.exists()) file2.delete();
                }
            } else if (isOnePos) {
                File file2 = new File(folder + "/userPic_1.png");
                if (file2.exists()) file2.delete();
                if (folderDev != null) {
                    file2 = new File(folderDev + "/userPic_1.png");
                    if (file2.exists()) file2.delete();
                }
            }

        } catch (IOException e) {
            // A write failure is only logged; the sequence still completes below.
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
        // Cleared before the listener runs, so the next sequence and the accelerometer handler
        // start from an empty record.
        photosequence = null;
        NECameraEventsListener.onComplete();
        playSpeak(context.getString(R.string.ANDROID_AFTER_SCAN_SPEECH_ANR), new OnCompletionListener() {
            @Override
            public void onCompletion() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isLinkShare) {
                            context.setResult(Activity.RESULT_OK);
                            context.finish();
                        } else {
                            final String continueLabel = isScanSharing ? context.getString(R.string.ANDROID_CONTINUE_SGARING) : getString(R.string.CONTINUE);
                            final String endMessage = isScanSharing ? context.getString(R.string.ANDROID_SCAN_COMPLETED) : getString(R.string.PICTURES_DONE_ALERT);
                            showAlertEnd(context, endMessage, continueLabel, context.getString(R.string.CONTINUE_TO_MENU));
                        }
                    }
                });
            }
        });

    }

    /**
     * Derives yaw from the x/y split of gravity and pitch from z against the in-plane component.
     * Example: upright with ax 0, ay 9.81, az 0 gives yaw 0 and pitch 0; tilting so az is 1.7
     * gives pitch −atan(1.7 / 9.81) ≈ −9.8 degrees, beyond the 7-degree limit.
     */
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];
        float yaw;
        float pitch;
        // A near-zero vector, squared length below 0.001, is treated as level instead of being
        // divided by.
        if (ax * ax + ay * ay + az * az < 0.001f) {
            yaw = 0;
            pitch = 0;
        } else {
            // An ay of zero would divide by zero, so yaw is set to 90 degrees directly; the same
            // guard protects the pitch denominator.
            if (ay == 0) yaw = (float) Math.PI / 2.0f;
            else yaw = (float) Math.atan(ax / ay);

            if (ax * Math.sin(yaw) + ay * Math.cos(yaw) == 0)
                pitch = (float) Math.PI / 2.0f;
            else
                pitch = (float) -Math.atan(az / (ax * Math.sin(yaw) + ay * Math.cos(yaw)));
        }
        float yawDegrees = (float) (yaw * 180.0f / Math.PI);
        float pitchDegrees = (float) (pitch * 180.0f / Math.PI);

        // Angles are stored only while the stored pitch still equals -1, so the first reading
        // after imgID changes to that image is kept.
        if (photosequence != null) {
            if (imgID == IMAGE_FRONT) {
                if (photosequence.frontPitch == -1) {
                    photosequence.frontYaw = yawDegrees;
                    photosequence.frontPitch = pitchDegrees;
                    photosequence.frontRoll = 0.0f;
                }
            } else if (imgID == IMAGE_SIDE) {
                if (photosequence.sidePitch == -1) {
                    photosequence.sideYaw = yawDegrees;
                    photosequence.sidePitch = pitchDegrees;
                    photosequence.sideRoll = 0.0f;
                }
            }

        }

        // Level: enables the button if the intro is done, colours the separator, moves the lower
        // marker for the current pitch and hides the overlay; the marker and overlay calls have
        // their own tries so a missing characteristic does not stop the rest.
        if (Math.abs(pitchDegrees) < verticalAnglePitch & Math.abs(yawDegrees) < verticalAngleYaw) {
            setEnabledLaunchButton(true);
            view_separator.color = Color.GREEN;
            try {
                setMarkerPitch(mCameras.size() > 1 && mCameraId.equals(mCameras.get(1)) ? -pitch : pitch, getHFOV(mCamCharac));
            } catch (Exception e) {
            }
            try {
                ll_alert.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        } else {
            // Not level: restarts the auto-scan window; a running countdown is cancelled with a
            // verticality dialog, otherwise the position overlay is shown.
            setEnabledLaunchButton(false);
            attemptCount = 0;
            view_separator.color = Color.RED;
            if (mTimerTask != null && mTimerTask.countdownRunning) {
                stopCountdown();
                showAlertVertical(context, context.getString(R.string.DEVICE_VERTICALITY_WARNING), getString(R.string.OK));
            } else {
                showAlertPosition();
            }

        }
    }

    /**
     * Enables and tints the button only when the phone is level and the intro has finished;
     * otherwise it is greyed out and disabled.
     */
    private void setEnabledLaunchButton(boolean isVertical) {
        if (isVertical && isStartedSpeak) {
            mLaunchButton.setColorFilter(UIColor);
            mLaunchButton.setEnabled(true);
            picture_circle.setColorFilter(UIColor);
        } else {
            mLaunchButton.setColorFilter(Color.GRAY);
            picture_circle.setColorFilter(Color.GRAY);
            mLaunchButton.setEnabled(false);
        }
    }

    /**
     * Gathers face-centre samples as screen fractions. After more than five samples and 1750 ms
     * since the window began, it combines each axis's standard deviation, sqrt(mean of squares −
     * square of mean); below 0.055 it confirms with volume, tone and a green frame, then starts
     * the front countdown with delay 6 after 2 s. Either way a new window begins; before 1750 ms
     * samples keep accumulating.
     */
    private void checkAutoScan(float x, float y) {
        if (flagFaceGreen) return;

        if (attemptCount == 0) {
            avgX = avgY = stdX = stdY = 0;
            scanTime = System.currentTimeMillis();
        }

        avgX += x;
        avgY += y;
        stdX += x * x;
        stdY += y * y;
        if (++attemptCount > 5) {
            if (System.currentTimeMillis() - scanTime > 1750) {
                avgX /= attemptCount;
                avgY /= attemptCount;
                stdX /= attemptCount;
                stdY /= attemptCount;
                // Example: x alternating 0.45 and 0.55 gives mean 0.5 and mean square 0.2525, so
                // px = sqrt(0.0025) = 0.05; with y constant, pp = 0.05 and the scan triggers.
                float px = (float) Math.sqrt(stdX - avgX * avgX);
                float py = (float) Math.sqrt(stdY - avgY * avgY);
                float pp = (float) Math.sqrt(px * px + py * py);

                if (pp < 0.055) {
                    setMaxVolume(1950);
                    flagFaceGreen = true;
                    img_face.setColorFilter(Color.GREEN);
                    playWav(R.raw.green_ok_tone);
                    Thread thtemp = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    flagFaceGreen = false;
                                    startCountdown(IMAGE_FRONT, 6.0f);
                                }
                            });
                        }
                    });
                    thtemp.start();
                }
                attemptCount = 0;
            }
        }
    }

    /**
     * Field of view in radians from the physical sensor width and the first listed focal length,
     * both in millimetres, as 2·atan(w / 2f); w 5.6 and f 4.2 give 2·atan(0.667) ≈ 1.176. Without
     * focal lengths it returns 1.10, and a missing sensor size throws, which the caller's try
     * absorbs.
     */
    private float getHFOV(CameraCharacteristics chars) {
        SizeF sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths != null && focalLengths.length > 0) {
            return (float) (2 * Math.atan(sensorSize.getWidth() / (focalLengths[0] * 2)));
        }
        return 1.10f;
    }

    /**
     * Projects an angle onto a screen fraction as 0.5·(1 + tan(a) / tan(hfov / 2)), with 0.5 at
     * the centre. Example: pitch 0 and hfov 1.176 give tan(up) = 0.8 / 3 ≈ 0.267 and tan(down) =
     * 1.2 / 2 = 0.6, so upperMarker ≈ 0.70 and lowerMarker ≈ 0.95.
     */
    private void setMarkerPitch(float angle, float hfov) {
        double shifted = angle + Math.PI / 2;
        float up = (float) (shifted - Math.atan(OBJECT_MAX_DISTANCE / PHONE_MIN_HEIGHT));
        float down = (float) (shifted - Math.atan(OBJECT_MIN_DISTANCE / PHONE_MAX_HEIGHT));
        upperMarker = (float) (0.5 * (1 + Math.tan(up) / Math.tan(0.5 * hfov)));
        lowerMarker = (float) (0.5 * (1 + Math.tan(down) / Math.tan(0.5 * hfov)));
        // Lower is capped at 0.95 and, if then within 0.1 of upper, upper is set to 0.85; upper is
        // floored at 0.6 and, if then within 0.1 of lower, lower is set to 0.7.
        if (lowerMarker > 0.95f) {
            lowerMarker = 0.95f;
            if (lowerMarker - upperMarker < 0.1f) upperMarker = 0.85f;
        }
        if (upperMarker < 0.6f) {
            upperMarker = 0.6f;
            if (lowerMarker - upperMarker < 0.1f) lowerMarker = 0.7f;
        }
        try {
            // One animation at a time: the flag is set here and cleared by a helper thread after
            // the 300 ms duration. The top margin moves from its current value to heightPixels ×
            // lowerMarker, for example 2000 × 0.95 = 1900 pixels.
            if (!flagMarkerAnimation) {
                flagMarkerAnimation = true;
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_marker_down.getLayoutParams();
                final int h = layoutParams.topMargin;
                final int dh = (int) (metrics.heightPixels * lowerMarker) - h;
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        layoutParams.topMargin = h + (int) (dh * interpolatedTime);
                        view_marker_down.setLayoutParams(layoutParams);
                    }
                };
                a.setDuration(300);
                view_marker_down.startAnimation(a);
                Thread thtemp = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        flagMarkerAnimation = false;

                    }
                });
                thtemp.start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while a marker animation runs.
     */
    private boolean flagMarkerAnimation = false;

    /**
     * Runs until isTakeFrontPhoto is set or the fragment leaves its activity, polling every 50 ms.
     * isStartFind keeps at most one detection in flight; the one-element array lets the listeners
     * change it.
     */
    private void faceDetectTask() {
        // Lifts the gate in setEnabledLaunchButton now that the spoken intro is done.
        isStartedSpeak = true;
        // Fast mode without landmarks or classification; only the bounding box is used.
        final FirebaseVisionFaceDetectorOptions options =
                new FirebaseVisionFaceDetectorOptions.Builder()
                        .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
                        .setLandmarkMode(FirebaseVisionFaceDetectorOptions.NO_LANDMARKS)
                        .setClassificationMode(FirebaseVisionFaceDetectorOptions.NO_CLASSIFICATIONS)
                        .build();

        final FirebaseVisionFaceDetector detector = FirebaseVision.getInstance().getVisionFaceDetector(options);
        final boolean[] isStartFind = {false};
        faceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isTakeFrontPhoto && isAdded()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Skips the tick while a detection is in flight; the listeners clear the flag.
                    if (isStartFind[0]) {
                        continue;
                    }
                    // While a dialog or the position overlay is up, detection pauses and the
                    // stability window restarts.
                    if (alert != null || ll_alert != null && ll_alert.getVisibility() == View.VISIBLE) {
                        attemptCount = 0;
                        faceDetectCntError = 0;
                        continue;
                    }
                    try {

                        isStartFind[0] = true;
                        // A quarter-size frame keeps detection cheap; box coordinates are
                        // multiplied by 4 later to return to view pixels.
                        bitmap = mTextureView.getBitmap(mTextureView.getWidth() / 4, mTextureView.getHeight() / 4);
                        if (bitmap != null) {
                            FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
                            detector.detectInImage(image)
                                    .addOnSuccessListener(
                                            new OnSuccessListener<List<FirebaseVisionFace>>() {
                                                @Override
                                                public void onSuccess(final List<FirebaseVisionFace> faces) {
                                                    // Results are applied on the UI thread, which owns
                                                    // the face frame views.
                                                    context.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (faces.size() > 0) {
                                                                faceDetectCntError = 0;
                                                                img_face.setVisibility(View.VISIBLE);
                                                                thisFace = faces.get(0);
                                                                // Example on a 1080×2160 screen: a box at 110, 100
                                                                // of 60×80 becomes 440, 400, 240×320; it spans the
                                                                // centre 540 (500 < 540 < 620), its top sits at
                                                                // 0.185 of the height and both sides are under a
                                                                // quarter, so it passes with x ≈ 0.519.
                                                                float left = (float) thisFace.getBoundingBox().left * 4;
                                                                float top = (float) thisFace.getBoundingBox().top * 4;
                                                                float width = (float) thisFace.getBoundingBox().width() * 4;
                                                                float height = (float) thisFace.getBoundingBox().height() * 4;

                                                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img_face.getLayoutParams();
                                                                // The frame is 30 dp taller than the face and starts
                                                                // 15 dp higher, so it extends 15 dp above and below.
                                                                params.height = (int) (height + metrics.density * 30);
                                                                params.width = (int) width;
                                                                params.setMargins((int) left, (int) top - (int) (metrics.density * 15), 0, 0);
                                                                img_face.setLayoutParams(params);

                                                                final float x = (width / 2 + left) / metrics.widthPixels;
                                                                final float y = top / metrics.heightPixels;
                                                                float faceCenter = metrics.widthPixels / 2f;
                                                                // Rejected when the face's middle half does not
                                                                // straddle the screen centre, its top lies outside 5
                                                                // to 50 % of the height, or either side reaches a
                                                                // quarter of the screen; rejection restarts the
                                                                // window and turns the frame red unless auto-scan
                                                                // has already confirmed.
                                                                if (width / 4f + left >= faceCenter || left + width * 0.75f <= faceCenter || y <= 0.05 || y >= 0.5 || width / metrics.widthPixels >= 0.25 || height / metrics.heightPixels >= 0.25) {
                                                                    attemptCount = 0;
                                                                    faceDetectCntError = 0;
                                                                    if (!flagFaceGreen)
                                                                        img_face.setColorFilter(Color.RED);

                                                                } else {
                                                                    if (!flagFaceGreen) img_face.setColorFilter(null);
                                                                    // Samples count only with autoLaunch on and no
                                                                    // countdown running; otherwise the window is kept
                                                                    // empty.
                                                                    if (autoLaunch && (mTimerTask == null || !mTimerTask.countdownRunning)) {
                                                                        checkAutoScan(x, y);
                                                                    } else {
                                                                        attemptCount = 0;
                                                                        faceDetectCntError = 0;
                                                                    }
                                                                }
                                                            } else {
                                                                // Missing faces are tolerated for five runs; the
                                                                // sixth in a row forgets the face and hides the
                                                                // frame.
                                                                faceDetectCntError++;
                                                                if (faceDetectCntError > 5) {
                                                                    thisFace = null;
                                                                    img_face.setVisibility(View.GONE);
                                                                    attemptCount = 0;
                                                                    faceDetectCntError = 0;
                                                                }
                                                            }
                                                            // Released only after the UI update, so the next
                                                            // detection sees the current state.
                                                            isStartFind[0] = false;
                                                        }
                                                    });
                                                }
                                            })
                                    .addOnFailureListener(
                                            new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    // A failed detection just frees the slot for the
                                                    // next frame.
                                                    isStartFind[0] = false;
                                                }
                                            });
                        } else {
                            // No frame was available: the slot is freed and the window restarted.
                            isStartFind[0] = false;
                            attemptCount = 0;
                            faceDetectCntError = 0;
                        }
                    } catch (OutOfMemoryError e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                        isStartFind[0] = false;
                        attemptCount = 0;
                        faceDetectCntError = 0;
                    }
                }
            }
        });
        faceThread.start();
    }

    /**
     * Builds a one-button dialog in code, replaces any shown alert and makes it non-cancelable;
     * the button dismisses it and hides the overlay, which lets face detection resume. The face
     * frame is hidden while it shows.
     */
    protected void showAlertVertical(Context mContext, String alertTitle, String poslable) {
        LinearLayout lay = new LinearLayout(mContext);
        lay.setBackgroundColor(Color.WHITE);
        LayoutParams laypar = new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
        laypar.gravity = Gravity.CENTER;
        laypar.setMargins(0, 0, 0, 0);
        lay.setLayoutParams(laypar);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding(100, 50, 100, 50);
        lay.setBackground(mContext.getResources().getDrawable(R.drawable.round));
        if (alertTitle != null) {
            TextView titleview = new TextView(mContext);
            titleview.setText(alertTitle);
            titleview.setPadding(10, 10, 10, 10);
            titleview.setGravity(Gravity.CENTER);
            titleview.setTextColor(Color.BLACK);
            titleview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
            LayoutParams titpar = new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
            titpar.setMargins(10, 20, 10, 10);
            titleview.setLayoutParams(titpar);
            lay.addView(titleview);
        }
        View line = new View(mContext);
        line.setLayoutParams(new LinearLayout.LayoutParams(FILL_PARENT, 1));
        line.setBackgroundColor(Color.GRAY);
        lay.addView(line);
        TextView pbtTxt = new TextView(mContext);
        pbtTxt.setText(poslable);
        pbtTxt.setPadding(10, 30, 10, 30);
        pbtTxt.setGravity(Gravity.CENTER);
        pbtTxt.setTextColor(Color.GRAY);
        pbtTxt.setTextColor(UIColor);
        pbtTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        pbtTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    alert.dismiss();
                    alert = null;
                    ll_alert.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        });
        lay.addView(pbtTxt);
        try {
            if (alert != null) {
                alert.dismiss();
                alert = null;
            }
        } catch (Exception e) {
        }
        alert = new Dialog(mContext);
        alert.setContentView(lay);
        try {
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        alert.setCancelable(false);
        try {
            alert.show();
        } catch (Exception e) {
        }
        img_face.setVisibility(View.GONE);
    }

    /**
     * Builds the end-of-sequence dialog with two choices: the first finishes the activity with
     * RESULT_OK, the second with RESULT_FIRST_USER. It replaces any shown alert and cannot be
     * cancelled by back or outside taps.
     */
    protected void showAlertEnd(Context mContext, String alertTitle, String poslable, String neglable) {
        LinearLayout lay = new LinearLayout(mContext);
        lay.setBackgroundColor(Color.WHITE);
        LayoutParams laypar = new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
        laypar.gravity = Gravity.CENTER;
        laypar.setMargins(0, 0, 0, 0);
        lay.setLayoutParams(laypar);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding(100, 50, 100, 50);
        lay.setBackground(mContext.getResources().getDrawable(R.drawable.round));
        if (alertTitle != null) {
            TextView titleview = new TextView(mContext);
            titleview.setText(alertTitle);
            titleview.setPadding(10, 10, 10, 10);
            titleview.setGravity(Gravity.CENTER);
            titleview.setTextColor(Color.BLACK);
            titleview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            LayoutParams titpar = new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
            titpar.setMargins(10, 20, 10, 10);
            titleview.setLayoutParams(titpar);
            lay.addView(titleview);
        }
        View line = new View(mContext);
        line.setLayoutParams(new LinearLayout.LayoutParams(FILL_PARENT, 1));
        line.setBackgroundColor(Color.GRAY);
        lay.addView(line);
        TextView pbtTxt = new TextView(mContext);
        pbtTxt.setText(poslable);
        pbtTxt.setPadding(10, 30, 10, 30);
        pbtTxt.setGravity(Gravity.CENTER);
        pbtTxt.setTextColor(Color.GRAY);
        pbtTxt.setTextColor(UIColor);
        pbtTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
        pbtTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.setResult(Activity.RESULT_OK);
                context.finish();
                alert.dismiss();
                alert = null;
            }
        });
        lay.addView(pbtTxt);

        View line2 = new View(mContext);
        line2.setLayoutParams(new LinearLayout.LayoutParams(FILL_PARENT, 1));
        line2.setBackgroundColor(Color.GRAY);
        lay.addView(line2);
        TextView nbtTxt = new TextView(mContext);
        nbtTxt.setText(neglable);
        nbtTxt.setPadding(10, 30, 10, 30);
        nbtTxt.setLayoutParams(new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT));
        nbtTxt.setGravity(Gravity.CENTER);
        nbtTxt.setTextColor(UIColor);
        nbtTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
        nbtTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.setResult(Activity.RESULT_FIRST_USER);
                context.finish();
                alert.dismiss();
                alert = null;
            }
        });
        lay.addView(nbtTxt);

        try {
            if (alert != null) {
                alert.dismiss();
                alert = null;
            }
        } catch (Exception e) {
        }
        alert = new Dialog(mContext);
        alert.setContentView(lay);
        try {
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        alert.setCancelable(false);
        alert.show();
        img_face.setVisibility(View.GONE);
    }

    /**
     * Shows the position overlay and hides the face frame; called on each non-level reading
     * without a countdown, and the visible overlay pauses face detection and holds back the spoken
     * intro.
     */
    protected void showAlertPosition() {

        if (alert != null) {
            ll_alert.setVisibility(View.GONE);
        }
        img_face.setVisibility(View.GONE);

        ll_alert.setVisibility(View.VISIBLE);
    }

    /**
     * Plays a raw resource once through MediaPlayer on a helper thread, so preparing the file does
     * not block the caller.
     */
    private void playWav(final int id) {
        Thread playerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(id);
                FileDescriptor fd = afd.getFileDescriptor();
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
                    mp.setLooping(false);
                    mp.prepare();
                    mp.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        playerThread.start();
    }

    /**
     * Speaks with QUEUE_FLUSH, dropping anything queued. A non-null event replaces the engine's
     * single progress listener and fires on completion or error, so chains continue even when
     * speech fails; callers post UI work with runOnUiThread.
     */
    private void playSpeak(final String speakstr, final OnCompletionListener event) {
        if (event != null) {
            mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    event.onCompletion();
                }

                @Override
                public void onError(String utteranceId) {
                    event.onCompletion();
                }
            });
        }
        mTTS.speak(speakstr, TextToSpeech.QUEUE_FLUSH, null, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");

    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Host callbacks: onComplete after endPhotoSequence writes the record, onCancel from the back
     * button, onError from ErrorDialog's OK.
     */
    public interface NECameraEvents {
        void onProgress(int curProgress);

        void onComplete();

        void onCancel();

        void onError(String error);
    }

    /**
     * Continuation passed to playSpeak; runs when the utterance ends or fails.
     */
    public interface OnCompletionListener{
        void onCompletion();
    }
}

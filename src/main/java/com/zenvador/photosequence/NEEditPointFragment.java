/*
 * Lets the user place body landmarks on a front photo and then reshape the silhouette curve that
 * runs through them, in two steps picked by the header tabs "1" and "2". In step 1, each landmark
 * becomes a draggable ImageView inside points_container1, which sits over image1, and white lines
 * between landmarks are painted on a copy of the base bitmap. Step 2 passes the photos and
 * landmarks to the static CPPSnakeHelper on a worker thread. It then lets touches on the
 * imd_lines2 overlay pull or push the curve through a repeating Timer. Configuration comes from
 * static fields filled by newInstance, and the shared PhotoSequence is read from and saved to
 * photoSequenceData.json. Many steps sleep briefly on a background thread and then post to the UI
 * thread, and the final Next writes an HCDB file and zips it.
 */
package com.zenvador.photosequence;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.gson.Gson;
import com.zenvador.camera.camera2.PhotoSequence;
import com.zenvador.camera.camera2.point;
import com.zenvador.zenvador.VideoActivity;
import com.zenvador.zenvador.utils.ProgressHUD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Configuration, photoSequence, snake and isAttractMode are static, so every instance shares them,
 * and newInstance has to fill them before onViewCreated runs.
 */
public class NEEditPointFragment extends Fragment {
    static {
        // OpenCV's native library, loaded once before the first Mat or imread.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /**
     * Static model shared with other classes: loaded in onViewCreated, changed by landmark drags
     * on the UI thread and by the snake worker and timer threads, and written by the static
     * saveFile.
     */
    public static PhotoSequence photoSequence;
    /**
     * Each timer tick sets this from the snake. paintPoints2 draws it once as fading dots and
     * segments, then sets it back to null, so it only shows until the next repaint.
     */
    public static Pair<PointF[], double[]> moovingSilhouettePoints;


    /**
     * Output directory. When folderDev is non-null, every read and write goes to folderDev
     * instead, and saveFile copies the JSON and two images back into folder.
     */
    private static String folder;
    private static String folderDev;

    private static Bitmap.CompressFormat compressFormat;
    private static int UIColor;
    private ProgressHUD pg;
    private TextView textViewAction;
    private ImageView image1;
    private ImageView image2;
    private ImageView imd_lines2;
    PhotoViewAttacher photoViewAttacher1;
    PhotoViewAttacher photoViewAttacher2;
    private LinearLayout header_container;
    private RelativeLayout points_container1;
    protected Activity mActivity;
    private DisplayMetrics metrics;

    /**
     * Upper zoom bound given to both attachers.
     */
    private static final float MAX_ZOOM = 10.2F;
    /**
     * Ratio of the displayed width to the bitmap width for image1. A landmark view's margin is
     * coordinate * scale1 - dxy; initImage1 first uses it as a zoom factor for setScale.
     */
    private float scale1 = 1.0f;
    /**
     * Displayed-to-bitmap width ratio for image2. Touch coordinates are divided by it to reach
     * bitmap pixels, and stroke sizes use its square root.
     */
    private float scale2 = 1.0f;

    private ImageView imgHelp;
    /**
     * Set to a tenth of the screen width in onViewCreated; every landmark view is a 2*dxy square
     * centred on its point.
     */
    private static int dxy; /// радиус у точечки.
    /**
     * Negative of dxy; shiftImage1 takes its absolute value as the length of the pan made while a
     * landmark is held.
     */
    private int defDxy;
    private static String defaultName;

    /**
     * Created lazily by the initPoints2 worker and kept across instances; setEditMode calls
     * changeRepelDirection on it.
     */
    private static CPPSnakeHelper snake;
    static boolean isAttractMode = true;
    /**
     * Set by any drag of a step 1 landmark. colorizeHeader(1) checks it to rebuild the image2
     * attacher and rerun the snake setup, then clears it.
     */
    boolean flagEditPoints1 = false;//таким образом - если делали переход между фото то вторую уже не генерируем зановро, а если не тронули 1-ю то пересчитываеь 2-ю ;)
    private static int gender;
    private static float weight;
    private static float height;
    private static int userId;
    private static boolean useImperialUnits;

    /**
     * Touch radius around curve points in bitmap pixels at scale 1; radius2 holds its square for
     * distance tests without a square root.
     */
    private float radius;
    private float radius2;
    private int color_2;
    private int colorSelectPoint;
    private int transparent;
    private int transparent1;


    private final static int NEW_BODY_REQUEST_CODE = 100;

    private RelativeLayout edit1, edit2;
    private ImageView img_mode_pull;
    private ImageView img_mode_zoom;
    private ImageView img_mode_repeal;
    /**
     * 0 and 1 route touches to the curve overlay with attract or repel direction; 2 lets image2
     * pan and zoom. The screen starts in 2.
     */
    private int editMode = 2;
    /**
     * View id of the landmark being dragged, or 0 when none; while it is set, other landmark views
     * swallow touches.
     */
    private int editPointId;
    /**
     * Last displayed rectangle reported by photoViewAttacher1. It stays null until the first
     * matrix change, which is routed to initImage1 rather than changeImage1.
     */
    private RectF rectF1;
    private RectF rectF2;
    private int bmpW1;
    private int bmpW2;
    /**
     * Photo decoded by colorizeHeader for the current step; both paint methods draw on fresh
     * ARGB_8888 copies of it and never on it directly.
     */
    private Bitmap bitmapBase;
    /**
     * Flags for the scale-settle waiters in observeScale1/2: true while a waiter thread spins,
     * cleared by changeImage1/2 once the scale stops moving.
     */
    boolean isStartedObserveScale2 = false;
    boolean isStartedObserveScale1 = false;
    /**
     * Repeating timer that drives volcanoCorrect while a finger stays down near the curve; null
     * when idle.
     */
    private Timer timer;
    /**
     * Latest touch in image2 bitmap coordinates, written on the UI thread and read by the timer
     * thread on every tick.
     */
    private float xT, yT;
    private Bitmap bitmap1Mutable;
    private Bitmap bitmap2Mutable;
    /**
     * Screen-pixel offset from shiftImage1 for the held landmark; negated on release so the same
     * routine pans the image back.
     */
    private int dx;
    private int dy;
    /**
     * Touch-down position inside the held landmark view, the origin for move deltas.
     */
    private int x;
    private int y;
    /**
     * True while a shiftImage1 pan animation runs; landmark touches are ignored until it is
     * cleared.
     */
    private boolean flagShift1;
    /**
     * Only indices 6 and 7 are read here, as the help video key for step 1 and step 2.
     */
    private static List<String> yKeys;
    private View tv_help;

    private View textViewNext;

    /**
     * Stores every argument in static fields rather than in fragment arguments, so the most recent
     * call configures every instance, including ones created later.
     */
    public static NEEditPointFragment newInstance(String folder,
                                                  String folderDev,
                                                  Bitmap.CompressFormat compressFormat,
                                                  int UIColor,
                                                  int gender,
                                                  String name,
                                                  float weight,
                                                  float height,
                                                  boolean useImperialUnits,
                                                  int userId,
                                                  List<String> yKeys) {
        NEEditPointFragment.folder = folder;
        NEEditPointFragment.folderDev = folderDev;
        NEEditPointFragment.compressFormat = compressFormat;
        NEEditPointFragment.UIColor = UIColor;
        NEEditPointFragment.gender = gender;
        NEEditPointFragment.defaultName = name;
        NEEditPointFragment.weight = weight;
        NEEditPointFragment.height = height;
        NEEditPointFragment.userId = userId;
        NEEditPointFragment.useImperialUnits = useImperialUnits;
        NEEditPointFragment.yKeys = yKeys;

        return new NEEditPointFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other Context leaves mActivity null; onViewCreated then falls back to getActivity().
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_point1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The HUD shown here is dismissed by initPoints1 once the landmark views are laid out.
        startProgress("");
        // An empty result means the JSON is missing or unreadable, so a new PhotoSequence starts
        // with the weight and height from newInstance; otherwise the saved state, landmarks and
        // curve included, is restored.
        String data = readFromFile();
        if (!(data.length() > 0)) {
            photoSequence = new PhotoSequence();
            photoSequence.weight = weight;
            photoSequence.stature = height;
        } else {
            photoSequence = new Gson().fromJson(data, PhotoSequence.class);
        }
        metrics = new DisplayMetrics();
        if (mActivity == null) {
            mActivity = getActivity();
        }

        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // On a 1080 px wide screen dxy is 108, so each landmark view is 216 px square and defDxy
        // is -108.
        dxy = metrics.widthPixels / 10;
        defDxy = - (metrics.widthPixels / 10);

        // radius2 is 22500, compared against squared distances in the image2 touch test.
        radius = 150f;
        radius2 = radius * radius;

        this.header_container = (LinearLayout) view.findViewById(R.id.header_container);
        this.header_container.removeAllViews();

        points_container1 = (RelativeLayout) view.findViewById(R.id.points_container1);
        this.image1 = (ImageView) view.findViewById(R.id.img_image1);
        this.imd_lines2 = (ImageView) view.findViewById(R.id.imd_lines2);
        image2 = (ImageView) view.findViewById(R.id.img_image2);
        textViewAction = view.findViewById(R.id.textViewAction);
        edit1 = view.findViewById(R.id.edit1);
        edit2 = view.findViewById(R.id.edit2);
        tv_help = view.findViewById(R.id.tv_help);
        // Opens the help video for the visible step: yKeys index 6 for step 1, index 7 when edit2
        // shows. A null list makes the tap do nothing.
        tv_help.setOnClickListener(v -> {
            if(yKeys == null) return;
            String yKey = yKeys.get(6);
            if(edit2.getVisibility() == View.VISIBLE){
                yKey = yKeys.get(7);
            }
            Intent intent = new Intent(mActivity, VideoActivity.class);
            intent.putExtra("Y_KEY", yKey);
            startActivity(intent);
        });
        // Runs before any step is shown; the snake worker later passes
        // FileUtils.getCameraConstPath to snake.init.
        FileUtils.initCameraConst(mActivity);

        ArrayList<String> btnNames = new ArrayList<>();
        btnNames.add("1");
        btnNames.add("2");
        int i = 0;
        for (String name : btnNames) {

            TextView textView = new TextView(mActivity);
            // Tabs are 37 dp squares with 10 dp side margins; finalI fixes the step index each
            // listener hands to colorizeHeader.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (37 * metrics.density), (int) (37 * metrics.density));
            params.leftMargin = (int) (10 * metrics.density);
            params.rightMargin = (int) (10 * metrics.density);
            textView.setLayoutParams(params);
            textView.setText(name);
            textView.setGravity(Gravity.CENTER);
            textView.setTextAppearance(mActivity, android.R.style.TextAppearance_Large);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            textView.setTextColor(UIColor);
            final int finalI = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /// сохраняеи точки и путь
                    saveFile();
                    // Saves first, so the current landmarks and curve are on disk before the step
                    // switches.
                    colorizeHeader(finalI);
                }
            });
            i++;
            this.header_container.addView(textView);
        }

        // Back saves the model and closes the hosting activity.
        ImageView img_back = view.findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFile();
                mActivity.finish();
            }
        });
        img_back.setColorFilter(UIColor);

        color_2 = getResources().getColor(R.color.colorButtonBG);
        colorSelectPoint = Color.parseColor("#ffa500");
        // transparent keeps the highlight colour at half its alpha (alpha * 0.5, rounded) and
        // fills the cone in paintCone; transparent1 fills the volcanic band in paintPoints2.
        transparent = Color.argb(Math.round(Color.alpha(colorSelectPoint) * 0.5f), Color.red(colorSelectPoint), Color.green(colorSelectPoint), Color.blue(colorSelectPoint));
        transparent1 = Color.parseColor("#33ffa500");

        img_mode_pull = view.findViewById(R.id.img_mode_pull);
        img_mode_pull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(0);
            }
        });
        img_mode_repeal = view.findViewById(R.id.img_mode_repeal);
        img_mode_repeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(1);
            }
        });
        img_mode_zoom = view.findViewById(R.id.img_mode_zoom);
        img_mode_zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(2);
            }
        });


        // The first matrix change of this attacher reaches initImage1, which lays out the landmark
        // views.
        initPhotoViewAttacher1();

        textViewNext = view.findViewById(R.id.textViewMenu);
        // In step 1 Next disables itself and switches to step 2; paintPoints2 or the step 2 post
        // re-enables it. In step 2 it opens NewBodyActivity, passing stature and weight only when
        // they are positive. Both paths save.
        textViewNext.setOnClickListener(v -> {
            if (edit1.getVisibility() == View.VISIBLE) {
                textViewNext.setEnabled(false);
                colorizeHeader(1);
            } else {
                Intent intent = new Intent(mActivity, NewBodyActivity.class);
                intent.putExtra(NewBodyActivity.GENDER, gender);
                intent.putExtra(NewBodyActivity.DEFAULT_NAME, defaultName);
                if (photoSequence.stature > 0) {
                    intent.putExtra(NewBodyActivity.HEIGHT, photoSequence.stature);
                }
                if (photoSequence.weight > 0) {
                    intent.putExtra(NewBodyActivity.WEIGHT, photoSequence.weight);
                }
                intent.putExtra(NewBodyActivity.USE_IMPERIAL_UNITS, useImperialUnits);
                startActivityForResult(intent, NEW_BODY_REQUEST_CODE);
            }
            saveFile();
        });
        // setEditMode(2) is safe before the snake exists: starting from attract mode, mode 2 never
        // reaches changeRepelDirection, and bitmap2Mutable is still null, so nothing is painted.
        colorizeHeader(0);
        setEditMode(2);
    }

    private void setEditMode(int editMode) {
        // changeRepelDirection is called only when the mode actually switches between 0 and 1.
        // isAttractMode mirrors that state and is static like the snake, so both must change
        // together, in every fragment instance, and the snake must already exist.
        if (editMode == 0 && !isAttractMode || editMode == 1 && isAttractMode) {
            isAttractMode = !isAttractMode;
            snake.changeRepelDirection();
        }
        this.editMode = editMode;

        // All three mode buttons are reset to white first, so only the chosen one ends up green.
        img_mode_pull.setBackground(mActivity.getDrawable(R.drawable.shape_menu_body_white));
        img_mode_pull.setColorFilter(UIColor);
        img_mode_repeal.setBackground(mActivity.getDrawable(R.drawable.shape_menu_body_white));
        img_mode_repeal.setColorFilter(UIColor);
        img_mode_zoom.setBackground(mActivity.getDrawable(R.drawable.shape_menu_body_white));
        img_mode_zoom.setColorFilter(UIColor);

        // Modes 0 and 1 disable image2 so its attacher stops panning, and enable the overlay that
        // feeds the snake; mode 2 swaps them.
        if (editMode == 0) {
            img_mode_pull.setBackground(mActivity.getDrawable(R.drawable.shape_menu_green));
            img_mode_pull.setColorFilter(Color.WHITE);
            image2.setEnabled(false);
            imd_lines2.setEnabled(true);
        } else if (editMode == 1) {
            img_mode_repeal.setBackground(mActivity.getDrawable(R.drawable.shape_menu_green));
            img_mode_repeal.setColorFilter(Color.WHITE);
            image2.setEnabled(false);
            imd_lines2.setEnabled(true);
        } else {
            img_mode_zoom.setBackground(mActivity.getDrawable(R.drawable.shape_menu_green));
            img_mode_zoom.setColorFilter(Color.WHITE);
            image2.setEnabled(true);
            imd_lines2.setEnabled(false);
        }
        // Repaints so the volcanic band, drawn only when editMode is not 2, appears or disappears
        // at once.
        if (bitmap2Mutable != null) {
            paintPoints2(true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The first matrix change is told apart by rectF1 still being null, which sends it to
     * initImage1 instead of changeImage1.
     */
    private void initPhotoViewAttacher1() {
        photoViewAttacher1 = new PhotoViewAttacher(image1);
        photoViewAttacher1.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                if (rectF1 == null) {
                    rectF1 = rect;
                    initImage1(rect);
                } else {
                    rectF1 = rect;
                    changeImage1(rect);
                }
            }
        });
        photoViewAttacher1.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap resets to the minimum scale, which initImage1 sets to the fitted
                // scale.
                photoViewAttacher1.setScale(photoViewAttacher1.getMinimumScale(), true);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });
        photoViewAttacher1.update();
    }

    /**
     * Frames the landmarks on image2. The zoom is the smaller of view/box ratios, and (fx, fy) is
     * the drag, in screen pixels, that moves the bitmap centre onto the box centre.
     */
    private void initPhotoViewAttacher2(final Bitmap bitmap) {
        photoViewAttacher2 = new PhotoViewAttacher(image2);
        // Seeds for the min/max scan that builds the landmark bounding box.
        int leftCenter = 10000;
        int topCenter = 10000;
        int bottomCenter = 0;
        int rightCenter = 0;
        for (int i = 0; i < photoSequence.frontPoints.size(); i++) {
            point p = photoSequence.frontPoints.get(i);
            leftCenter = (int) Math.min(leftCenter, p.coordinates_x);
            topCenter = (int) Math.min(topCenter, p.coordinates_y);

            rightCenter = (int) Math.max(rightCenter, p.coordinates_x);
            bottomCenter = (int) Math.max(bottomCenter, p.coordinates_y);
        }
        int imageWidth = image2.getMeasuredWidth();
        int imageHeight = image2.getMeasuredHeight();

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Example: landmarks spanning x 200..600 and y 100..1700 in a 1000x1600 view give scaleToX
        // 2.5 and scaleToY 1.0, so scale 1.0 and centre (400, 900).
        int centerX = leftCenter + (rightCenter - leftCenter) / 2;
        int centerY = topCenter + (bottomCenter - topCenter) / 2;

        float scaleToX = (float) imageWidth / (rightCenter - leftCenter);
        float scaleToY = (float) imageHeight / (bottomCenter - topCenter);
        float scale = scale2 = Math.min(scaleToX, scaleToY);

        // Continuing the example with a 1080x1920 bitmap: fx = (540 - 400) * 1 = 140 and fy = (960
        // - 900) * 1 = 60.
        float fx = ((float) bitmapWidth/ 2 - centerX) * scale;
        float fy = ((float) bitmapHeight/ 2 - centerY) * scale;

        photoViewAttacher2.setScale(scale, true);
        // Both attachers share image1's fitted minimum, which the double tap handlers below also
        // use.
        photoViewAttacher2.setMinimumScale(photoViewAttacher1.getMinimumScale());
        photoViewAttacher2.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                rectF2 = rect;
                changeImage2(rect);
            }
        });
        photoViewAttacher2.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                photoViewAttacher2.setScale(photoViewAttacher1.getMinimumScale(), true);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }
        });
        photoViewAttacher2.update();
        photoViewAttacher2.setMaximumScale(MAX_ZOOM);
        initPoints2();
        // After 100 ms the drag is posted to the UI thread, so the initial setScale is applied
        // before the pan.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoViewAttacher2.onDrag(fx, fy);
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Waits for zooming to settle. One thread spins every 50 ms while the flag is true;
     * changeImage2 clears it when a matrix change moves the scale by 0.01 or less, and the thread
     * then repaints the curve once.
     */
    private void observeScale2() {
        if(isStartedObserveScale2) return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isStartedObserveScale2) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paintPoints2(true);
                    }
                });
            }
        });
        thread.start();
        isStartedObserveScale2 = true;
    }

    /**
     * Same waiter as observeScale2 for image1, cleared by changeImage1 and ending with a repaint
     * of the landmark lines.
     */
    private void observeScale1() {
        if (isStartedObserveScale1) return;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isStartedObserveScale1) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paintLines1(null, 0);
                    }
                });
            }
        });
        thread.start();
        isStartedObserveScale1 = true;
    }

    /**
     * Switches steps: 0 shows edit1, 1 shows edit2. Tab 1 is always green, and tab 2 is green only
     * in step 1, where navigation replaces tvHelp.
     */
    private void colorizeHeader(final int id) {
        TextView tv1 = (TextView) this.header_container.getChildAt(0);
        tv1.setBackground(mActivity.getDrawable(R.drawable.shape_menu_green));
        tv1.setTextColor(Color.WHITE);

        TextView tv2 = (TextView) this.header_container.getChildAt(1);

        if (id == 1) {
            tv2.setBackground(mActivity.getDrawable(R.drawable.shape_menu_green));
            tv2.setTextColor(Color.WHITE);
            mActivity.findViewById(R.id.tvHelp).setVisibility(View.GONE);
            mActivity.findViewById(R.id.container_navigation).setVisibility(View.VISIBLE);
        } else {
            tv2.setBackground(mActivity.getDrawable(R.drawable.shape_menu_body_white));
            tv2.setTextColor(color_2);
            mActivity.findViewById(R.id.tvHelp).setVisibility(View.VISIBLE);
            mActivity.findViewById(R.id.container_navigation).setVisibility(View.GONE);
        }

        String ext = "png";
        if (compressFormat == Bitmap.CompressFormat.JPEG) {
            ext = "jpg";
        }
        File file = new File(folder);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (folderDev != null) {
            file = new File(folderDev);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        File userImage;
        // The tabs only pass 0 and 1, so both steps load userPic_0; userPic_1 would need an id of
        // 2 or more.
        if (id < 2) {
            userImage = new File(file.getAbsolutePath() + "/userPic_0." + ext);
        } else {
            userImage = new File(file.getAbsolutePath() + "/userPic_1." + ext);
        }
        // The previous photo is recycled before decoding, keeping at most one base bitmap alive.
        if (bitmapBase != null) {
            try {
                bitmapBase.recycle();
                System.gc();
            } catch (Exception e) {
            }
            bitmapBase = null;
        }

        // Tries a full decode. On OutOfMemoryError it retries at inSampleSize 6, each side divided
        // by 6 and so about 1/36 of the pixels.
        if (userImage.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[32 * 1024];
            try {
                bitmapBase = BitmapFactory.decodeFile(userImage.getAbsolutePath(), options);
            } catch (OutOfMemoryError error) {
                System.gc();
                try {
                    options.inSampleSize = 6;
                    bitmapBase = BitmapFactory.decodeFile(userImage.getAbsolutePath(), options);
                } catch (OutOfMemoryError er) {
                    try {
                        // With inJustDecodeBounds the decoder only fills the options and returns
                        // null, so this last fallback leaves bitmapBase null and the method
                        // returns below.
                        options.inJustDecodeBounds = true;
                        bitmapBase = BitmapFactory.decodeFile(userImage.getAbsolutePath(), options);
                    } catch (OutOfMemoryError err) {
                    }
                }
            }
            if (bitmapBase == null) return;
            // Step 1 shows the photo directly and records bmpW1, the width that changeImage1
            // divides by to get scale1.
            if (id == 0) {
                this.image1.setImageBitmap(bitmapBase);
                edit1.setVisibility(View.VISIBLE);
                edit2.setVisibility(View.GONE);
                bmpW1 = bitmapBase.getWidth();
            } else if (id == 1) {
                edit1.setVisibility(View.GONE);
                edit2.setVisibility(View.VISIBLE);
                bmpW2 = bitmapBase.getWidth();
                if (photoViewAttacher2 == null) {
                    image2.setImageBitmap(bitmapBase);
                }
                if (this.editMode != 2) {
                    setEditMode(2);
                }
            }
        }
        // After 10 ms on the UI thread: step 2 builds the image2 attacher the first time or after
        // landmark edits and reruns the snake, and otherwise only re-enables Next; step 1 repaints
        // the lines.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (id == 1) {
                            if (photoViewAttacher2 == null || flagEditPoints1) {
                                initPhotoViewAttacher2(bitmapBase);
                                flagEditPoints1 = false;
                            } else textViewNext.setEnabled(true);
                        } else {
                            paintLines1(null, 0);
                            textViewNext.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Lines the overlay imd_lines2 up with image2's displayed rectangle, installs the curve touch
     * handling, and starts the snake setup on a worker thread.
     */
    private void initPoints2() {
        int imageWidth = image2.getMeasuredWidth();
        int imageHeight = image2.getMeasuredHeight();
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imd_lines2.getLayoutParams();
        params2.leftMargin = (int) rectF2.left;
        params2.topMargin = (int) rectF2.top;
        params2.rightMargin = (int) (imageWidth - rectF2.right);
        params2.bottomMargin = (int) (imageHeight - rectF2.bottom);
        imd_lines2.setLayoutParams(params2);
        // Overlay touches map into bitmap space and decide whether the curve editing timer runs.
        imd_lines2.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector
                    = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (editMode == 2) {
                        photoViewAttacher2.setScale(photoViewAttacher1.getMinimumScale(), true);
                    }
                    return super.onDoubleTap(e);
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean tap = gestureDetector.onTouchEvent(event);
                // Until the worker has produced a curve, touches fall through.
                if (photoSequence.curveFrontPoints == null) return false;

                // The overlay's top-left is aligned with the bitmap's displayed corner, so
                // dividing by scale2 gives bitmap pixels: a touch at (300, 200) with scale2 2 is
                // (150, 100).
                yT = event.getY() / scale2;
                xT = event.getX() / scale2;

                float scale = scale2;
                // A second finger stops any running edit, repaints, and releases the gesture.
                if (event.getPointerCount() > 1) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        paintPoints2(true);
                    }
                    return false;
                }

                boolean isClose = false;
                for (int i = 0; i < photoSequence.curveFrontPoints.length; i++) {
                    PointF p = photoSequence.curveFrontPoints[i];
                    float x = p.x;
                    float y = p.y;
                    // Near means squared distance below radius2 / scale2. With scale2 4 that is
                    // 5625, so a curve point within 75 px counts.
                    boolean isActual = (((x - xT) * (x - xT) + (y - yT) * (y - yT)) < (radius2 / scale));
                    if (isActual) {
                        isClose = true;
                        break;
                    }
                }

                // Down near the curve starts the timer and moves keep it running, so it follows xT
                // and yT. Up or cancel, or drifting off the curve, stops it and repaints.
                if (isClose) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startEditPointTimer();
                    } else if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                            paintPoints2(true);
                        }
                    }
                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        paintPoints2(true);
                    }
                }
                // Only touches near the curve are consumed; the rest pass on.
                return isClose;
            }
        });

        // Worker that sets up the snake and decides whether the saved curve can be reused, updated
        // along the flagged paths, or built from nothing.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startProgress("");
                    }
                });

                try {
                    int arrayLength = 10;
                    boolean[] paths = new boolean[0];
                    CPPSnakeHelper.CPOIPositionChanged[] cpoiPositionChangeds = new CPPSnakeHelper.CPOIPositionChanged[0];

                    boolean calculateFromScratch = false;

                    // Becomes true as soon as one landmark lies 0.7 px or more from every saved
                    // curve point, meaning it was moved in step 1 since the curve was saved.
                    if (photoSequence.curveFrontPoints != null && photoSequence.savedSilhouetteMatchedPOI != null) {
                        for (int i = 0; i < photoSequence.frontPoints.size(); i++) {
                            point nonCalculatedPoint = photoSequence.frontPoints.get(i);
                            boolean pointFound = false;
                            for (PointF savedPoint : photoSequence.curveFrontPoints){
                                float dX = savedPoint.x - nonCalculatedPoint.coordinates_x;
                                float dY = savedPoint.y - nonCalculatedPoint.coordinates_y;

                                float distance = new PointF(dX, dY).length();

                                if (distance < 0.7f) {
                                    pointFound = true;
                                    break;
                                }
                            }

                            if (!pointFound) {
                                calculateFromScratch = true;
                                break;
                            }
                        }
                    } else {
                        calculateFromScratch = false;
                    }

                    int limit = 0;

                    // Builds ten path flags and ten before/after records, indexed by POI id.
                    if (calculateFromScratch) {
                        limit = arrayLength;

                        paths = new boolean[limit];
                        cpoiPositionChangeds = new CPPSnakeHelper.CPOIPositionChanged[limit];
                        for (int i = 0; i < limit; i++) {
                            paths[i] = false;
                            cpoiPositionChangeds[i] = new CPPSnakeHelper.CPOIPositionChanged(new Point(0, 0), new Point(0, 0));
                        }

                        // Pairs each saved landmark with its current one by id, trying the same
                        // list position first. If no current landmark has that id, the loop stops
                        // and the curve is reused as it is.
                        for (int i = 0; i < photoSequence.savedSilhouetteMatchedPOI.size(); i++) {
                            point p = photoSequence.savedSilhouetteMatchedPOI.get(i);
                            point after = photoSequence.frontPoints.get(i);
                            if (after.id != p.id) {
                                for (point frontPoint : photoSequence.frontPoints) {
                                    if (frontPoint.id == p.id) {
                                        after = frontPoint;
                                        break;
                                    }
                                }
                                if (after.id != p.id) {
                                    calculateFromScratch = false;
                                    break;
                                }
                            }

                            // Moves under 0.7 px count as none: the stored distance becomes 0 and
                            // no path is flagged.
                            PointF np = new PointF(after.coordinates_x - p.coordinates_x, after.coordinates_y - p.coordinates_y);
                            String pDescription = Integer.toString(p.id);
                            double distance = np.length();
                            Log.w("TAG", "id: " + pDescription + " dist:" + Double.toString(distance));
                            // Each POI id flags the two paths on either side of it. For example,
                            // id 2 moved by 5 px stores distance 5 and sets paths[1] and paths[0].
                            switch (p.id) {
                                case 0:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[0] |= (distance > 0.7);
                                    paths[9] |= (distance > 0.7);
                                    break;
                                case 1:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[9] |= (distance > 0.7);
                                    paths[8] |= (distance > 0.7);
                                    break;
                                case 2:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[1] |= (distance > 0.7);
                                    paths[0] |= (distance > 0.7);
                                    break;
                                case 3:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[7] |= (distance > 0.7);
                                    paths[6] |= (distance > 0.7);
                                    break;
                                case 4:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[3] |= (distance > 0.7);
                                    paths[2] |= (distance > 0.7);
                                    break;
                                case 5:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[8] |= (distance > 0.7);
                                    paths[7] |= (distance > 0.7);
                                    break;
                                case 6:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[2] |= (distance > 0.7);
                                    paths[1] |= (distance > 0.7);
                                    break;
                                case 7:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[6] |= (distance > 0.7);
                                    paths[5] |= (distance > 0.7);
                                    break;
                                case 8:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[4] |= (distance > 0.7);
                                    paths[3] |= (distance > 0.7);
                                    break;
                                case 9:
                                    cpoiPositionChangeds[p.id].distance = (distance < 0.7) ? 0 : distance;
                                    cpoiPositionChangeds[p.id].after = new Point(after.coordinates_x, after.coordinates_y);
                                    cpoiPositionChangeds[p.id].before = new Point(p.coordinates_x, p.coordinates_y);
                                    paths[5] |= (distance > 0.7);
                                    paths[4] |= (distance > 0.7);
                                    break;
                            }
                        }
                    }
                    // Created once and reused for later runs and later fragment instances; each
                    // run resets its image type, images and POI positions.
                    if (snake == null) {
                        snake = new CPPSnakeHelper();
                    }
                    snake.setCurrentImageType(CPPSnakeHelper.ImageTypeFront);
                    String ext = "png";
                    if (compressFormat == Bitmap.CompressFormat.JPEG) {
                        ext = "jpg";
                    }
                    File file = new File(folder);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    if (folderDev != null) {
                        file = new File(folderDev);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    }
                    String fileNameUser0 = file.getAbsolutePath() + "/userPic_0." + ext;
                    String fileNameUser1 = file.getAbsolutePath() + "/userPic_1." + ext;
                    String fileNameBackground = file.getAbsolutePath() + "/background." + ext;


                    // The three photos are read from disk again as OpenCV matrices for the snake.
                    Mat image0 = Imgcodecs.imread(fileNameUser0);
                    Mat image1 = Imgcodecs.imread(fileNameUser1);
                    Mat image2 = Imgcodecs.imread(fileNameBackground);

                    snake.setImages(image0, image1, image2);
                    // Every current landmark position is passed in by POI id before any path work.
                    for (int i = 0; i < photoSequence.frontPoints.size(); i++) {
                        point p = photoSequence.frontPoints.get(i);
                        snake.setPOIPosition(p.id, new Point(p.coordinates_x, p.coordinates_y));
                    }
                    // With no saved curve, the snake initialises from the images. paths and
                    // cpoiPositionChangeds are still zero-length here, since calculateFromScratch
                    // stays false when no curve exists.
                    if (photoSequence.curveFrontPoints == null) {
                        snake.init(FileUtils.getCameraConstPath(mActivity), false);

                        // An early curve is painted before computeAllPath, so the user sees an
                        // outline during the longer step.
                        photoSequence.curveFrontPoints = snake.getCurrentSilhouette();

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                paintPoints2(false);
                            }
                        });

                        snake.computeAllPath(paths, cpoiPositionChangeds);

                        snake.prepareEdition();
                        photoSequence.curveFrontPoints = snake.getCurrentSilhouette();
                        // Each branch ends by storing p.duplicate() for every landmark, the
                        // baseline the next run compares against with the 0.7 px test.
                        photoSequence.savedSilhouetteMatchedPOI = new ArrayList<>();
                        for (point p : photoSequence.frontPoints){
                            photoSequence.savedSilhouetteMatchedPOI.add(p.duplicate());
                        }
                    } else if (calculateFromScratch) {
                        snake.setCurrentSilhouette(photoSequence.curveFrontPoints);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                paintPoints2(false);
                            }
                        });
                        snake.setCurrentSilhouette(photoSequence.curveFrontPoints);
                        snake.init(FileUtils.getCameraConstPath(mActivity), calculateFromScratch);

                        snake.computeAllPath(paths, cpoiPositionChangeds);

                        snake.prepareEdition();
                        photoSequence.curveFrontPoints = snake.getCurrentSilhouette();
                        photoSequence.savedSilhouetteMatchedPOI = new ArrayList<>();
                        for (point p : photoSequence.frontPoints){
                            photoSequence.savedSilhouetteMatchedPOI.add(p.duplicate());
                        }
                    } else {
                        snake.setCurrentSilhouette(photoSequence.curveFrontPoints);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                paintPoints2(false);
                            }
                        });
                        snake.prepareEdition();
                        photoSequence.curveFrontPoints = snake.getCurrentSilhouette();
                        photoSequence.savedSilhouetteMatchedPOI = new ArrayList<>();
                        for (point p : photoSequence.frontPoints){
                            photoSequence.savedSilhouetteMatchedPOI.add(p.duplicate());
                        }
                    }

                    // The HUD and the final repaint go to the UI thread; an exception above skips
                    // this and is only printed.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgress();
                            paintPoints2(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Only one timer exists at a time. Every 100 ms on the Timer thread it applies volcanoCorrect
     * at the latest touch, stores the new curve and moving silhouette, and posts a repaint.
     */
    private void startEditPointTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        this.timer = new Timer();
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Point tp = new Point(xT, yT);
                // The second argument is 0.6 * sqrt(scale2); at scale2 4 it is 1.2.
                snake.volcanoCorrect(tp, 0.6 * Math.sqrt(scale2));
                photoSequence.curveFrontPoints = snake.getCurrentSilhouette();
                moovingSilhouettePoints = snake.getMoovingSilhouette();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paintPoints2(true);
                    }
                });
            }
        }, 0, 100);
    }

    /**
     * Redraws the curve on a fresh copy of bitmapBase, and with showVolcanic outside zoom mode
     * also a band of circles along the editable stretch.
     */
    private void paintPoints2(boolean showVolcanic) {
        if (bitmap2Mutable != null) {
            try {
                bitmap2Mutable.recycle();
                bitmap2Mutable = null;
                System.gc();
            } catch (Exception e) {
            }
        }
        // Copying from bitmapBase each time discards the previous drawing, so nothing builds up
        // between repaints.
        bitmap2Mutable = bitmapBase.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(bitmap2Mutable);

        if (photoSequence.curveFrontPoints != null && photoSequence.frontPoints != null) {
            // Neck landmarks are looked up by key. If one is missing its point stays (0, 0), and
            // the nearest curve point to the origin is used instead.
            PointF lneckPoint = new PointF();
            PointF rneckPoint = new PointF();
            for (int i = 0; i < photoSequence.frontPoints.size(); i++) {
                point p = photoSequence.frontPoints.get(i);
                if (p.key.equals("FRONT_LUNECK")) {
                    lneckPoint = new PointF(p.coordinates_x, p.coordinates_y);
                }
                if (p.key.equals("FRONT_RUNECK")) {
                    rneckPoint = new PointF(p.coordinates_x, p.coordinates_y);
                }
            }


            // Finds the curve indices closest to the left and right neck landmarks; the stretch
            // between them is the editable one.
            double lpoint = Double.MAX_VALUE;
            double rpoint = Double.MAX_VALUE;
            int leftPointIndex = 0;
            int rightPointIndex = 0;
            for (int i = 0; i < photoSequence.curveFrontPoints.length; i++) {
                PointF p = photoSequence.curveFrontPoints[i];

                double possibleLpoint = Math.hypot(p.x - lneckPoint.x, p.y - lneckPoint.y);
                double possibleRpoint = Math.hypot(p.x - rneckPoint.x, p.y - rneckPoint.y);
                if (possibleLpoint < lpoint) {
                    lpoint = possibleLpoint;
                    leftPointIndex = i;
                }
                if (possibleRpoint < rpoint) {
                    rpoint = possibleRpoint;
                    rightPointIndex = i;
                }
            }
            Paint paint = new Paint();
            paint.setColor(transparent1);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(false);
            // Sizes divide by sqrt(scale2), so on screen they grow slower than the zoom: at scale2
            // 4 a 4 px stroke is 2 bitmap px and shows as 8 screen px.
            float scale = (float) Math.sqrt(scale2);

            // The band walks forward from the right neck index through the left neck index,
            // wrapping past the array end, and adds a circle of radius / sqrt(scale2) at each
            // point.
            if (showVolcanic && editMode != 2) {
                int i = rightPointIndex;
                Path path = new Path();
                // The stop value is leftPointIndex + 1, wrapped, so the left neck point is
                // included.
                while (i != (leftPointIndex + 1) % photoSequence.curveFrontPoints.length) {
                    if (i < photoSequence.curveFrontPoints.length) {
                        PointF p = photoSequence.curveFrontPoints[i];
                        path.addCircle(p.x, p.y, radius / scale, Path.Direction.CW);
                    }
                    i = ((i + 1) % photoSequence.curveFrontPoints.length);
                }
                path.close();
                canvas.drawPath(path, paint);
            }

            //изображение точек
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(4.0f / scale);

            paint.setColor(Color.rgb(55, 255, 55));

            // Each point in the forward walk from the right neck to the left neck gets a dot and a
            // segment to the next point. The stretch from the left neck onward back to the right
            // neck stays undrawn, and equal indices draw nothing.
            int i = rightPointIndex;
            while (i != leftPointIndex) {
                RectF rectF = new RectF();
                PointF p1 = photoSequence.curveFrontPoints[i];
                i = ((i + 1) % photoSequence.curveFrontPoints.length);
                PointF midPoint = photoSequence.curveFrontPoints[i];

                float rad = 3.0f / scale;
                rectF.set(p1.x - rad, p1.y - rad, p1.x + rad, p1.y + rad);
                canvas.drawArc(rectF, 0, 360, true, paint);
                canvas.drawLine(midPoint.x, midPoint.y, p1.x, p1.y, paint);
            }
            // Moving points fade by their alpha values, and each is joined to the previous one.
            if (moovingSilhouettePoints != null) {
                paint.setStyle(Paint.Style.FILL);
                float radius = 6.0f / scale;
                PointF[] points = moovingSilhouettePoints.first;
                double[] alphas = moovingSilhouettePoints.second;

                for (int k = 0; k < points.length; k++) {
                    PointF curPoint = points[k];
                    double alpha = alphas[k];
                    // Alphas map onto 0..255 and are clamped, so 0.5 becomes 127 and 1.3 becomes
                    // 255.
                    int alphaPaint = (int) (255.0 * alpha);
                    if (alphaPaint > 255) alphaPaint = 255;
                    if (alphaPaint < 0) alphaPaint = 0;
                    paint.setColor(ColorUtils.setAlphaComponent(colorSelectPoint, alphaPaint));
                    RectF rectF = new RectF();
                    rectF.set(curPoint.x - radius, curPoint.y - radius, curPoint.x + radius, curPoint.y + radius);
                    canvas.drawArc(rectF, 0, 360, true, paint);

                    if (k > 0) {
                        PointF lastPoint = points[k - 1];
                        canvas.drawLine(lastPoint.x, lastPoint.y, curPoint.x, curPoint.y, paint);
                    }
                }
                moovingSilhouettePoints = null;
            }
        }
        // Next is enabled again here, after step 1 disabled it.
        this.image2.setImageBitmap(bitmap2Mutable);
        textViewNext.setEnabled(true);
    }

    /**
     * Creates one draggable landmark view. Its tag is the point, and a drag writes new bitmap
     * coordinates straight into it.
     */
    private void initPoint1(final point p) {
        final ImageView view = new ImageView(mActivity);

        // Fixed pixel size of the help thumbnail shown beside a held landmark.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(284, 170);

        // The margins centre the 2*dxy square on the landmark's scaled position.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dxy * 2, dxy * 2);
        params.leftMargin = (int) (p.coordinates_x * scale1 - dxy);
        params.topMargin = (int) (p.coordinates_y * scale1 - dxy);
        params.bottomMargin = -500;
        params.rightMargin = -500;

        // The padding leaves a 10 dp dot in the middle of the larger touch square: 2*dxy -
        // 2*padding = 10 * density, so 30 px at density 3.
        int padding = (int) (dxy - 5 * metrics.density);
        view.setPadding(padding, padding, padding, padding);
        view.setImageResource(R.drawable.shape_point);
        view.setLayoutParams(params);
        view.setTag(p);
        view.setId(View.generateViewId());

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Multitouch is consumed so it neither moves a landmark nor reaches the image.
                if (event.getPointerCount() > 1) {
                    System.out.println("Multitouch detected!");
                    return true;
                }
                // Only the held landmark, or any landmark when none is held, reacts, and none does
                // while the shift animation runs.
                if (editPointId == 0 || editPointId == v.getId()) {
                    if (flagShift1) return true;
                } else {
                    return true;
                }
                // Press: remembers the touch, pans the image away from the finger, highlights the
                // dot, shows the landmark name and places the help thumbnail.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    editPointId = v.getId();
                    y = (int) event.getY();
                    x = (int) event.getX();


                    /// сдвигаем изображения
                    shiftImage1(p, x, y);


                    ((ImageView) v).setImageResource(R.drawable.shape_point_y);

                    image1.setEnabled(false);
                    showAction(true, getPointNameFromKey(p.key));
                    if (imgHelp == null) {
                        imgHelp = new ImageView(mActivity);
                        imgHelp.setImageResource(p.getThumbnail());
                        imgHelp.setImageAlpha(200);
                        points_container1.addView(imgHelp);
                    }
                    // shiftImage1 has just set dx, which is positive when the touch was right of
                    // the view centre; the thumbnail then goes 195 px to the left, otherwise 105
                    // px to the right.
                    if (dx > 0) {
                        params1.leftMargin = params.leftMargin - 195;
                    } else {
                        // целиком по правую сторону.
                        params1.leftMargin = params.leftMargin + 105;
                    }
                    params1.topMargin = params.topMargin - 190;
                    imgHelp.setLayoutParams(params1);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // deltaY holds the vertical finger delta and deltaX the horizontal one. The
                    // local dx and dy shadow the fields, which are reached through
                    // NEEditPointFragment.this.
                    int deltaY = (int) (event.getY() - y);
                    int deltaX = (int) (event.getX() - x);
                    int dy = params.topMargin + deltaY - NEEditPointFragment.this.dy;
                    int dx = params.leftMargin + deltaX - NEEditPointFragment.this.dx;

                    // Turns the view margin back into a bitmap centre: with margin 292, dxy 108
                    // and scale1 0.5 the coordinate is (292 + 108) / 0.5 = 800.
                    int cx = (int) ((dx + NEEditPointFragment.dxy) / scale1);
                    int cy = (int) ((dy + NEEditPointFragment.dxy) / scale1);

                    // Moves that would bring the point within 7.5 * density px of any bitmap edge
                    // are dropped; at density 3 that is 22.5 px.
                    if (cx <= 7.5 * metrics.density || cy <= 7.5 * metrics.density) return true;
                    if (cx > bitmapBase.getWidth() - 7.5 * metrics.density || cy > bitmapBase.getHeight() - 7.5 * metrics.density)
                        return true;
                    p.coordinates_x = cx;
                    p.coordinates_y = cy;

                    params.topMargin = dy;
                    params.leftMargin = dx;
                    v.setLayoutParams(params);
                    /// отрисовать над точкой изображение.
                    if (imgHelp == null) {
                        imgHelp = new ImageView(mActivity);
                        imgHelp.setImageResource(p.getThumbnail());
                        imgHelp.setImageAlpha(200);
                        points_container1.addView(imgHelp);
                    }
                    if (NEEditPointFragment.this.dx > 0) {
                        params1.leftMargin = dx - 195;
                    } else {
                        // целиком по правую сторону.
                        params1.leftMargin = dx + 105;
                    }
                    params1.topMargin = dy - 190;
                    imgHelp.setLayoutParams(params1);

                    paintLines1(p, p.getThumbnail());
                    // Marks the landmarks as edited, so step 2 rebuilds the curve setup.
                    flagEditPoints1 = true;
                } else {
                    shiftImage1(null, 0, 0);
                    ((ImageView) v).setImageResource(R.drawable.shape_point);

                    image1.setEnabled(true);
                    editPointId = 0;
                    showAction(false, getPointNameFromKey(p.key));

                    // After 150 ms the lines are repainted without a cone, and a 0.01 px onDrag
                    // nudges the attacher so it reports a new matrix.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    paintLines1(null, 0);
                                    photoViewAttacher1.onDrag(0.01f, 0f);
                                }
                            });
                        }
                    }).start();
                }
                return true;
            }
        });
        points_container1.addView(view);
    }

    /**
     * Paints the white landmark skeleton on a fresh copy of bitmapBase. When a landmark is held it
     * adds that landmark's cone; otherwise it removes the help thumbnail.
     */
    private void paintLines1(point p, int iconId) {
        try {
            if (bitmap1Mutable != null) {
                try {
                    bitmap1Mutable.recycle();
                    bitmap1Mutable = null;
                    System.gc();
                } catch (Exception e) {
                }
            }
            bitmap1Mutable = bitmapBase.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap1Mutable);
            image1.setImageBitmap(bitmap1Mutable);

            // Segments join landmarks by list position: (0,1), (0,2), (3,2), (3,5), (3,9), (7,9),
            // (4,9), (4,1), (4,6), (9,8). A list shorter than ten throws, and the catch below only
            // logs it.
            point p1 = photoSequence.frontPoints.get(0);
            point p2 = photoSequence.frontPoints.get(1);

            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);
            p2 = photoSequence.frontPoints.get(2);
            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);

            p1 = photoSequence.frontPoints.get(3);
            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);
            p2 = photoSequence.frontPoints.get(5);
            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);
            p2 = photoSequence.frontPoints.get(9);
            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);

            p1 = photoSequence.frontPoints.get(7);
            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);
            p1 = photoSequence.frontPoints.get(4);
            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);
            p2 = photoSequence.frontPoints.get(1);
            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);

            p2 = photoSequence.frontPoints.get(6);
            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);

            p1 = photoSequence.frontPoints.get(9);
            p2 = photoSequence.frontPoints.get(8);
            paintLine(canvas, p1.coordinates_x, p1.coordinates_y, p2.coordinates_x, p2.coordinates_y);

            // Line paints after a release call this with null, and that path removes the help
            // thumbnail.
            if (p != null) {
                paintCone(canvas, p, iconId);
            } else if (imgHelp != null) {
                points_container1.removeView(imgHelp);
                imgHelp = null;
            }
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one white segment in bitmap coordinates.
     */
    private void paintLine(Canvas canvas, int x1, int y1, int x2, int y2) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Width is 4 / sqrt(scale1): at scale1 0.25 it is 8 bitmap px, which shows as 2 screen px.
        float base = (float) (4 / Math.sqrt(scale1));
        paint.setStrokeWidth(base);

        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Reads the saved JSON, creating the directories if needed.
     */
    private String readFromFile() {

        String ret = "";

        try {
            File file = new File(folder);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (folderDev != null) {
                file = new File(folderDev);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
            // Lines are joined without separators, which JSON parsing allows; any IOException, a
            // missing file included, leaves the result "".
            InputStream inputStream = new FileInputStream(file.getAbsolutePath() + "/photoSequenceData.json");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (IOException e) {

        }

        return ret;
    }

    /**
     * Static, so other classes can save without an instance. Does nothing until onViewCreated has
     * created photoSequence.
     */
    public static void saveFile() {
        if (photoSequence == null) return;
        try {
            File file = new File(folder);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (folderDev != null) {
                file = new File(folderDev);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
            FileWriter fileWriter = new FileWriter(file.getAbsolutePath() + "/photoSequenceData.json");

            Gson gson = new Gson();

            Log.d("endPhotoSequence", gson.toJson(photoSequence));
            fileWriter.write(gson.toJson(photoSequence));
            fileWriter.flush();
            fileWriter.close();
            // With folderDev set, the JSON just written and the png images are copied into folder.
            // A missing source throws, which the catch below logs, and the remaining copies are
            // skipped.
            if (folderDev != null) {
                copy(new File(folderDev + "/photoSequenceData.json"), new File(folder + "/photoSequenceData.json"));
                copy(new File(folderDev + "/userPic_0.png"), new File(folder + "/userPic_0.png"));
                copy(new File(folderDev + "/background.png"), new File(folder + "/background.png"));
            }
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }

    /**
     * Copies in 1 KB chunks and overwrites dst. Both streams close through try-with-resources, and
     * errors go to the caller.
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
     * Pans image1 away from the finger while a landmark is held and back on release, in ten steps
     * of 20 ms. flagShift1 blocks landmark touches until the final repaint is posted.
     */
    private void shiftImage1(final point p, int x, int y) {
        flagShift1 = true;
        if (p != null) {
            float d = Math.abs(defDxy);

            float cx = p.coordinates_x;
            float cy = p.coordinates_y;
            // Scales the vector from the view centre to the touch point so its length is dxy. With
            // dxy 108 and a touch at (150, 108), the vector (42, 0) becomes dx 108 and dy 0.
            float kf = d / (float) Math.sqrt((x - dxy) * (x - dxy) + (y - dxy) * (y - dxy));
            dx = (int) (kf * (x - dxy) + cx - cx);   // горизонталь
            dy = (int) (kf * (y - dxy) + cy - cy);   // вертикаль
        } else {
            dx = -dx;
            dy = -dy;
        }


        // Ten onDrag calls of -dx/10 and -dy/10 move the image by (-dx, -dy) in total; with dx 108
        // that is 108 px left over about 200 ms.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 10; i++) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            photoViewAttacher1.onDrag(-dx / 10f, -dy / 10f);
                        }
                    });
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flagShift1 = false;
                        if (p != null) {
                            paintLines1(p, p.getThumbnail());
                        } else {
                            paintLines1(null, 0);
                        }
                    }
                });
            }

        });
        thread.start();

    }


    /**
     * Draws the pointer from the held landmark toward its shifted screen spot: a triangle with its
     * apex on the landmark and a half disc capping the far end, filled in translucent highlight
     * and outlined in white.
     */
    private void paintCone(Canvas canvas, point p, int iconId) {
        float cx = p.coordinates_x;
        float cy = p.coordinates_y;

        // (x, y) is the far end: the landmark plus the shift offset in bitmap pixels.
        float x = cx + dx / scale1;
        float y = cy + dy / scale1;

        // a is the pointer length and k, a third of it, is both the half-width of the triangle
        // base and the half-disc radius.
        float a = (float) Math.sqrt((cx - x) * (cx - x) + (cy - y) * (cy - y));

        float k = a * 0.33f;
        float L1 = (float) (x + Math.sqrt((k * k) / (1 + ((cx - x) * (cx - x)) / ((cy - y) * (cy - y)))));
        float L2 = (float) (x - Math.sqrt((k * k) / (1 + ((cx - x) * (cx - x)) / ((cy - y) * (cy - y)))));

        // (L1, d1) and (L2, d2) lie on the line through (x, y) perpendicular to the pointer, k
        // away on each side. For landmark (100, 100) and far end (100, 40): a 60, k 20, base
        // points (120, 40) and (80, 40).
        float k1 = (cx - x) / (cy - y);
        float d1 = y - k1 * (L1 - x);
        float d2 = y - k1 * (L2 - x);

        Paint paint = new Paint();
        paint.setColor(transparent);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        float temp = (float) (4 / Math.sqrt(scale1));
        paint.setStrokeWidth(temp);

        RectF rectF = new RectF();

        rectF.set(x - k, y - k, x + k, y + k);
        // The start angle makes the 180 degree arc bulge away from the landmark. In the example,
        // cx <= x and cy >= y give 270 - 90 = 180, so the arc spans 180..360, the half above the
        // far end.
        float degrees = 90;
        if (cx <= x && cy >= y) {
            degrees = 270 - (float) Math.toDegrees(Math.asin((cy - y) / a));
        } else if (cx <= x && cy <= y) {
            degrees = (float) Math.toDegrees(Math.asin((y - cy) / a)) - 90;
        } else if (cx >= x && cy <= y) {
            degrees = 90 - (float) Math.toDegrees(Math.asin((y - cy) / a));
        } else if (cx >= x && cy >= y) {
            degrees = 90 + (float) Math.toDegrees(Math.asin((cy - y) / a));
        }
        canvas.drawArc(rectF, degrees, 180, true, paint);

        // The apex sits on the landmark, and the two base points meet the half disc's diameter.
        PointF p0 = new PointF(cx, cy);
        PointF p1 = new PointF(L1, d1);
        PointF p2 = new PointF(L2, d2);

        /// Внутренность:
        Path path = new Path();
        path.moveTo(p0.x, p0.y);
        path.lineTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.close();
        canvas.drawPath(path, paint);
        // The same paint is reused for the outline: white arc and both triangle sides, with the
        // stroke width set above.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawArc(rectF, degrees, 180, false, paint);
        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint);
        canvas.drawLine(p0.x, p0.y, p2.x, p2.y, paint);
    }

    /**
     * Keeps points_container1 over image1's displayed rectangle and, when the zoom changes, moves
     * each landmark view to its new scaled spot.
     */
    private void changeImage1(RectF rect) {
        int imageWidth = image1.getMeasuredWidth();
        int imageHeight = image1.getMeasuredHeight();
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) points_container1.getLayoutParams();
        params1.leftMargin = (int) rect.left;
        params1.topMargin = (int) rect.top;
        params1.rightMargin = (int) (imageWidth - rect.right);
        params1.bottomMargin = (int) (imageHeight - rect.bottom);
        points_container1.setLayoutParams(params1);
        // Scale here is the displayed width over the bitmap width: a 540 px wide rect over a 1080
        // px bitmap gives 0.5.
        if (photoSequence != null && photoSequence.frontPoints != null && points_container1.getChildCount() > 0) {
            float scale = rect.width() / bmpW1;
            if (Math.abs(scale - scale1) > 0.01f) {
                scale1 = scale;
                observeScale1();
                // Child i is assumed to be the view for frontPoints[i], which holds because
                // initPoints1 adds them in list order and the help thumbnail is appended after
                // them.
                for (int i = 0; i < photoSequence.frontPoints.size(); i++) {
                    View view = points_container1.getChildAt(i);
                    point p = photoSequence.frontPoints.get(i);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    params.leftMargin = (int) (p.coordinates_x * scale1 - dxy);
                    params.topMargin = (int) (p.coordinates_y * scale1 - dxy);
                    view.setLayoutParams(params);
                }
            } else isStartedObserveScale1 = false;
        }
    }

    /**
     * Keeps the curve overlay over image2's displayed rectangle. A scale jump over 0.01 starts the
     * settle waiter, and a steady scale ends it.
     */
    private void changeImage2(RectF rect) {
        int imageWidth = image2.getMeasuredWidth();
        int imageHeight = image2.getMeasuredHeight();

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imd_lines2.getLayoutParams();
        params2.leftMargin = (int) rect.left;
        params2.topMargin = (int) rect.top;
        params2.rightMargin = (int) (imageWidth - rect.right);
        params2.bottomMargin = (int) (imageHeight - rect.bottom);
        imd_lines2.setLayoutParams(params2);

        // scale2 is updated on every call, so the next comparison is against the latest value.
        float scale = rect.width() / bmpW2;
        if (Math.abs(scale - scale2) > 0.01f && photoSequence.curveFrontPoints != null) {
            observeScale2();
        } else isStartedObserveScale2 = false;
        scale2 = scale;
    }

    /**
     * Fits the first photo once and, after 200 ms, fixes the zoom limits and lays out the
     * landmarks.
     */
    private void initImage1(RectF rect) {
        /// центрируем
        int imageWidth = image1.getMeasuredWidth();
        int imageHeight = image1.getMeasuredHeight();


        // If the photo leaves side gaps, the zoom is the view width plus 200 px over the displayed
        // width: 1280 / 800 = 1.6 for a 1080 px view and an 800 px image. Otherwise it follows the
        // height the same way.
        if (rect.left > 0) {
            imageWidth += 200;
            scale1 = imageWidth / rect.width();
        } else if (rect.bottom > 0) {
            imageHeight += 200;
            scale1 = imageHeight / rect.height();
        }
        // Capped just below the medium scale, and the same value becomes the minimum after the
        // delay.
        float scale = scale1 = Math.min(scale1, photoViewAttacher1.getMediumScale() - 0.0001f);
        photoViewAttacher1.setScale(scale, true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoViewAttacher1.setMinimumScale(scale1);
                        photoViewAttacher1.setMaximumScale(MAX_ZOOM);
                        initPoints1();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Rebuilds every landmark view. When no landmarks are saved, it first detects them with
     * CPPPOIHelper from the photos on disk.
     */
    private void initPoints1() {
        points_container1.removeAllViews();
        int imageWidth = image1.getMeasuredWidth();
        int imageHeight = image1.getMeasuredHeight();
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) points_container1.getLayoutParams();
        params1.leftMargin = (int) rectF1.left;
        params1.topMargin = (int) rectF1.top;
        params1.rightMargin = (int) (imageWidth - rectF1.right);
        params1.bottomMargin = (int) (imageHeight - rectF1.bottom);
        points_container1.setLayoutParams(params1);
        // Detection only runs for an empty or missing list, so restored landmarks keep their
        // edits.
        if (photoSequence.frontPoints == null || photoSequence.frontPoints.size() == 0) {
            photoSequence.frontPoints = new ArrayList<point>();
            CPPPOIHelper tmpPOIHelper = new CPPPOIHelper(photoSequence.withReferenceInt);
            tmpPOIHelper.setCurrentImageType(CPPPOIHelper.ImageTypeFront);
            String ext = "png";
            if (compressFormat == Bitmap.CompressFormat.JPEG) {
                ext = "jpg";
            }

            File file = new File(folder);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (folderDev != null) {
                file = new File(folderDev);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
            String fileNameUser0 = file.getAbsolutePath() + "/userPic_0." + ext;
            String fileNameUser1 = file.getAbsolutePath() + "/userPic_1." + ext;
            String fileNameBackground = file.getAbsolutePath() + "/background." + ext;

            Mat image0 = Imgcodecs.imread(fileNameUser0);
            Mat image1 = Imgcodecs.imread(fileNameUser1);
            Mat image2 = Imgcodecs.imread(fileNameBackground);

            tmpPOIHelper.setImages(image0, image1, image2);

            // The feet line is placed at 85% of the photo height: 1632 for a 1920 row image.
            int feetLine = (int) (0.85 * image0.rows());
            tmpPOIHelper.setFeetLine(feetLine);
            // If the face rectangle is missing or initPOI throws, fakePOI supplies positions
            // instead.
            try {
                tmpPOIHelper.setFacePosition(new Rect((int) photoSequence.facePosition.x, (int) photoSequence.facePosition.y, (int) photoSequence.facePosition.width, (int) photoSequence.facePosition.height));
                tmpPOIHelper.initPOI();
            } catch (Exception e) {
                tmpPOIHelper.fakePOI();
            }
            Point np = new Point(-1.0, -1.0);

            // only POI indices 0..9 have a front point; the others are skipped
            for (int i = 0; i < CPPPOIHelper.POI_Front_End; i++) {
                Point tmpPoint = tmpPOIHelper.getPOIPosition(i);
                if (tmpPoint == np) continue;
                String key = "";
                int tag = -1;
                int drawRes = 0;
                switch (i) {
                    case CPPPOIHelper.POI_Front_Top:
                        drawRes = R.drawable.f_top;
                        key = "FRONT_TOP";
                        tag = 0;
                        break;
                    case CPPPOIHelper.POI_Front_NeckLeft:
                        drawRes = R.drawable.f_left_neck;
                        key = "FRONT_LUNECK";
                        tag = 33;
                        break;
                    case CPPPOIHelper.POI_Front_NeckRight:
                        drawRes = R.drawable.f_right_neck;
                        key = "FRONT_RUNECK";
                        tag = 34;
                        break;
                    case CPPPOIHelper.POI_Front_ArmPitLeft:
                        drawRes = R.drawable.fa_rm_pit_left;
                        key = "FRONT_LARMPIT";
                        tag = 17;
                        break;
                    case CPPPOIHelper.POI_Front_ArmPitRight:
                        drawRes = R.drawable.fa_rm_pit_right;
                        key = "FRONT_RARMPIT";
                        tag = 21;
                        break;
                    case CPPPOIHelper.POI_Front_FingerLeft:
                        drawRes = R.drawable.f_finger_left;
                        key = "FRONT_LFINGER";
                        tag = 14;
                        break;
                    case CPPPOIHelper.POI_Front_FingerRight:
                        drawRes = R.drawable.f_finger_right;
                        key = "FRONT_RFINGER";
                        tag = 18;
                        break;
                    case CPPPOIHelper.POI_Front_FootLeft:
                        drawRes = R.drawable.f_toe_left;
                        key = "FRONT_LTOE";
                        tag = 65;
                        break;
                    case CPPPOIHelper.POI_Front_FootRight:
                        drawRes = R.drawable.f_toe_right;
                        key = "FRONT_RTOE";
                        tag = 66;
                        break;

                    case CPPPOIHelper.POI_Front_Inseam:
                        drawRes = R.drawable.f_inseam_m;
                        key = "FRONT_L_INSEAM";
                        tag = 3;
                        break;
                }
                // Indices without a case keep drawRes 0 and are skipped. Each added point carries
                // the key used for names and neck lookup, and the tag used by the HCDB writer.
                if (drawRes != 0) {
                    photoSequence.frontPoints.add(new point(i, key, 0, (int) tmpPoint.x, (int) tmpPoint.y, tag, drawRes));
                }
            }
        }
        // Views are created in list order, which changeImage1 relies on when it matches children
        // to points.
        for (point p : photoSequence.frontPoints) {
            initPoint1(p);
        }

        // After 120 ms a tiny drag makes the attacher report its matrix, so the lines are painted
        // and the HUD closes.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(120);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoViewAttacher1.onDrag(0.01f, 0f);
                        paintLines1(null, 0);
                        stopProgress();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Any earlier HUD is dismissed first, so pg refers to the one shown last.
     */
    public void startProgress(String msg) {
        try {
            stopProgress();
            pg = ProgressHUD.show(mActivity, null, true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pg keeps its reference after dismiss; a later call dismisses it again inside the try.
     */
    public void stopProgress() {
        try {
            if (pg != null) {
                pg.dismiss();
            }
        } catch (Exception e) {
        }
    }

    //анимация для обьектной информации
    private void showAction(final boolean isShow, String text) {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textViewAction.getLayoutParams();
        textViewAction.setText(text);
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Animates the label's layout weight from 0 to 100 on show, or from 100 to 0 on
                // hide, over 500 ms; halfway the weight is 50.
                float value = (isShow) ? interpolatedTime * 100 : (1 - interpolatedTime) * 100;
                params.weight = value;
                textViewAction.setLayoutParams(params);
            }
        };

        anim.setDuration(500);
        textViewAction.startAnimation(anim);
    }


    /**
     * Maps a landmark key to its localized label; unknown keys give "".
     */
    private String getPointNameFromKey(String key) {
        switch (key) {
            case "FRONT_TOP":
                return getResources().getString(R.string.FRONT_TOP);
            case "FRONT_LUNECK":
                return getResources().getString(R.string.FRONT_LUNECK);
            case "FRONT_RUNECK":
                return getResources().getString(R.string.FRONT_RUNECK);
            case "FRONT_LARMPIT":
                return getResources().getString(R.string.FRONT_LARMPIT);
            case "FRONT_RARMPIT":
                return getResources().getString(R.string.FRONT_RARMPIT);
            case "FRONT_LFINGER":
                return getResources().getString(R.string.FRONT_LFINGER);
            case "FRONT_RFINGER":
                return getResources().getString(R.string.FRONT_RFINGER);
            case "FRONT_LTOE":
                return getResources().getString(R.string.FRONT_LTOE);
            case "FRONT_RTOE":
                return getResources().getString(R.string.FRONT_RTOE);
            case "FRONT_L_INSEAM":
                return getResources().getString(R.string.FRONT_L_INSEAM);
            default:
                return "";

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored.
        if (requestCode == NEW_BODY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra(NewBodyActivity.NAME);
            float height = data.getFloatExtra(NewBodyActivity.HEIGHT, 0f);
            float weight = data.getFloatExtra(NewBodyActivity.WEIGHT, 0f);
            int breast = data.getIntExtra(NewBodyActivity.BREAST, 1);
            // createHCDB sets weight, stature and breastType first, so the JSON that saveFile
            // writes then keeps the new values as the HCDB does.
            createHCDB(name, height, weight, breast);
            saveFile();

            // Returns the entered values to the hosting activity and closes it, ending the flow.
            Intent i = new Intent();
            i.putExtra("name", name);
            i.putExtra("weight", weight);
            i.putExtra("height", height);
            i.putExtra("breast", breast);
            mActivity.setResult(Activity.RESULT_OK, i);
            mActivity.finish();
        }
    }

    /**
     * Stores the entered values in photoSequence, then writes the HCDB file into folder through
     * NEHCDBWriter and zips it as hcdb.zip.
     */
    private void createHCDB(String name, float height, float weight, int breast) {
        photoSequence.weight = weight;
        photoSequence.stature = height;
        photoSequence.breastType = breast;
        // Gender comes from photoSequence, not from the static field: gender 0 with userId 42
        // gives woman_42.hcdb, and any other value gives man_42.hcdb.
        String fileName = "man_";
        if (photoSequence.gender == 0) {
            fileName = "woman_";
        }
        fileName += userId + ".hcdb";
        NEHCDBWriter tmpHCDBWriter = new NEHCDBWriter(folder + "/" + fileName, true);
        tmpHCDBWriter.writeIntProperty("tifWidth", photoSequence.cameraWidth);
        tmpHCDBWriter.writeIntProperty("tifHeight", photoSequence.cameraHeigth);
        tmpHCDBWriter.writeIntProperty("tiSWidth", photoSequence.cameraWidth);
        tmpHCDBWriter.writeIntProperty("tiSHeight", photoSequence.cameraHeigth);

        tmpHCDBWriter.writeFloatProperty("FdLength1", photoSequence.FdLength1);
        tmpHCDBWriter.writeFloatProperty("FdLength2", photoSequence.FdLength2);
        tmpHCDBWriter.writeFloatProperty("SdLength1", photoSequence.FdLength1);
        tmpHCDBWriter.writeFloatProperty("SdLength2", photoSequence.FdLength2);
        tmpHCDBWriter.writeFloatProperty("Dispersion", 0);

        tmpHCDBWriter.writeIntProperty("reference", 1);
        tmpHCDBWriter.writeIntProperty("ComputeMode", 1);

        tmpHCDBWriter.writeIntProperty("ReferenceNumber", 0);
        tmpHCDBWriter.writeIntProperty("eGender", photoSequence.gender);

        tmpHCDBWriter.writeFloatProperty("Focal", photoSequence.Focal);
        tmpHCDBWriter.writeFloatProperty("Focal35", photoSequence.Focal35);

        // Camera type 2 picks the front sensor size for SensorH/SensorW, and any other type picks
        // the back one. Sizes are divided by 1000, so 4800 becomes 4.8.
        if (photoSequence.useCameraType == 2) {
            tmpHCDBWriter.writeFloatProperty("SensorH", photoSequence.sensorHeightFront / 1000f);
            tmpHCDBWriter.writeFloatProperty("SensorW", photoSequence.sensorWidthFront / 1000f);
        } else {
            tmpHCDBWriter.writeFloatProperty("SensorH", photoSequence.sensorHeightBack / 1000f);
            tmpHCDBWriter.writeFloatProperty("SensorW", photoSequence.sensorWidthBack / 1000f);
        }
        tmpHCDBWriter.writeFloatProperty("sensorHeightFront", photoSequence.sensorHeightFront / 1000f);
        tmpHCDBWriter.writeFloatProperty("sensorWidthFront", photoSequence.sensorWidthFront / 1000f);
        tmpHCDBWriter.writeFloatProperty("sensorHeightBack", photoSequence.sensorHeightBack / 1000f);
        tmpHCDBWriter.writeFloatProperty("sensorWidthBack", photoSequence.sensorWidthBack / 1000f);

        tmpHCDBWriter.writeFloatProperty("FPitch", photoSequence.frontPitch);
        tmpHCDBWriter.writeFloatProperty("FRoll", photoSequence.frontRoll);
        tmpHCDBWriter.writeFloatProperty("FYaw", photoSequence.frontYaw);
        tmpHCDBWriter.writeFloatProperty("SPitch", photoSequence.sidePitch);
        tmpHCDBWriter.writeFloatProperty("SRoll", photoSequence.sideRoll);
        tmpHCDBWriter.writeFloatProperty("SYaw", photoSequence.sideYaw);

        tmpHCDBWriter.writeIntProperty("BreastType", photoSequence.breastType);

        detectAndWriteHCDBFrontExtraPoints(tmpHCDBWriter);

        tmpHCDBWriter.writePath(CPPSnakeHelper.ImageTypeFront, photoSequence.curveFrontPoints, false, 0);

        tmpHCDBWriter.writeStringProperty("PhoneModel", photoSequence.PhoneModel);
        tmpHCDBWriter.writeStringProperty("DeviceFamily", photoSequence.DeviceFamily);
        tmpHCDBWriter.writeStringProperty("IOSVersion", photoSequence.IOSVersion);
        tmpHCDBWriter.writeStringProperty("AppVersion", photoSequence.AppVersoion);
        tmpHCDBWriter.writeStringProperty("PhotosequenceVersion", photoSequence.PhotosequenceVersion);

        tmpHCDBWriter.writeIntProperty("FlashUsed", 0);
        tmpHCDBWriter.writeIntProperty("cameraIdentificationOIOnly", 1);
        tmpHCDBWriter.writeIntProperty("CameraPosition", photoSequence.useCameraType);
        // Stature is multiplied by 100, so 1.75 becomes 175.
        tmpHCDBWriter.writeFloatProperty("InStature", photoSequence.stature * 100);
        tmpHCDBWriter.writeFloatProperty("InWeight", photoSequence.weight);
        tmpHCDBWriter.writeIntProperty("FaceDetectionWorked", photoSequence.faceHas ? 1 : 0);
        // Without a detected face, all four face fields are written as -1.
        if (photoSequence.faceHas) {
            tmpHCDBWriter.writeIntProperty("FaceDetectionX", (int) photoSequence.facePosition.x);
            tmpHCDBWriter.writeIntProperty("FaceDetectionY", (int) photoSequence.facePosition.y);
            tmpHCDBWriter.writeIntProperty("FaceDetectionW", (int) photoSequence.facePosition.width);
            tmpHCDBWriter.writeIntProperty("FaceDetectionH", (int) photoSequence.facePosition.height);
        } else {
            tmpHCDBWriter.writeIntProperty("FaceDetectionX", -1);
            tmpHCDBWriter.writeIntProperty("FaceDetectionY", -1);
            tmpHCDBWriter.writeIntProperty("FaceDetectionW", -1);
            tmpHCDBWriter.writeIntProperty("FaceDetectionH", -1);
        }
        // Zips the single HCDB file, read into one buffer sized by available(). Any error only
        // prints its message and leaves the HCDB file in place.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(folder + "/hcdb.zip");
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            FileInputStream fileInputStream = new FileInputStream(folder + "/" + fileName);
            zipOutputStream.putNextEntry(new ZipEntry(fileName));
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            zipOutputStream.write(buffer);

            zipOutputStream.closeEntry();
            fileInputStream.close();
            zipOutputStream.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Writes every front landmark plus derived points to the HCDB: an FRONT_R_INSEAM copy of the
     * tag 3 landmark and two neck points found on the curve.
     */
    private void detectAndWriteHCDBFrontExtraPoints(NEHCDBWriter tmpHCDBWriter) {
        ArrayList<point> additionalPoints = new ArrayList<point>();
        PointF leftPoint = new PointF();
        PointF rightPoint = new PointF();

        PointF lArmPit = new PointF();
        PointF rArmPit = new PointF();

        PointF lToe = new PointF();
        PointF rToe = new PointF();

        // Landmarks are picked by tag: 33 and 34 necks, 17 and 21 armpits, 14 and 18 stored as
        // lToe and rToe. Missing tags leave (0, 0).
        for (point p : photoSequence.frontPoints) {
            switch (p.tag) {
                case 33:
                    leftPoint = new PointF(p.coordinates_x, p.coordinates_y);
                    break;
                case 34:
                    rightPoint = new PointF(p.coordinates_x, p.coordinates_y);
                    break;
                case 17:
                    lArmPit = new PointF(p.coordinates_x, p.coordinates_y);
                    break;
                case 21:
                    rArmPit = new PointF(p.coordinates_x, p.coordinates_y);
                    break;
                // The tag 3 landmark goes in twice: first as this copy under FRONT_R_INSEAM, then
                // as itself below.
                case 3:
                    additionalPoints.add(new point(p.id, "FRONT_R_INSEAM", 0, p.coordinates_x, p.coordinates_y, p.tag, p.getThumbnail()));
                    break;
                case 14:
                    lToe = new PointF(p.coordinates_x, p.coordinates_y);
                    break;
                case 18:
                    rToe = new PointF(p.coordinates_x, p.coordinates_y);
                    break;
            }
            additionalPoints.add(p);
        }

        // The scan finds the curve indices closest to the left neck (topIndex), right neck
        // (lineTopIndex), lToe (pathLPoint) and rToe (pathRPoint).
        int topIndex = 0;
        int lineTopIndex = 0;
        int pathLPoint = 0;
        int pathRPoint = 0;
        double top = Double.MAX_VALUE;
        double lineTop = Double.MAX_VALUE;
        double lPoint = Double.MAX_VALUE;
        double rPoint = Double.MAX_VALUE;
        double lAPoint = Double.MAX_VALUE;
        double rAPoint = Double.MAX_VALUE;
        for (int i = 0; i < photoSequence.curveFrontPoints.length; i++) {
            PointF p = photoSequence.curveFrontPoints[i];
            if (Math.hypot(p.x - leftPoint.x, p.y - leftPoint.y) < top) {
                top = Math.hypot(p.x - leftPoint.x, p.y - leftPoint.y);
                topIndex = i;
            }
            if (Math.hypot(p.x - rightPoint.x, p.y - rightPoint.y) < lineTop) {
                lineTop = Math.hypot(p.x - rightPoint.x, p.y - rightPoint.y);
                lineTopIndex = i;
            }

            if (Math.hypot(p.x - lArmPit.x, p.y - lArmPit.y) < lPoint) {
                lPoint = Math.hypot(p.x - lArmPit.x, p.y - lArmPit.y);
            }
            if (Math.hypot(p.x - rArmPit.x, p.y - rArmPit.y) < rPoint) {
                rPoint = Math.hypot(p.x - rArmPit.x, p.y - rArmPit.y);
            }
            if (Math.hypot(p.x - lToe.x, p.y - lToe.y) < lAPoint) {
                lAPoint = Math.hypot(p.x - lToe.x, p.y - lToe.y);
                pathLPoint = i;
            }
            if (Math.hypot(p.x - rToe.x, p.y - rToe.y) < rAPoint) {
                rAPoint = Math.hypot(p.x - rToe.x, p.y - rToe.y);
                pathRPoint = i;
            }
        }
        // Walks forward from the right neck index while x stays left of the right armpit, stopping
        // at pathRPoint. ltempPointIndex ends on the last point visited.
        int ltempPointIndex = pathRPoint;
        for (int i = lineTopIndex; photoSequence.curveFrontPoints[i].x < rArmPit.x; i = (i + 1) % photoSequence.curveFrontPoints.length) {
            if (i == pathRPoint) break;
            ltempPointIndex = i;
        }

        // Target point: y is (curve y + 2 * neck y) / 3 and x is (2 * curve x + neck x) / 3. Curve
        // (300, 600) with neck (150, 300) gives (250, 400).
        int armLefetY = (int) ((photoSequence.curveFrontPoints[ltempPointIndex].y + 2 * rightPoint.y) / 3);
        int armLefetX = (int) ((2 * photoSequence.curveFrontPoints[ltempPointIndex].x + rightPoint.x) / 3);
        int lp = lineTopIndex;
        // Walks again from the right neck up to that x, so ltempPointIndex becomes the last point
        // left of the target.
        while (photoSequence.curveFrontPoints[lp].x < armLefetX) {
            if (lp == pathRPoint) break;
            ltempPointIndex = lp;
            lp = (lp + 1) % photoSequence.curveFrontPoints.length;
        }

        // Moves the start forward past points above the target's y, but not past ltempPointIndex.
        while (photoSequence.curveFrontPoints[lineTopIndex].y < armLefetY) {
            if (lineTopIndex == ltempPointIndex) break;
            lineTopIndex++;
        }

        // Picks the point on that stretch with the largest projection of its offset, x mirrored,
        // onto the 45 degree diagonal. An offset of (-10, 10) scores about 14.1.
        PointF directPoint = photoSequence.curveFrontPoints[lineTopIndex];
        double epN = -Double.MAX_VALUE;
        for (int i = lineTopIndex; i != ltempPointIndex; i = (i + 1) % photoSequence.curveFrontPoints.length) {
            double x0 = -(photoSequence.curveFrontPoints[i].x - photoSequence.curveFrontPoints[lineTopIndex].x);
            double y0 = photoSequence.curveFrontPoints[i].y - photoSequence.curveFrontPoints[lineTopIndex].y;
            // sin and cos of pi/4 are equal, so x1 is (x0 + y0) * 0.707.
            double x1 = x0 * Math.sin(Math.PI / 4) + y0 * Math.cos(Math.PI / 4);
            if (x1 > epN) {
                directPoint = photoSequence.curveFrontPoints[i];
                epN = x1;
            }
        }

        // The winner is written as FRONT_RNECK; a stretch with no steps leaves the start point.
        point neckPoint = new point(0, "FRONT_RNECK", 0, (int) directPoint.x, (int) directPoint.y, 0, 0);
        additionalPoints.add(neckPoint);

        // The left side mirrors this, starting one index past the lToe match and walking toward
        // the left neck index.
        pathLPoint++;
        int rtempPointIndex = pathLPoint;
        int rp = pathLPoint;
        while (photoSequence.curveFrontPoints[rp].x <= lArmPit.x) {
            if (rp == topIndex) break;
            rtempPointIndex = rp;
            rp = (rp + 1) % photoSequence.curveFrontPoints.length;
        }

        // Same one-third weighting as on the right, using the left neck.
        int lineArmLefetY = (int) ((photoSequence.curveFrontPoints[rtempPointIndex].y + 2 * leftPoint.y) / 3);
        int lineArmLefetX = (int) ((2 * photoSequence.curveFrontPoints[rtempPointIndex].x + leftPoint.x) / 3);

        int neckStartIndex = rtempPointIndex;
        int ltp = rtempPointIndex;
        while (photoSequence.curveFrontPoints[ltp].x <= lineArmLefetX) {
            if (ltp == topIndex) break;
            neckStartIndex = ltp;
            ltp = (ltp + 1) % photoSequence.curveFrontPoints.length;
        }

        // Here the end index moves backward toward neckStartIndex while its point lies above the
        // target's y.
        while (photoSequence.curveFrontPoints[topIndex].y < lineArmLefetY) {
            if (neckStartIndex == topIndex) break;
            topIndex--;
        }

        directPoint = photoSequence.curveFrontPoints[neckStartIndex];
        epN = -Double.MAX_VALUE;
        // The projection uses x without mirroring, so the pick favours down-right offsets; the
        // winner becomes FRONT_LNECK.
        for (int i = neckStartIndex; i != topIndex; i = (i + 1) % photoSequence.curveFrontPoints.length) {
            double x0 = photoSequence.curveFrontPoints[i].x - photoSequence.curveFrontPoints[neckStartIndex].x;
            double y0 = photoSequence.curveFrontPoints[i].y - photoSequence.curveFrontPoints[neckStartIndex].y;
            double x1 = x0 * Math.sin(Math.PI / 4) + y0 * Math.cos(Math.PI / 4);
            if (x1 > epN) {
                directPoint = photoSequence.curveFrontPoints[i];
                epN = x1;
            }
        }
        neckPoint = new point(0, "FRONT_LNECK", 0, (int) directPoint.x, (int) directPoint.y, 0, 0);
        additionalPoints.add(neckPoint);

        // The list holds every front landmark, the inseam copy, and both derived neck points, in
        // that order of addition.
        tmpHCDBWriter.writePointList(additionalPoints, false, 0);
    }
}

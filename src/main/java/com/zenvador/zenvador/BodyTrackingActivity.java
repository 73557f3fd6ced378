/*
 * Compares two body manikins, the user's current one and a second one that is reset to a
 * gender-matched demo on creation, in three modes picked by three icons: side by side in glview1
 * and glview2 with a shared, auto-rotating camera; one mesh morphing between the two bodies in
 * glview3, driven by a timer or a drag handle; and a list pairing each dimension's value for both
 * bodies. reViews switches modes after stopping both timers, and renderManikin rebuilds the models
 * on a worker thread when BodiesActivity returns a new pick. Timer threads advance rotation and
 * morph and post view changes back through runOnUiThread, while all manikin data lives on the
 * shared NEManikinContainerActivity.user object.
 */
package com.zenvador.zenvador;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvador.zenvador.integrationCPP.CPPHelper;
import com.zenvador.zenvador.models.NEDimension;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.network.NEPoint;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.openGL.GLDataSolid;
import com.zenvador.zenvador.openGL.GLRenderableFloor;
import com.zenvador.zenvador.openGL.GLRenderableMorphing;
import com.zenvador.zenvador.openGL.ManikinGLRenderer;
import com.zenvador.zenvador.openGL.ManikinGLSurfaceView;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BodyTrackingActivity extends BaseActivity {

    /**
     * Filled from the default display in onCreate; widthPixels sets the slide distance in reViews
     * and density turns the 37 dp minimum handle margin into pixels.
     */
    DisplayMetrics metrics = new DisplayMetrics();

    private ListView listViewMetrics;
    private DimensionAdapter dimensionAdapter;
    /**
     * Static, so the same list is reused across instances; loadMetrics clears and refills it, and
     * the adapter shows that list directly.
     */
    public static ArrayList<NEDimension2> dimensions;
    private ManikinGLSurfaceView glview1, glview2, glview3;

    private ImageView img_compare_two, img_morphing, img_metrics;
    private ImageView img_circle, img_play;

    private LinearLayout ll_play, layoutBottomName;
    private TextView tv_name1, tv_name2;

    /**
     * Touch-down point shared by the glview1 and glview2 listeners and, for X only, by the morph
     * handle; each listener overwrites it on its own ACTION_DOWN.
     */
    private int startX, startY;

    /**
     * Non-null exactly while auto-rotation runs; startRotate refuses to start a second timer while
     * it is set.
     */
    private Timer timerAngle;
    private int mode = 0; // 0:two manikins, 1:morphed, 2:metrics
    /**
     * Turntable angle in degrees, advanced 0.15 per tick and wrapped back to 0 once it passes 360.
     */
    private float currAngle = 0f;

    /**
     * Rebuilt by each createMorphing call; its setTime takes a blend value between 0 and 1 from
     * the timer or the drag handle.
     */
    private GLRenderableMorphing morphing;
    /**
     * Non-null while auto-morphing runs; the play button chooses pause or play from this null
     * check.
     */
    private Timer timerMorphing;
    private float currMorphing = 0f;
    /**
     * Signed step that morphing() flips to -0.03 at the top and back to +0.03 at the bottom, so
     * the blend runs back and forth.
     */
    private float currMorphingStep = 0.03f;

    /**
     * Gate for stopRotate, which cancels the timer only once this reaches 3. Callers that must
     * stop at once set it to 3 first, while drag moves only add one each, so three moves past the
     * tap threshold are needed; startRotate resets it to 0.
     */
    private int attemptStop = 0;

    /**
     * Request codes for BodiesActivity; onActivityResult uses them to tell which of the two
     * manikins was replaced.
     */
    private static final int BODIES1_REQUEST = 101;
    private static final int BODIES2_REQUEST = 102;
    /**
     * Set true by a drag or a double tap; the delayed check after ACTION_UP reads it to decide
     * whether the gesture was a plain tap that should toggle rotation.
     */
    private boolean flagRotate;
    private View horizontal_line, view_separator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_tracking);

        listViewMetrics = (ListView) findViewById(R.id.listViewMetrics);

        glview1 = (ManikinGLSurfaceView) findViewById(R.id.glview1);
        glview2 = (ManikinGLSurfaceView) findViewById(R.id.glview2);
        glview3 = (ManikinGLSurfaceView) findViewById(R.id.glview3);
        // All three GL views get a 32-bit RGBA surface.
        glview1.getHolder().setFormat(PixelFormat.RGBA_8888);
        glview2.getHolder().setFormat(PixelFormat.RGBA_8888);
        glview3.getHolder().setFormat(PixelFormat.RGBA_8888);

        horizontal_line = findViewById(R.id.horizontal_line);
        img_circle = (ImageView) findViewById(R.id.img_circle);
        img_play =  findViewById(R.id.img_play);
        // Play and pause are chosen by whether the morph timer exists; startAutoMorphing and
        // stopMorphing also set the matching icon themselves.
        img_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(timerMorphing != null) {
                    stopMorphing();
                    img_play.setImageResource(R.mipmap.icon_compare_play);
                } else {
                    startAutoMorphing();
                    img_play.setImageResource(R.mipmap.icon_compare_pause);
                }
            }
        });

        TextView headerTitle = (TextView) findViewById(R.id.textViewTitle);
        headerTitle.setTypeface(FontManager.getInstance(getApplicationContext())
                .getHelveticaNeueFont());

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        layoutBottomName = (LinearLayout)findViewById(R.id.layoutBottomName);

        ll_play = (LinearLayout)findViewById(R.id.ll_play);
        // A tap on the play row only pauses the morph; it never restarts it.
        ll_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMorphing();
            }
        });

        view_separator = findViewById(R.id.view_separator);

        img_compare_two = (ImageView)findViewById(R.id.img_compare_two);
        img_morphing = (ImageView)findViewById(R.id.img_morphing);
        img_metrics = (ImageView)findViewById(R.id.img_metrics);

        // nCompare 2 makes reViews upload both models into glview1 and glview2 again before laying
        // them out; the other two modes pass -1.
        img_compare_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reViews(0, 2);
            }
        });

        img_morphing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reViews(1, -1);
            }
        });

        img_metrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reViews(2, -1);
            }
        });

        View btnMenu = findViewById(R.id.textViewMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        tv_name1 = (TextView)findViewById(R.id.tv_name1);
        tv_name1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBodies(BODIES1_REQUEST);
            }
        });

        tv_name1.setText(NEManikinContainerActivity.user.currentManikin.name);

        tv_name2 = (TextView)findViewById(R.id.tv_name2);
        tv_name2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBodies(BODIES2_REQUEST);
            }
        });

        // The second manikin is replaced by the demo for the user's gender each time this screen
        // is created, so an earlier pick is not kept across visits.
        if (NEManikinContainerActivity.user.gender == NEManikin.Gender.GenderMale) {
            NEManikinContainerActivity.user.compareLastSecondManikin = NEManikin.demoManikin(this, NEManikin.DemoManikinEnum.DemoManikin_male);
        } else {
            NEManikinContainerActivity.user.compareLastSecondManikin = NEManikin.demoManikin(this, NEManikin.DemoManikinEnum.DemoManikin_female);
        }

        tv_name2.setText(NEManikinContainerActivity.user.compareLastSecondManikin.name);

        // -1 renders both manikins; because mode starts at 0, the render ends by laying out the
        // pair and starting rotation.
        renderManikin(-1);

        // glview1's listener copies its camera (angles, scale, pan) to glview2 after every event,
        // so both bodies are always seen from the same viewpoint.
        glview1.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector gestureDetector = new GestureDetector(BodyTrackingActivity.this,
                    new GestureDetector.SimpleOnGestureListener() {

                        // A double tap forces rotation off, marks the gesture as handled so the
                        // pending tap toggle is skipped, animates both views back to their start
                        // camera and resets the turntable angle to 0.
                        public boolean onDoubleTap(MotionEvent event){
                            attemptStop = 3;
                            stopRotate();
                            flagRotate = true;
                            NEManikinContainerActivity.animGLtoStart(glview1);
                            NEManikinContainerActivity.animGLtoStart(glview2);

                            currAngle = 0;
                            return super.onDoubleTap(event);
                        }
                    });

            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Each new touch starts out counting as a tap until a move proves
                        // otherwise.
                        flagRotate = false;
                        startX = (int)event.getX();
                        startY = (int)event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Moves within 20 px of the touch-down point on both axes only mirror the
                        // camera and return true, which keeps the event from the view's own
                        // handling and from the gesture detector. For example, down at (100, 200)
                        // then a move to (115, 190) stays inside, while a move to (125, 200)
                        // counts as a drag.
                        if(Math.abs(startX - (int)event.getX()) <= 20 && Math.abs(startY - (int) event.getY()) <= 20) {
                            glview2.getRenderer().setAngle(glview1.getRenderer().getAngleTheta(), glview1.getRenderer().getAnglePhi());
                            glview2.getRenderer().setScale(glview1.getRenderer().getScale());
                            glview2.getRenderer().setPan(glview1.getRenderer().getPanX(), glview1.getRenderer().getPanY());
                            glview2.requestRender();
                            return true;
                        }
                        // A larger move is a drag: it cancels the pending tap toggle and counts
                        // one step toward stopping rotation.
                        flagRotate = true;
                        stopRotate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // ACTION_UP waits 500 ms off the UI thread before deciding, which leaves
                        // time for a drag or double tap to set flagRotate; a plain tap then starts
                        // rotation if it is off, or stops it at once if it is on.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!flagRotate) {
                                            if (timerAngle == null) {
                                                startRotate();
                                            } else {
                                                attemptStop = 3;
                                                stopRotate();
                                            }
                                        }
                                    }
                                });
                            }
                        }).start();

                        break;

                }

                // Returning false lets the surface view handle the event after this listener, so
                // the camera copied below is the state from before this event is applied.
                gestureDetector.onTouchEvent(event);

                glview2.getRenderer().setAngle(glview1.getRenderer().getAngleTheta(), glview1.getRenderer().getAnglePhi());
                glview2.getRenderer().setScale(glview1.getRenderer().getScale());
                glview2.getRenderer().setPan(glview1.getRenderer().getPanX(), glview1.getRenderer().getPanY());
                glview2.requestRender();
                return false;
            }
        });

        // Same scheme as glview1's listener with the two views swapped, except that the tap
        // threshold here is 10 px instead of 20.
        glview2.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector gestureDetector = new GestureDetector(BodyTrackingActivity.this, new GestureDetector.SimpleOnGestureListener() {

                public boolean onDoubleTap(MotionEvent event){
                    attemptStop = 3;
                    stopRotate();
                    flagRotate = true;

                    NEManikinContainerActivity.animGLtoStart(glview1);
                    NEManikinContainerActivity.animGLtoStart(glview2);

                    currAngle = 0;
                    return super.onDoubleTap(event);
                }
            });

            public boolean onTouch(View view, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        flagRotate = false;
                        startX = (int)event.getX();
                        startY = (int)event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(Math.abs(startX - (int)event.getX()) <= 10 && Math.abs(startY - (int) event.getY()) <= 10) {
                            glview1.getRenderer().setAngle(glview2.getRenderer().getAngleTheta(), glview2.getRenderer().getAnglePhi());
                            glview1.getRenderer().setScale(glview2.getRenderer().getScale());
                            glview1.getRenderer().setPan(glview2.getRenderer().getPanX(), glview2.getRenderer().getPanY());
                            glview1.requestRender();
                            return true;
                        }
                        flagRotate = true;
                        stopRotate();
                        break;
                    case MotionEvent.ACTION_UP:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!flagRotate) {
                                            if (timerAngle == null) {
                                                startRotate();
                                            } else {
                                                attemptStop = 3;
                                                stopRotate();
                                            }
                                        }
                                    }
                                });
                            }
                        }).start();

                        break;
                }

                gestureDetector.onTouchEvent(event);

                glview1.getRenderer().setAngle(glview2.getRenderer().getAngleTheta(), glview2.getRenderer().getAnglePhi());
                glview1.getRenderer().setScale(glview2.getRenderer().getScale());
                glview1.getRenderer().setPan(glview2.getRenderer().getPanX(), glview2.getRenderer().getPanY());
                glview1.requestRender();

                return false;
            }
        });

        // glview3 only needs a double-tap reset; returning false leaves every other gesture to the
        // view itself.
        glview3.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector gestureDetector = new GestureDetector(BodyTrackingActivity.this, new GestureDetector.SimpleOnGestureListener() {

                public boolean onDoubleTap(MotionEvent event){

                    NEManikinContainerActivity.animGLtoStart(glview3);
                    return super.onDoubleTap(event);
                }
            });

            public boolean onTouch(View view, MotionEvent event) {

                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        img_circle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Any touch on the handle stops auto-morph first, so the timer and the finger
                // never move it at the same time.
                stopMorphing();

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Only X is recorded here; the handle moves along one axis.
                        startX = (int) event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img_circle.getLayoutParams();
                        // Moving right by d px from the touch-down point lowers the right margin
                        // by d, so dragging right lowers the margin.
                        int margin = layoutParams.rightMargin - (int) (event.getX() - startX);

                        // The margin is clamped between 37 dp and the width of the horizontal
                        // line; with density 2 and a 600 px line that is 74 to 600.
                        float minMargin = metrics.density * 37;
                        int maxMargin = horizontal_line.getWidth();

                        if (margin < minMargin)
                            margin = (int) minMargin;
                        if (margin > maxMargin)
                            margin = maxMargin;

                        // The left margin is the negative of the right one, so the two margins
                        // always add up to zero.
                        layoutParams.setMargins(-margin, 0, margin, 0);
                        img_circle.setLayoutParams(layoutParams);

                        // Maps margin to blend linearly: with min 74 and max 600, margin 600 gives
                        // 0, margin 74 gives 1, and margin 337 gives 1 - 263/526 = 0.5.
                        currMorphing = 1f - (margin - minMargin) / (maxMargin - minMargin);
                        morphing.setTime(currMorphing);
                        glview3.requestRender();

                        break;
                }
                return true;
            }
        });
    }

    /**
     * Called from the rotation timer thread each tick; it holds the elevation at 22.5 and offsets
     * the turntable angle by 46, so currAngle 0 draws at 46, and it writes both renderers so the
     * pair turns together.
     */
    private void setAngle(float theta) {
        ManikinGLRenderer renderer = glview1.getRenderer();

        float phi = 22.5f;
        theta += 46f;


        renderer.setAngle(phi, theta);
        glview1.requestRender();
        glview2.getRenderer().setAngle(phi, theta);
        glview2.requestRender();
    }


    /**
     * Switches to mode 0, 1 or 2 after stopping rotation at once and pausing the morph, then
     * restyles the three icons, moves the name bar and shows the views of the new mode. The other
     * views are hidden after a short sleep on a worker thread.
     */
    private void reViews(int mode , int nCompare){

        int colorWhite = Color.parseColor("#ffffff");
        int colorButton = ContextCompat.getColor(BodyTrackingActivity.this, R.color.colorButtonBG);

        attemptStop = 3;
        stopRotate();
        stopMorphing();
        // Stored before any check below, so renderManikin and later calls see the new mode.
        this.mode = mode;

        if (this.mode == 0) {
            // Only nCompare 2 uploads the models again; renderManikin passes 0, 1 or -1 because it
            // has already uploaded them itself.
            if(nCompare == 2) {
                CPPHelper.UpdateGLRendererView(this, glview1, true, true, null, false);
                CPPHelper.UpdateGLRendererView(this, glview2, false, true, null, false);
            }

            // Both views share one zoom scaled by the shorter body, e.g. heights 1.65 and 1.8 give
            // 3.3 / 1.65 = 2.0.
            float defaultZoomLevel = 3.3f;

            float min = Math.min(NEManikinContainerActivity.user.currentManikin.height, NEManikinContainerActivity.user.compareLastSecondManikin.height);
            defaultZoomLevel /= min;

            glview1.getRenderer().mInitialZoomLevel = defaultZoomLevel;
            glview1.getRenderer().setScale(glview1.getRenderer().mInitialZoomLevel);

            glview2.getRenderer().mInitialZoomLevel = defaultZoomLevel;
            glview2.getRenderer().setScale(glview2.getRenderer().mInitialZoomLevel);

            img_compare_two.setBackgroundResource(R.drawable.shape_menu_green);
            img_morphing.setBackgroundResource(R.drawable.shape_menu_body_white);
            img_metrics.setBackgroundResource(R.drawable.shape_menu_body_white);

            img_compare_two.setColorFilter(colorWhite);
            img_morphing.setColorFilter(colorButton);
            img_metrics.setColorFilter(colorButton);

            view_separator.setVisibility(View.VISIBLE);

            // In the two 3D modes the name bar sits at the bottom of the parent.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutBottomName.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            final LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) glview1.getLayoutParams();

            // When glview1's left margin is under 10 px, the slide-in is skipped and only the
            // delayed hide, rotation start and morph rebuild run.
            if (params1.leftMargin < 10){

                glview1.setVisibility(View.VISIBLE);
                glview2.setVisibility(View.VISIBLE);

                // The hide is posted after a 10 ms sleep, so it runs on a later UI pass than the
                // setVisibility(VISIBLE) calls above.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                listViewMetrics.setVisibility(View.GONE);
                                glview3.setVisibility(View.GONE);
                                ll_play.setVisibility(View.GONE);

                                startRotate();
                                createMorphing();

                            }
                        });
                    }
                }).start();
                return;
            }

            final LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) glview2.getLayoutParams();
            // The two views start half a screen apart, glview1 shifted right and glview2 left; on
            // a 1080 px wide screen dx is 540, and at interpolatedTime 0.5 the margins are ±270.
            final float dx = metrics.widthPixels/2;

            params1.rightMargin = (int) (-dx);
            params1.leftMargin = (int) (dx);

            params2.rightMargin = (int) (dx);
            params2.leftMargin = (int) (-dx);
            glview1.setLayoutParams(params1);
            glview2.setLayoutParams(params2);

            glview1.setVisibility(View.VISIBLE);
            glview2.setVisibility(View.VISIBLE);

            // Each animation frame rescales the offsets by (1 - interpolatedTime), so both views
            // slide to zero margin over the 1000 ms duration.
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    params1.rightMargin = (int) (-dx*(1f-interpolatedTime));
                    params1.leftMargin = (int) (dx*(1f-interpolatedTime));

                    params2.rightMargin = (int) (dx*(1f-interpolatedTime));
                    params2.leftMargin = (int) (-dx*(1f-interpolatedTime));

                    glview1.setLayoutParams(params1);
                    glview2.setLayoutParams(params2);
                }
            };

            a.setDuration(1000);
            glview1.startAnimation(a);

            // Timeline: after 10 ms the list, glview3 and the play row are hidden, and after 990
            // ms more, 1000 ms in total, rotation starts and the morph is rebuilt, which is as the
            // slide ends.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listViewMetrics.setVisibility(View.GONE);
                            glview3.setVisibility(View.GONE);
                            ll_play.setVisibility(View.GONE);
                        }
                    });

                    try {
                        Thread.sleep(990);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startRotate();

                            createMorphing();
                        }
                    });
                }
            }).start();

        } else if(this.mode == 1) { // morphing mode
            // Morphing needs both bodies to have the same gender; otherwise an alert is shown and
            // the views are left as they were.
            if (NEManikinContainerActivity.user.compareLastSecondManikin.human.gender != NEManikinContainerActivity.user.currentManikin.human.gender) {
                showAlert(BodyTrackingActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.MORPHING_SAME_SEX_ONLY), getString(R.string.OK));
                return;
            }

            img_compare_two.setBackgroundResource(R.drawable.shape_menu_body_white);
            img_morphing.setBackgroundResource(R.drawable.shape_menu_green);
            img_metrics.setBackgroundResource(R.drawable.shape_menu_body_white);

            img_compare_two.setColorFilter(colorButton);
            img_morphing.setColorFilter(colorWhite);
            img_metrics.setColorFilter(colorButton);


            ll_play.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutBottomName.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // The morph is built before glview3 is made visible, so its first frame already has
            // both meshes.
            createMorphing();

            glview3.setVisibility(View.VISIBLE);

            // After 10 ms the pair and the list are hidden and auto-morph starts, so the play
            // button shows pause on entry.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            listViewMetrics.setVisibility(View.GONE);
                            glview2.setVisibility(View.GONE);
                            glview1.setVisibility(View.GONE);
                            view_separator.setVisibility(View.GONE);

                            startAutoMorphing();
                        }
                    });
                }
            }).start();

        } else {
            img_compare_two.setBackgroundResource(R.drawable.shape_menu_body_white);
            img_morphing.setBackgroundResource(R.drawable.shape_menu_body_white);
            img_metrics.setBackgroundResource(R.drawable.shape_menu_green);

            img_compare_two.setColorFilter(colorButton);
            img_morphing.setColorFilter(colorButton);
            img_metrics.setColorFilter(colorWhite);

            view_separator.setVisibility(View.GONE);
            ll_play.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layoutBottomName.getLayoutParams();
            // In the list mode the name bar sits under the mode bar instead of at the bottom, so
            // the names head the two value columns.
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layoutMode);

            listViewMetrics.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            glview1.setVisibility(View.GONE);
                            glview2.setVisibility(View.GONE);
                            glview3.setVisibility(View.GONE);
                            // Passing true shows a progress indicator until the user-dimension
                            // request returns.
                            loadMetrics(true);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Opens BodiesActivity for one of the two slots, with editing hidden. The tab is 2 when the
     * slot's manikin has userId 0, 1 when it belongs to another user, and 0 when it is the user's
     * own.
     */
    private void showBodies(int nRequest) {
        Intent iManikins = new Intent(this, BodiesActivity.class);

        if (nRequest == BODIES1_REQUEST) {
            iManikins.putExtra(BodiesActivity.TITLE, "Manikin 1");

            if (NEManikinContainerActivity.user.currentManikin.userId == 0)
                preferences.setBodiesTab(2);
            else {
                if (NEManikinContainerActivity.user.userId != NEManikinContainerActivity.user.currentManikin.userId)
                    preferences.setBodiesTab(1);
                else
                    preferences.setBodiesTab(0);
            }
        } else {
            iManikins.putExtra(BodiesActivity.TITLE, "Manikin 2");

            if (NEManikinContainerActivity.user.compareLastSecondManikin.userId == 0)
                preferences.setBodiesTab(2);
            else {
                if (NEManikinContainerActivity.user.userId != NEManikinContainerActivity.user.compareLastSecondManikin.userId)
                    preferences.setBodiesTab(1);
                else
                    preferences.setBodiesTab(0);
            }
        }

        iManikins.putExtra(BodiesActivity.IS_HIDE_EDIT, true);
        startActivityForResult(iManikins, nRequest);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The picked manikin is read back from the shared user object, not from the result intent.
        super.onActivityResult(requestCode, resultCode,data);

        if(requestCode == BODIES1_REQUEST && resultCode == RESULT_OK) {
            tv_name1.setText(NEManikinContainerActivity.user.currentManikin.name);
            renderManikin(0);
            // RESULT_OK is passed on to this screen's own caller only when the first manikin
            // changes.
            setResult(RESULT_OK);
        }

        if(requestCode == BODIES2_REQUEST && resultCode == RESULT_OK) {
            tv_name2.setText(NEManikinContainerActivity.user.compareLastSecondManikin.name);
            renderManikin(1);
        }
    }

    @Override
    protected void onDestroy() {
        // Rotation is forced off by setting the gate to 3 first; the morph timer is also stopped.
        super.onDestroy();
        // The timers run on threads of their own, so they stop with the screen.
        attemptStop = 3;
        stopRotate();
        stopMorphing();
    }

    /**
     * Uploads the selected manikin(s) on a worker thread and then, by mode, lays out again,
     * restarts the morph sequence or reloads metrics. compareNumber 0 means the first slot, 1 the
     * second, and -1 both.
     */
    private void renderManikin(final int compareNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is posted, not waited for, so the upload below may begin before the
                // progress indicator shows and the timers stop.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startProgress("");
                        stopMorphing();
                        stopRotate();
                    }
                });

                if (compareNumber == 0) {
                    CPPHelper.UpdateGLRendererView(BodyTrackingActivity.this, glview1, true, true, null, true);
                } else if (compareNumber == 1) {
                    CPPHelper.UpdateGLRendererView(BodyTrackingActivity.this, glview2, false, true, null, true);
                } else if (compareNumber == -1) {
                    // For -1 the second view is uploaded before the first.
                    CPPHelper.UpdateGLRendererView(BodyTrackingActivity.this, glview2, false, true, null, true);
                    CPPHelper.UpdateGLRendererView(BodyTrackingActivity.this, glview1, true, true, null, false);
                }

                // In both 3D modes the second body is put on the same floor as the first, so the
                // pair and the morph share one ground level.
                if(mode < 2) {
                    NEManikinContainerActivity.user.compareLastSecondManikin.human.setSameFloorAsMan( NEManikinContainerActivity.user.currentManikin.human );
                }

                if(mode == 1) { // morphing mode
                    // A new pick of the other gender cannot be morphed; after the alert the screen
                    // falls back to side by side.
                    if (NEManikinContainerActivity.user.compareLastSecondManikin.human.gender != NEManikinContainerActivity.user.currentManikin.human.gender) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopProgress();

                                showAlert(BodyTrackingActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.MORPHING_SAME_SEX_ONLY), getString(R.string.OK));
                                reViews(0, compareNumber);
                            }
                        });
                    }
                    else {
                        // Timeline: a background is shown, after 100 ms the pair is laid out with
                        // reViews(0, 2), after 1700 ms more the view switches to the morph, and
                        // after 20 ms the background and progress are cleared. The 1700 ms wait is
                        // longer than the 1000 ms that reViews(0, 2) takes to start rotation and
                        // rebuild the morph.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.bag_background).setVisibility(View.VISIBLE);
                                    }
                                });

                                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reViews(0, 2);
                                    }
                                });

                                try { Thread.sleep(1700); } catch (InterruptedException e) { e.printStackTrace(); }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reViews(1, 2);
                                    }
                                });

                                try { Thread.sleep(20); } catch (InterruptedException e) { e.printStackTrace(); }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.bag_background).setVisibility(View.GONE);

                                        stopProgress();
                                    }
                                });
                            }
                        }).start();
                    }
                }

                // nCompare is never 2 here, so reViews only lays out and does not upload again.
                if(mode == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            reViews(0, compareNumber);
                            startRotate();
                        }
                    });
                }

                // In the metrics mode loadMetrics runs on this worker thread without its own
                // progress; the progress started above is cleared by the request's callback.
                if(mode == 2) {
                    loadMetrics(false);
                } else if(mode == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopProgress();
                        }
                    });
                }
            }
        }).start();


    }

    /**
     * Rebuilds glview3's scene from scratch: clears its renderer list, then adds the current
     * manikin's floor followed by a morph between the first mesh of each manikin.
     */
    private void createMorphing() {
        if (glview3.getRendererList() != null)
            glview3.getRendererList().clear();

        morphing = new GLRenderableMorphing();
        // The clones take the texture and zero specular colour, so those fields of the meshes
        // drawn in glview1 and glview2 stay unchanged.
        GLDataSolid mesh1 = (GLDataSolid) NEManikinContainerActivity.user.currentManikin.human.meshData[0].clone();
        GLDataSolid mesh2 = (GLDataSolid) NEManikinContainerActivity.user.compareLastSecondManikin.human.meshData[0].clone();
        mesh1.setBitmap(CPPHelper.getBodyBitmap(NEManikinContainerActivity.user.currentManikin, BodyTrackingActivity.this));
        mesh1.specularColor = new float[]{0, 0, 0, 1};
        mesh2.setBitmap(CPPHelper.getBodyBitmap(NEManikinContainerActivity.user.currentManikin, BodyTrackingActivity.this));
        mesh2.specularColor = new float[]{0, 0, 0, 1};
        GLRenderableFloor floor;

        floor = new GLRenderableFloor();
        floor.push(NEManikinContainerActivity.user.currentManikin.human.meshFloor, NEManikinContainerActivity.user.currentManikin.human.lineFloor);

        // The floor is added before the morph, so it comes first in the renderer list.
        glview3.getRendererList().add(floor);
        morphing.push(mesh1, mesh2);
        glview3.getRendererList().add(morphing);

        // The floor mesh is styled through the manikin's own object, so these settings also reach
        // the floor already pushed above.
        NEManikinContainerActivity.user.currentManikin.human.meshFloor.ambientColor = new float[]{0.75f, 0.75f, 0.75f, 0.3f};
        NEManikinContainerActivity.user.currentManikin.human.meshFloor.shouldBeDisplayed = true;
    }

    /**
     * Guarded so repeated calls do not start a second timer, nor one after the screen is gone.
     * attemptStop is reset so stopRotate again needs three calls.
     */
    private void startRotate() {
        if (timerAngle != null || isDestroyed()) return;

        attemptStop = 0;
        timerAngle = new Timer();
        timerAngle.scheduleAtFixedRate(new TimerAngleTask(), 0, 10);
    }

    /**
     * Each call adds one to the gate and cancels the timer only once the gate reaches 3. Calling
     * it with no timer running is harmless.
     */
    private void stopRotate() {
        attemptStop++;
        if(attemptStop < 3) return;

        if (timerAngle != null) {
            timerAngle.cancel();
            timerAngle = null;
        }
    }

    /**
     * Runs on the rotation timer thread every 10 ms, so the nominal speed is 15 degrees per second
     * and one full turn takes 24 s.
     */
    private void rotate() {
        setAngle(currAngle);

        currAngle += 0.15;
        if (currAngle > 360)
            currAngle = 0;
    }

    /**
     * Ticks every 33 ms, so one sweep from 0 to 1 takes about 34 ticks, a little over one second.
     */
    private void startAutoMorphing() {
        if (timerMorphing != null || isDestroyed()) return;

        timerMorphing = new Timer();
        timerMorphing.scheduleAtFixedRate(new TimerMorphingTask(), 0, 33);

        img_play.setImageResource(R.mipmap.icon_compare_pause);
    }

    private void stopMorphing() {
        if (timerMorphing != null) {
            timerMorphing.cancel();
            timerMorphing = null;
        }

        // The icon is reset even when no timer was running.
        img_play.setImageResource(R.mipmap.icon_compare_play);
    }

    /**
     * Clamps before applying, so the value just shown may pass the range by one step and is
     * clamped on the next tick. Trace: 0.99 then 1.02, after which the next tick clamps to 1.0,
     * shows it and sets the step to -0.03, so 0.97 comes next.
     */
    private void morphing() {
        if (currMorphing > 1.0f) {
            currMorphing = 1.0f;
            currMorphingStep = -0.03f;
        }
        if (currMorphing < 0) {
            currMorphing = 0.0f;
            currMorphingStep = 0.03f;
        }

        setMorphing(currMorphing);

        currMorphing += currMorphingStep;
    }

    /**
     * Runs on the morph timer thread; the handle is updated on the UI thread so it tracks the
     * blend.
     */
    private void setMorphing(final float time) {
        morphing.setTime(time);
        glview3.requestRender();

        showMorphingCircle(time);
    }

    /**
     * Inverse of the drag mapping, posted to the UI thread because it is called from the timer.
     * With min 74 and max 600, time 0 gives 600, time 1 gives 74, and time 0.5 gives 337.
     */
    private void showMorphingCircle(final float time) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    float minMargin = metrics.density * 37;
                    int maxMargin = horizontal_line.getWidth();

                    int margin = (int) ((maxMargin-minMargin)*(1f-time) + minMargin);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img_circle.getLayoutParams();
                    layoutParams.setMargins(-margin, 0, margin, 0);
                    img_circle.setLayoutParams(layoutParams);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------ class TimerAngleTask---------------------
    private class TimerAngleTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own background thread, not the UI thread.
            rotate();
        }
    }

    // ------------------ class TimerMorphingTask---------------------
    private class TimerMorphingTask extends TimerTask {
        @Override
        public void run() {

            // Also on a Timer background thread; morphing() posts its view work to the UI thread
            // itself.
            morphing();
        }
    }

    /**
     * Sorts the shared list into its display order and hands it to a new adapter, which replaces
     * any previous one.
     */
    private void fillMetrics() {
        Collections.sort(dimensions, new DimensionComparator());

        dimensionAdapter = new DimensionAdapter(this, R.layout.list_item_metrics2, dimensions);

        listViewMetrics.setAdapter(dimensionAdapter);
    }

    /**
     * Builds one row per application dimension with both manikins' values, then asks the server
     * for the user's own dimensions, builds those on both manikins and adds them as rows. The list
     * is shown once the request succeeds or fails.
     */
    private void loadMetrics(boolean bShowProgress) {

        if (bShowProgress) startProgress("Loading...");

        if (dimensions == null) {
            dimensions = new ArrayList<>();
        } else {
            dimensions.clear();
        }

        Map<String, String> keyCodeMap = NEDimension.codeToKeyMap();
        Map<String, String> keyNameMap = NEDimension.keyToNameMap(this);
        int index = 0;


        for (NEDimension ned : BodyMetricsActivity.applicationDefaultDimensions()) {
            // The lfoot code gets no row.
            if (ned.code.equalsIgnoreCase("lfoot"))
                continue;

            NEDimension d1 = NEManikinContainerActivity.user.currentManikin.human.getDimensionByCode(ned.code);
            NEDimension d2 = NEManikinContainerActivity.user.compareLastSecondManikin.human.getDimensionByCode(ned.code);

            NEDimension2 nd = new NEDimension2();
            // Names resolve in two steps, from code to key and then from key to a localised name.
            nd.name = keyNameMap.get(keyCodeMap.get(ned.code));
            // Application rows are numbered from 0 in the order of the defaults; user rows
            // continue after them.
            nd.position = index++;
            nd.isFavourite = NEDimension.defaultFavouriteCodesList().contains(ned.code);
            nd.applicationDimension = true;

            nd.value1 = d1.dimensionValueDescription(preferences);
            nd.value2 = d2.dimensionValueDescription(preferences);

            dimensions.add(nd);
        }

        // If creating the client throws, the method ends here without sending a request.
        ZenvadorAPI service = null;
        try {
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        // Retrofit delivers these callbacks on the Android main thread, so the views can be
        // changed directly.
        service.getUserDimensions(String.valueOf(NEManikinContainerActivity.user.userId), getAuthHeader()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                stopProgress();

                try {
                    // For a non-2xx response body() is null; the resulting exception falls into
                    // the generic catch below, which shows the same alert.
                    JSONArray userDims = new JSONArray(response.body().string());

                    // User rows get positions after the application rows, e.g. with 30 application
                    // rows the first user row is 30.
                    int nCount = dimensions.size();

                    for (int i=0; i<userDims.length(); i++) {
                        JSONObject object = userDims.getJSONObject(i);

                        // convert json :
                        String name = object.has("Name") ? object.getString("Name") : null;
                        // Type is an index into MeasureType.values(); an index out of range
                        // throws, and rows added before that remain.
                        NEDimension.MeasureType measureType = object.has("Type") ? NEDimension.MeasureType.values()[object.getInt("Type")] : null;
                        int subtype = object.has("Subtype") ? object.getInt("Subtype") : 0;
                        int axis = object.has("Axis") ? object.getInt("Axis") : 0;
                        int groupId = object.has("GroupId") ? object.getInt("GroupId") : 0;
                        boolean convex = object.has("Convex") ? object.getBoolean("Convex") : false;

                        ArrayList<NEPoint> pointList = new ArrayList<>();
                        ArrayList<Double> valueList = new ArrayList<>();

                        if (object.has("MPoints")) {
                            JSONArray points = object.getJSONArray("MPoints");

                            for (int j=0; j<points.length(); j++) {
                                JSONObject jsonPoint = points.getJSONObject(j);

                                NEPoint point = new NEPoint();

                                // values are taken in key order: P1, P2, P3, R1, R2
                                for (int k = 0; k < jsonPoint.names().length(); k++) {
                                    double v = jsonPoint.getDouble(jsonPoint.names().getString(k));
                                    valueList.add(v);

                                    if (k == 0)
                                        point.P1 = (int)v;
                                    else if (k == 1)
                                        point.P2 = (int)v;
                                    else if (k == 2)
                                        point.P3 = (int)v;
                                    else if (k == 3)
                                        point.R1 = v;
                                    else if (k == 4)
                                        point.R2 = v;
                                }

                                pointList.add(point);
                            }
                        }

                        // All values of all points are flattened in order, so two points of five
                        // keys each give ten values.
                        double[] values = new double[valueList.size()];
                        for (int j=0; j<valueList.size(); j++) {
                            values[j] = valueList.get(j).doubleValue();
                        }
                        // The same definition is measured on both bodies, so the two columns
                        // compare like with like.
                        NEDimension d1 = NEManikinContainerActivity.user.currentManikin.human.getDimensionForUDD(name, measureType, subtype, groupId, convex, axis, values);
                        NEDimension d2 = NEManikinContainerActivity.user.compareLastSecondManikin.human.getDimensionForUDD(name, measureType, subtype, groupId, convex, axis, values);

                        // Both dimensions share one point list object.
                        d1.MPoints = pointList;
                        d2.MPoints = pointList;

                        NEDimension2 nd2 = new NEDimension2();
                        nd2.name = name;
                        nd2.position = nCount + i;
                        nd2.isFavourite = false;
                        nd2.applicationDimension = false;

                        nd2.value1 = d1.dimensionValueDescription(preferences);
                        nd2.value2 = d2.dimensionValueDescription(preferences);

                        dimensions.add(nd2);
                    }
                } catch (JSONException e) {
                    showAlert(BodyTrackingActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_DIMENSIONS_ERROR), getString(R.string.OK));

                    e.printStackTrace();

                } catch (IOException e) {
                    showAlert(BodyTrackingActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_DIMENSIONS_ERROR), getString(R.string.OK));

                    e.printStackTrace();

                } catch (Exception e) {
                    showAlert(BodyTrackingActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_DIMENSIONS_ERROR), getString(R.string.OK));

                    e.printStackTrace();
                }

                // Runs after success or after any caught error, so rows parsed before an error
                // still appear.
                fillMetrics();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();
                // On a failed request only the application rows are shown, followed by the alert.
                fillMetrics();

                showAlert(BodyTrackingActivity.this, getString(R.string.GENERIC_ERROR_TITLE), getString(R.string.GET_USER_DIMENSIONS_ERROR), getString(R.string.OK));
            }
        });

    }

    /**
     * Caches the three text views of one list row, looking each one up the first time it is asked
     * for.
     */
    private class ViewHolder {
        private final View mRow;

        private TextView name = null;
        private TextView value1 = null;
        private TextView value2 = null;

        public ViewHolder(View row) {
            mRow = row;
        }

        public TextView getName() {
            if (name == null) {
                name = (TextView) mRow.findViewById(R.id.textViewName);
            }
            return name;
        }

        public TextView getValue1() {
            if (value1 == null) {
                value1 = (TextView) mRow.findViewById(R.id.textViewValue1);
            }
            return value1;
        }

        public TextView getValue2() {
            if (value2 == null) {
                value2 = (TextView) mRow.findViewById(R.id.textViewValue2);
            }
            return value2;
        }
    }

    /**
     * Shows each row's name and its values for the first and second manikin, reusing recycled row
     * views with their holder stored in the view tag.
     */
    private class DimensionAdapter extends ArrayAdapter<NEDimension2> {

        private final LayoutInflater mInflater;

        public DimensionAdapter(Context context, int resource, ArrayList<NEDimension2> objects) {
            super(context, resource, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NEDimension2 dimension = getItem(position);
            View view = convertView;

            if (view == null) {
                // Only a newly inflated row gets a new holder; a recycled row reuses the one
                // already in its tag.
                view = mInflater.inflate(R.layout.list_item_metrics2, null);
                ViewHolder holder = new ViewHolder(view);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)view.getTag();
            TextView nameView = holder.getName();
            TextView value1View = holder.getValue1();
            TextView value2View = holder.getValue2();

            nameView.setText(dimension.name);
            value1View.setText(dimension.value1);
            value2View.setText(dimension.value2);

            return view;
        }
    }

    /**
     * One list row: value1 and value2 are the formatted values for the first and second manikin,
     * and position, isFavourite and applicationDimension give the sort order.
     */
    private class NEDimension2 {
        public String name;
        public int position;
        public String value1;
        public String value2;

        public boolean isFavourite;
        public boolean applicationDimension;
    }

    private class DimensionComparator implements Comparator<NEDimension2> {

        @Override
        public int compare(NEDimension2 d1, NEDimension2 d2) {
            // Builds a sort key from two three-character flags followed by the position as
            // zero-padded decimal text. For example, a favourite application dimension at position 4
            // gives "0000000000004", and a non-favourite user dimension at 12 gives "1111110000012",
            // so positions sort as numbers.
            String v1 = (d1.isFavourite ? "000" : "111") +
                    (d1.applicationDimension ? "000" : "111") +
                    String.format("%07d", d1.position);
            String v2 = (d2.isFavourite ? "000" : "111") +
                    (d2.applicationDimension ? "000" : "111") +
                    String.format("%07d", d2.position);

            // All keys are 13 characters long, so comparing the strings sorts favourites first,
            // then application rows before user rows, then by position, for positions up to
            // 9,999,999.
            return v1.compareTo(v2);
        }
    }

}

/*
 * Shows the user's 3D body model (manikin) on a GL surface and lets the user switch between a
 * normal menu mode, a view mode with body and costume option layers, and a gesture-help mode. On
 * create it loads the user from preferences. It then either renders the stored manikin at once or
 * runs a chain of Retrofit calls: manikin file, then hair file, then manikin info. Each step's
 * callback starts the next, and the chain falls back to a demo manikin on failure. Option choices
 * are saved in preferences and pushed to the renderer through CPPHelper.UpdateGLRendererView.
 * Sharing flows depend on the user's Action and ScanType fields and on "|"-joined sharing
 * parameters kept in preferences.
 */
package com.zenvador.zenvador;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvador.zenvador.integrationCPP.CPPHelper;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.network.ShareOnlineStoreRequest;
import com.zenvador.zenvador.network.ShareResponse;
import com.zenvador.zenvador.openGL.ManikinGLSurfaceView;
import com.zenvador.zenvador.utils.FileUtils;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringTokenizer;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Relies on members it does not declare, so they come from BaseActivity: the preferences object,
 * startProgress/stopProgress, showAlert and getAuthHeader are used throughout without being
 * defined here.
 */
public class NEManikinContainerActivity extends BaseActivity {

    static final String TAG = "NEManikinContainerActivity";
    /**
     * Number of gesture-help pages the gesture adapter reports; onPageSelected only highlights
     * indicators for positions 0 to 3, so raising this needs more indicator views too.
     */
    static final int PAGE_GESTURE_COUNT = 4;

    /**
     * Filled from the default display in onCreate before first use; its widthPixels sets the menu
     * pager's side padding and its density turns the dp values of the button animations into
     * pixels.
     */
    private DisplayMetrics metrics = new DisplayMetrics ();

    private View viewBG;
    private View viewDivider;

    private RelativeLayout layerBody;
    private RelativeLayout layerCostume;

    private ImageButton imageButtonBody;
    private ImageButton imageButtonCostume;
    private TextView textViewBodyTitle;
    private TextView textViewTitleCostume;

    /**
     * buttonGesture is visible only in gesture mode and buttonGesture1 only in view mode; both
     * just reveal layoutGesture, which gesturesClose hides again.
     */
    View buttonGesture, buttonGesture1;
    View layoutGesture;
    public ViewPager pagerGestures;
    ImageView gestureIndicator1;
    ImageView gestureIndicator2;
    ImageView gestureIndicator3;
    ImageView gestureIndicator4;
    private PagerAdapter gestureAdapter;

    /**
     * Static, so the pager is shared through the class rather than owned by one instance; it is
     * replaced each time onCreate runs.
     */
    protected static ViewPager pager;
    private PagerAdapter pagerAdapter;

    private View imageButtonShare;

    /**
     * These two flags record which option layer is open; the show and close methods pick their
     * start margins from them, so they must stay in step with the actual button positions.
     */
    private boolean isShowingBodyLayer = false;
    private boolean isShowingCostumeLayer = false;

    private LinearLayout container_hair;
    private ImageView hair1;
    private ImageView hair2;
    private ImageView hair3;
    private ImageView hair4;

    private LinearLayout container_face;
    private ImageView face1;
    private ImageView face2;
    private ImageView face3;
    private ImageView face4;
    private ImageView face5;

    private LinearLayout container_costume;
    private ImageView costume1;
    private ImageView costume2;

    private Switch switchGlossy;

    private TextView textViewRequestCount;

    /**
     * Static and read by setNameManikin, onResume and the alert callbacks; when it is null those
     * paths finish the activity, and the sharing alerts set it to null themselves before
     * finishing.
     */
    public static NEUser user;

    private AlertDialog alert;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must
     * differ from the others and from the BodyShareActivity codes checked there.
     */
    public static int SCAN_REQUEST = 500;
    public static int BODY_TRACKING_REQUEST = 300;
    private static int MORE_REQUEST = 400;
    public static int BODIES_REQUEST = 100;
    public static int DIMENSIONS_REQUEST = 200;

    /**
     * Checked once in getManikinInfo after a manikin loads; when set it shows a low-quality
     * warning and is reset to false so the warning appears only once per setting.
     */
    public static boolean lowQuality;

    private ManikinGLSurfaceView glview;

    /**
     * Resets the camera by running a View Animation on the GL view as a 1500 ms timer. Each frame
     * blends the captured start values toward the renderer's initial angles and zoom. For example,
     * theta 90 with an initial theta of 0 at interpolatedTime 0.5 gives 45. Each frame also calls
     * requestRender so the change is drawn.
     */
    public static void animGLtoStart(final ManikinGLSurfaceView glview){
        // Start values are captured once, before the animation starts, so the blend runs from
        // where the model was when the reset began.
        final float xangle = glview.getRenderer().getAngleTheta();
        final float xangleto = glview.getRenderer().mInitialAngleTheta;
        final float yangle = glview.getRenderer().getAnglePhi();
        final float yangleto = glview.getRenderer().mInitialAnglePhi;
        final float zoom = glview.getRenderer().getScale();
        final float zoomto = glview.getRenderer().mInitialZoomLevel;
        final float panx = glview.getRenderer().getPanX();
        final float pany = glview.getRenderer().getPanY();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                glview.getRenderer().setAngle(xangle*(1-interpolatedTime)+xangleto*interpolatedTime,yangle*(1-interpolatedTime)+yangleto*interpolatedTime);
                glview.getRenderer().setScale(zoom*(1-interpolatedTime)+zoomto*interpolatedTime);
                // Pan has no stored initial value and simply shrinks to zero: a pan of 40 is 20
                // halfway and 0 at the end.
                glview.getRenderer().setPan(panx*(1-interpolatedTime),pany*(1-interpolatedTime));

                glview.requestRender();
            }
        };
        anim.setDuration(1500);
        glview.startAnimation(anim);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Assigns the static user field, so every other reader of NEManikinContainerActivity.user
        // sees this instance's user.
        this.user = preferences.getUser ();
        // Without a stored user there is nothing to show; returning before setContentView means
        // none of the views below are looked up.
        if (this.user == null) {
            finish ();
            return;
        }

        FileUtils.initResManikin (this);
        setContentView (R.layout.activity_ne_mankin_container);
        // Must run before the padding is computed below and before any button animation converts
        // dp through metrics.density.
        getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
        preferences.getYKeys ();

        // Sharing parameters from an earlier session are cleared; getSharingInfo, called further
        // down, sets them again when the user has an Action and ScanType.
        preferences.setOnlineSharingParams (null);
        preferences.setScanSharingParams(null);
        // Without a sharing action, one-position mode is switched on; shareScan later reads this
        // flag to decide how many photo files it expects.
        if (this.user.ScanType == null || this.user.Action == null) {
            preferences.setIsOnePos(true);
        }

        glview = findViewById (R.id.glview);
        // The listener returns false, so the GL view still gets every touch for its own handling;
        // the GestureDetector only watches for a double tap, which resets the camera.
        glview.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(NEManikinContainerActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    animGLtoStart(glview);
                    return super.onDoubleTap(e);
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        pagerAdapter = new MyFragmentPagerAdapter (getSupportFragmentManager ());
        pager = findViewById (R.id.pager);
        pager.setAdapter (pagerAdapter);
        // Selecting any menu page also resets the camera, so each menu starts from the initial
        // view.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                animGLtoStart(glview);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Fills the name labels from the user before any manikin loads; getManikinInfo and
        // setDemoManikin call it again once a manikin is known.
        setNameManikin ();

        // Starts either the immediate render of a known manikin or the download chain; both show
        // progress until the model is ready.
        getLastManikinWithPath ();

        layoutGesture = findViewById(R.id.layoutGesture);
        buttonGesture = findViewById(R.id.buttonGesture);
        buttonGesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 layoutGesture.setVisibility(View.VISIBLE);
            }
        });
        buttonGesture1 = findViewById(R.id.buttonGesture1);
        buttonGesture1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutGesture.setVisibility(View.VISIBLE);
            }
        });

        pagerGestures = findViewById(R.id.pagerGestures);
        gestureAdapter = new NEManikinContainerActivity.MyFragmentGesturePagerAdapter (getSupportFragmentManager());
        pagerGestures.setAdapter(gestureAdapter);
        gestureIndicator1 = findViewById(R.id.gestureIndicator1);
        gestureIndicator2 = findViewById(R.id.gestureIndicator2);
        gestureIndicator3 = findViewById(R.id.gestureIndicator3);
        gestureIndicator4 = findViewById(R.id.gestureIndicator4);
        // Keeps the four dot indicators in step with the gesture pages.
        pagerGestures.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // All four dots are reset to gray first, then only the selected page's dot is
                // drawn with shape_wait, so exactly one dot stands out for positions 0 to 3.
                gestureIndicator1.setImageResource(R.drawable.shape_gray);
                gestureIndicator2.setImageResource(R.drawable.shape_gray);
                gestureIndicator3.setImageResource(R.drawable.shape_gray);
                gestureIndicator4.setImageResource(R.drawable.shape_gray);
                if(position==0) gestureIndicator1.setImageResource(R.drawable.shape_wait);
                else if(position==1) gestureIndicator2.setImageResource(R.drawable.shape_wait);
                else if(position==2) gestureIndicator3.setImageResource(R.drawable.shape_wait);
                else if(position==3) gestureIndicator4.setImageResource(R.drawable.shape_wait);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        findViewById(R.id.gesturesClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutGesture.setVisibility(View.GONE);
            }
        });

        // The side padding is 23.5 percent of the screen width on each side. On a 1080 px wide
        // screen that is 253 px per side, and with clipToPadding off the neighbouring pages show
        // inside that padding.
        int margin = (int) (metrics.widthPixels * 0.235);
        pager.setClipToPadding (false);
        pager.setPadding (margin, 0, margin, 0);

        // A user with no business name starts on page 1 instead of page 0.
        if (user.businessName == null) {
            pager.setCurrentItem(1);
        }


        // Sharing setup runs only when both fields are present, the same pair that onCreate
        // checked above for the one-position flag.
        if (user.ScanType != null && user.Action != null) {
            getSharingInfo ();
        }

        findViewById (R.id.imageButtonMenu).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                showBodies ();
            }
        });

        findViewById (R.id.imageButtonMore).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                Intent intent = new Intent (NEManikinContainerActivity.this, MoreActivity.class);
                startActivityForResult (intent, MORE_REQUEST);
            }
        });

        findViewById (R.id.textViewMenuView).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // Returns to normal mode and re-renders if a manikin is loaded; with no manikin
                // only the layout changes.
                NEManikinContainerActivity.this.showViewMenu (false, false);

                if (user.currentManikin != null) {
                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                }
            }
        });

        // The dressing view's title opens the clothes collections to try on the current body.
        findViewById (R.id.textViewTitleView).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                startActivity (new Intent (NEManikinContainerActivity.this, VirtualClothesActivity.class));
            }
        });

        imageButtonBody = (ImageButton) findViewById (R.id.imageButtonBody);
        imageButtonBody.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                NEManikinContainerActivity.this.showBodyLayer ();
            }
        });
        imageButtonCostume = (ImageButton) findViewById (R.id.imageButtonCostume);
        imageButtonCostume.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                NEManikinContainerActivity.this.showCostumeLayer ();
            }
        });

        layerBody = (RelativeLayout) findViewById (R.id.layerBody);
        layerCostume = (RelativeLayout) findViewById (R.id.layerCostume);

        textViewBodyTitle = findViewById (R.id.textViewBodyTitle);
        textViewBodyTitle.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                NEManikinContainerActivity.this.showBodyLayer ();
            }
        });

        textViewTitleCostume = (TextView) findViewById (R.id.textViewTitleCostume);
        textViewTitleCostume.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                NEManikinContainerActivity.this.showCostumeLayer ();
            }
        });

        findViewById (R.id.textViewBodyClose).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                NEManikinContainerActivity.this.closeBodyLayer ();
            }
        });
        findViewById (R.id.textViewCostumeClose).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                NEManikinContainerActivity.this.closeCostumeLayer ();
            }
        });

        container_hair = (LinearLayout) findViewById (R.id.container_hair);
        hair1 = (ImageView) findViewById (R.id.hair1);
        hair2 = (ImageView) findViewById (R.id.hair2);
        hair3 = (ImageView) findViewById (R.id.hair3);
        hair4 = (ImageView) findViewById (R.id.hair4);
        // The hair row starts from the saved hair texture; colorizeHair also picks male or female
        // thumbnails and hides options the body texture does not allow.
        this.colorizeHair (preferences.getTextureHair ().ordinal ());
        hair1.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // A tap on the option already selected does nothing, which avoids an extra render.
                if (preferences.getTextureHair ().ordinal () != 0) {
                    NEManikinContainerActivity.this.colorizeHair (0);
                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                }
            }
        });
        hair2.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (preferences.getTextureHair ().ordinal () != 1) {
                    NEManikinContainerActivity.this.colorizeHair (1);
                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                }
            }
        });
        hair3.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (preferences.getTextureHair ().ordinal () != 2) {
                    NEManikinContainerActivity.this.colorizeHair (2);
                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                }
            }
        });
        hair4.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (preferences.getTextureHair ().ordinal () != 3) {
                    NEManikinContainerActivity.this.colorizeHair (3);
                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                }
            }
        });

        container_face = (LinearLayout) findViewById (R.id.container_face);
        face1 = (ImageView) findViewById (R.id.face1);
        face2 = (ImageView) findViewById (R.id.face2);
        face3 = (ImageView) findViewById (R.id.face3);
        face4 = (ImageView) findViewById (R.id.face4);
        face5 = (ImageView) findViewById (R.id.face5);
        this.colorizeBody (preferences.getTextureBody ().ordinal ());
        face1.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (preferences.getTextureBody ().ordinal () != 0) {
                    NEManikinContainerActivity.this.colorizeBody (0);
                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                }
            }
        });
        face2.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (preferences.getTextureBody ().ordinal () != 1) {
                    NEManikinContainerActivity.this.colorizeBody (1);
                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                }
            }
        });
        // The remaining three body options have no already-selected check, so tapping the current
        // one re-applies and re-renders it.
        face3.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                NEManikinContainerActivity.this.colorizeBody (2);
                CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
            }
        });
        face4.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                NEManikinContainerActivity.this.colorizeBody (3);
                CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
            }
        });
        face5.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                NEManikinContainerActivity.this.colorizeBody (4);
                CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
            }
        });

        container_costume = (LinearLayout) findViewById (R.id.container_costume);
        costume1 = (ImageView) findViewById (R.id.costume1);
        costume2 = (ImageView) findViewById (R.id.costume2);
        // The costume row starts from the user's wearing-clothes flag: true maps to position 1,
        // false to position 0.
        this.colorizeCostume (user.isWearingClothes ? 1 : 0);
        costume1.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // costume1 stands for no clothes, so it acts only when clothes are on; costume2
                // below acts only when they are off.
                if (user.isWearingClothes) {
                    NEManikinContainerActivity.this.colorizeCostume (0);
                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                }
            }
        });
        costume2.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (!user.isWearingClothes) {
                    NEManikinContainerActivity.this.colorizeCostume (1);
                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                }
            }
        });

        viewBG = findViewById (R.id.viewBG);
        viewDivider = findViewById (R.id.viewDivider);

        imageButtonShare = findViewById (R.id.imageButtonShare);
        imageButtonShare.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                // Sharing needs a loaded manikin. On bodies tab 1 it is refused with an alert;
                // otherwise only the id, name and weight are copied into a fresh NEManikin passed
                // to BodyShareActivity.
                if (user.currentManikin != null) {
                    if (preferences.getBodiesTab() == 1) {
                        showAlert (NEManikinContainerActivity.this, getString (R.string.SHARING_IMPOSSIBLE_TITLE), getString (R.string.SHARING_IMPOSSIBLE_BODY), getString (R.string.OK));
                    } else {
                        Intent intent = new Intent (NEManikinContainerActivity.this, BodyShareActivity.class);
                        NEManikin manikin = new NEManikin ();
                        manikin.humId = user.currentManikin.humId;
                        manikin.name = user.currentManikin.name;
                        manikin.weight = user.currentManikin.weight;
                        intent.putExtra (BodyShareActivity.MANIKIN, manikin);
                        startActivity (intent);
                    }
                }
            }
        });

        switchGlossy = (Switch) findViewById (R.id.switchGlossy);
        // The switch starts from the stored glossy setting; each change is saved before the
        // re-render so the renderer reads the new value.
        switchGlossy.setChecked (NEManikinContainerActivity.this.preferences.getIsGlossy());
        switchGlossy.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (CompoundButton compoundButton, boolean b) {
                preferences.setIsGlossy (b);
                CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
            }
        });

        // The pending-grants badge; updateGrantBadge sets its visibility and text.
        textViewRequestCount = (TextView) findViewById (R.id.textViewRequestCount);
    }

    /**
     * Opens the bodies list; its result is handled under BODIES_REQUEST in onActivityResult.
     */
    private void showBodies () {
        Intent intent = new Intent (this, BodiesActivity.class);
        startActivityForResult (intent, BODIES_REQUEST);
    }

    /**
     * Highlights the hair option at position and saves the matching TextureHair value. position
     * indexes TextureHair.values(), so it must lie inside that enum's range. Thumbnails follow the
     * current manikin's gender, or the user's gender when no manikin is loaded.
     */
    private void colorizeHair (int position) {
        for (int i = 0; i < container_hair.getChildCount (); i++) {
            if (i == position) {
                container_hair.getChildAt (i).setBackground (getDrawable (R.drawable.round_sceen_color));
            } else {
                container_hair.getChildAt (i).setBackground (getDrawable (R.drawable.round_sceen));
            }
        }
        preferences.setTextureHair (NEManikin.TextureHair.values ()[position]);

        if ((user.currentManikin != null && user.currentManikin.gender == NEManikin.Gender.GenderFemale) ||
                (user.currentManikin == null && user.gender == NEManikin.Gender.GenderFemale)) {
            hair1.setImageResource (R.mipmap.woman_no_hair);
            hair2.setImageResource (R.mipmap.woman_blond_hair);
            hair3.setImageResource (R.mipmap.woman_brown_hair);
            hair4.setImageResource (R.mipmap.woman_black_hair);
        } else {
            hair1.setImageResource (R.mipmap.man_nohair);
            hair2.setImageResource (R.mipmap.man_blond_hair);
            hair3.setImageResource (R.mipmap.man_brown_hair);
            hair4.setImageResource (R.mipmap.man_black_hair);
        }

        // Body textures with an ordinal above 1 (the third to fifth face options) allow only the
        // first hair option. That child is highlighted and the other three hidden, even though the
        // stored hair texture stays at position.
        if (preferences.getTextureBody ().ordinal () > 1) {
            container_hair.getChildAt (0).setBackground (getDrawable (R.drawable.round_sceen_color));
            hair2.setVisibility (View.GONE);
            hair3.setVisibility (View.GONE);
            hair4.setVisibility (View.GONE);
        } else {
            hair2.setVisibility (View.VISIBLE);
            hair3.setVisibility (View.VISIBLE);
            hair4.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Highlights the body option at position, saves the matching TextureBody, and swaps the five
     * thumbnails by gender, as colorizeHair does.
     */
    private void colorizeBody (int position) {
        for (int i = 0; i < container_face.getChildCount (); i++) {
            if (i == position) {
                container_face.getChildAt (i).setBackground (getDrawable (R.drawable.round_sceen_color));
            } else {
                container_face.getChildAt (i).setBackground (getDrawable (R.drawable.round_sceen));
            }
        }

        preferences.setTextureBody (NEManikin.TextureBody.values ()[position]);

        if ((user.currentManikin != null && user.currentManikin.gender == NEManikin.Gender.GenderFemale) ||
                (user.currentManikin == null && user.gender == NEManikin.Gender.GenderFemale)) {
            face1.setImageResource (R.mipmap.wtw);
            face2.setImageResource (R.mipmap.wtb);
            face3.setImageResource (R.mipmap.wng);
            face4.setImageResource (R.mipmap.wnw);
            face5.setImageResource (R.mipmap.wnb);
        } else {
            face1.setImageResource (R.mipmap.mtw);
            face2.setImageResource (R.mipmap.mtb);
            face3.setImageResource (R.mipmap.mng);
            face4.setImageResource (R.mipmap.mnw);
            face5.setImageResource (R.mipmap.mnb);
        }
        // Hair and costume are refreshed after setTextureBody above, so their visibility checks
        // read the new body texture. For example, choosing the third option hides hair options 2
        // to 4 at once.
        this.colorizeHair (preferences.getTextureHair ().ordinal ());
        this.colorizeCostume (user.isWearingClothes ? 1 : 0);
    }

    /**
     * The null guard covers calls made before onCreate has found the costume row.
     */
    private void colorizeCostume (int position) {
        if (container_costume == null) {
            return;
        }

        for (int i = 0; i < container_costume.getChildCount (); i++) {
            if (i == position) {
                container_costume.getChildAt (i).setBackground (getDrawable (R.drawable.round_sceen_color));
            } else {
                container_costume.getChildAt (i).setBackground (getDrawable (R.drawable.round_sceen));
            }
        }

        // Position 0 means no clothes: position 1 sets isWearingClothes to true and position 0
        // sets it to false, changing the user object that the click handlers test.
        user.isWearingClothes = position != 0;
        if ((user.currentManikin != null && user.currentManikin.gender == NEManikin.Gender.GenderFemale) ||
                (user.currentManikin == null && user.gender == NEManikin.Gender.GenderFemale)) {
            costume1.setImageResource (R.mipmap.no_slip);
            costume2.setImageResource (R.mipmap.slip);
        } else {
            costume1.setImageResource (R.mipmap.no_boxer);
            costume2.setImageResource (R.mipmap.boxer);
        }

        // As with hair, body textures above ordinal 1 leave only the first costume option,
        // highlighted, and hide the second.
        if (preferences.getTextureBody ().ordinal () > 1) {
            container_costume.getChildAt (0).setBackground (getDrawable (R.drawable.round_sceen_color));
            costume2.setVisibility (View.GONE);
        } else {
            costume2.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Asks the server for the number of new sharing grants, which arrives only in the response
     * header read below. A missing header counts as 0. The count is stored in preferences, which
     * showViewMenu reads later, and it is shown on the badge. A failed call leaves both unchanged.
     */
    private void updateSharedManikins () {
        if (user == null) {
            return;
        }
        ZenvadorAPI apiService;

        // If no API client can be built, the update is skipped silently.
        try {
            apiService = Preferences.getClient ()
                    .create (ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        Call<Void> call = apiService.getFriendSharingNotificationCountWithSuccess (user.userId + "", getAuthHeader ());

        call.enqueue (new Callback<Void> () {
            @Override
            public void onResponse (Call<Void> call, retrofit2.Response<Void> response) {
                String countHeader = response.headers().get("ntws-newgrants-count");
                int count = 0;
                if (countHeader != null) {
                    count = Integer.parseInt(countHeader);
                }
                preferences.setPendingGrantsCount(count);
                updateGrantBadge(count);
            }

            @Override
            public void onFailure (Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * The badge shows only when the count is non-zero and the menu pager is visible. For example,
     * 3 grants with the pager showing display "3". Zero, or a hidden pager, hides it.
     */
    private void updateGrantBadge (int count) {
        if (count != 0 && pager.getVisibility () == View.VISIBLE) {
            textViewRequestCount.setVisibility (View.VISIBLE);
            textViewRequestCount.setText (count + "");
        } else {
            textViewRequestCount.setVisibility (View.GONE);
        }
    }

    /**
     * Fetches pending share requests and stores the body as it comes; a null body, as Retrofit
     * returns for a non-success response, is stored as null.
     */
    private void loadShareRequests () {
        ZenvadorAPI apiService;

        try {
            apiService = Preferences.getClient ()
                    .create (ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        Call<List<ShareResponse>> call = apiService.loadShareRequests (getAuthHeader ());

        call.enqueue (new Callback<List<ShareResponse>> () {
            @Override
            public void onResponse (Call<List<ShareResponse>> call, retrofit2.Response<List<ShareResponse>> response) {
                preferences.setShareRequest (response.body ());
            }

            @Override
            public void onFailure (Call<List<ShareResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * With a manikin already set, it is rendered on a worker thread while progress shows, and no
     * network call is made. Otherwise the last manikin file is downloaded, and the chain goes on
     * to getLastHairWithPath and then getManikinInfo.
     */
    private void getLastManikinWithPath () {
        if (user.currentManikin != null) {
            new Thread (new Runnable () {
                @Override
                public void run () {
                    // The worker thread cannot touch views, so starting and stopping the progress
                    // display are posted to the UI thread around the render.
                    NEManikinContainerActivity.this.runOnUiThread (new Runnable () {
                        @Override
                        public void run () {
                            startProgress ("");
                        }
                    });

                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);

                    NEManikinContainerActivity.this.runOnUiThread (new Runnable () {
                        @Override
                        public void run () {
                            NEManikinContainerActivity.this.stopProgress ();
                        }
                    });
                }
            }).start ();

            return;
        }

        ZenvadorAPI apiService;

        try {
            apiService = Preferences.getClient ()
                    .create (ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }


        // Progress started here is stopped in getManikinInfo's response or failure callbacks at
        // the end of the chain.
        startProgress ("");

        Call<ResponseBody> call = apiService.getLastManikinWithPath (String.valueOf (user.userId), getAuthHeader ());

        call.enqueue (new Callback<ResponseBody> () {
            @Override
            public void onResponse (Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // A missing HumId header means the server has no stored manikin; the chain still
                // goes on to the hair step with null id and path.
                String HumId = response.headers ().get ("NTWS-HumId");
                if (HumId == null) {
                    getLastHairWithPath (null, null);
                    return;
                }

                // The file lands at filesDir/data/user_<userId>/hum_<HumId>/manikin_<HumId>.hcd.
                // For user 7 and HumId 42 that is data/user_7/hum_42/manikin_42.hcd. Each folder
                // is created one level at a time because mkdir needs its parent to exist.
                String cartella = NEManikinContainerActivity.this.getFilesDir().getAbsolutePath () + "/data";
                File fileData = new File (cartella);
                if (!fileData.isDirectory ()) {
                    fileData.mkdir ();
                }

                cartella = fileData.getAbsolutePath () + "/user_" + user.userId;
                File fileUser = new File (cartella);
                if (!fileUser.isDirectory ()) {
                    fileUser.mkdir ();
                }

                cartella = fileUser.getAbsolutePath () + "/hum_" + HumId;
                File fileHum = new File (cartella);
                if (!fileHum.isDirectory ()) {
                    fileHum.mkdir ();
                }

                cartella = fileHum.getAbsolutePath () + "/manikin_" + HumId + ".hcd";

                File manikinFile = new File (cartella);

                NEManikinContainerActivity.this.writeResponseBodyToDisk (response.body (), manikinFile);

                // Passes the id and manikin path on so the hair step can store its file next to
                // the manikin.
                getLastHairWithPath (HumId, manikinFile.getAbsolutePath ());


            }

            @Override
            public void onFailure (Call<ResponseBody> call, Throwable t) {
                getLastHairWithPath (null, null);
            }
        });
    }

    /**
     * Downloads the last hair file for the user. The header is only tested for presence, and the
     * folder and file name come from the HumId argument. Without a header, or on failure,
     * getManikinInfo is called with no hair path.
     */
    private void getLastHairWithPath (String HumId, String hcdFilePath) {
        ZenvadorAPI apiService;

        try {
            apiService = Preferences.getClient ()
                    .create (ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        Call<ResponseBody> call = apiService.getLastHairWithPath (String.valueOf (user.userId), getAuthHeader ());

        call.enqueue (new Callback<ResponseBody> () {
            @Override
            public void onResponse (Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.headers ().get ("NTWS-HumId") == null) {
                    getManikinInfo (HumId, hcdFilePath, null, false);
                    return;
                }

                String cartella = NEManikinContainerActivity.this.getFilesDir().getAbsolutePath () + "/data";
                File fileData = new File (cartella);
                if (!fileData.isDirectory ()) {
                    fileData.mkdir ();
                }

                cartella = fileData.getAbsolutePath () + "/user_" + user.userId;
                File fileUser = new File (cartella);
                if (!fileUser.isDirectory ()) {
                    fileUser.mkdir ();
                }

                // The folder is built from the HumId passed in from the manikin step, not from
                // this response's header.
                cartella = fileUser.getAbsolutePath () + "/hum_" + HumId;
                File fileHum = new File (cartella);
                if (!fileHum.isDirectory ()) {
                    fileHum.mkdir ();
                }

                cartella = fileHum.getAbsolutePath () + "/hair_" + HumId + ".hcf";

                File hairFile = new File (cartella);

                // A hair file that could not be written is passed on as no hair, as when the header is missing.
                boolean written = NEManikinContainerActivity.this.writeResponseBodyToDisk (response.body (), hairFile);

                getManikinInfo (HumId, hcdFilePath, written ? hairFile.getAbsolutePath () : null, false);


            }

            @Override
            public void onFailure (Call<ResponseBody> call, Throwable t) {
                getManikinInfo (HumId, hcdFilePath, null, false);
            }
        });
    }

    /**
     * Fetches the manikin's JSON info and builds an NEManikin from it plus the downloaded file
     * paths. The manikin is then stored in preferences and in the static user and rendered. Any
     * parse failure, a null body or a failed call falls back to the demo manikin. afterScan is
     * true only for the SCAN_REQUEST path, which also runs the post-scan sharing steps.
     */
    private void getManikinInfo (final String HumId, final String hcdFilePath, final String hcfFilePath, final boolean afterScan) {
        ZenvadorAPI apiService;


        try {
            apiService = Preferences.getClient ().create (ZenvadorAPI.class);
        } catch (Exception e) {
            // Without an API client the demo manikin is shown at once.
            setDemoManikin ();
            return;
        }

        Call<ResponseBody> call = apiService.getManikinInfo (String.valueOf (user.userId), HumId, getAuthHeader ());
        call.enqueue (new Callback<ResponseBody> () {
            @Override
            public void onResponse (Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Ends the progress that getLastManikinWithPath started; the worker thread below
                // starts its own for the render.
                stopProgress ();

                ResponseBody responseBody = response.body ();

                if (responseBody != null) {
                    try {
                        JSONObject jsonRootObject = new JSONObject (responseBody.string ());

                        final NEManikin manikin = new NEManikin ();
                        if (jsonRootObject.has ("Id")) {
                            manikin.humId = jsonRootObject.getInt ("Id");
                        } else if (jsonRootObject.has ("HumId")) {
                            manikin.humId = jsonRootObject.getInt ("HumId");
                        }

                        if (jsonRootObject.has ("Name")) {
                            manikin.name = jsonRootObject.getString ("Name");
                        }

                        if (jsonRootObject.has ("Created")) {
                            manikin.creationDate = jsonRootObject.getString ("Created");
                        }
                        if (jsonRootObject.has ("Height")) {
                            // Height and weight are divided by 1000 into floats, so a Height of
                            // 1750 becomes 1.75.
                            manikin.height = (float) (jsonRootObject.getDouble ("Height") / 1000);
                        }
                        if (jsonRootObject.has ("Weight")) {
                            manikin.weight = (float) (jsonRootObject.getDouble ("Weight") / 1000);
                        }

                        manikin.hcdFilePath = hcdFilePath;
                        manikin.hcfFilePath = hcfFilePath;
                        // The HumId argument overrides any Id or HumId read from the JSON. A null
                        // HumId makes parseInt throw NumberFormatException, which the catch below
                        // turns into the demo manikin.
                        manikin.humId = Integer.parseInt (HumId);
                        manikin.userId = user.userId;
                        // Gender comes from the user, not the JSON, so the gender-dependent
                        // thumbnails stay consistent with the user.
                        manikin.gender = user.gender;

                        new Thread (new Runnable () {
                            @Override
                            public void run () {
                                NEManikinContainerActivity.this.runOnUiThread (new Runnable () {
                                    @Override
                                    public void run () {
                                        NEManikinContainerActivity.this.startProgress ("");
                                    }
                                });

                                // The stored copy is re-read, changed and saved so the new current
                                // manikin persists; the static user is updated separately so this
                                // screen sees it too.
                                NEUser user = preferences.getUser();
                                user.currentManikin = manikin;
                                preferences.setUser(user);
                                NEManikinContainerActivity.this.user.currentManikin = manikin;

                                CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);

                                NEManikinContainerActivity.this.runOnUiThread (new Runnable () {
                                    @Override
                                    public void run () {
                                        setNameManikin ();

                                        // Post-scan sharing: stored online-sharing parameters lead
                                        // either to a linked-user success alert or to a share
                                        // confirmation; otherwise a business name alone gives the
                                        // success alert.
                                        if (afterScan == true) {
                                            String params = preferences.getOnlineSharingParams ();
                                            if (params != null) {
                                                // With Action and ScanType set, closing the alert
                                                // clears the stored user and all sharing state and
                                                // finishes, so the next onCreate finds no user.
                                                if (NEManikinContainerActivity.user.Action != null && NEManikinContainerActivity.user.ScanType != null) {
                                                    showAlert (NEManikinContainerActivity.this,
                                                            getString (R.string.SHARE_SUCCESS),
                                                            getString (R.string.ANDROID_ALERT_TITLE_LINKED_USER) + NEManikinContainerActivity.user.businessName, getString (R.string.OK), new AlertCallback () {
                                                                @Override
                                                                public void onCompleted () {
                                                                    preferences.setUser (null);
                                                                    preferences.setOnlineSharingParams (null);
                                                                    preferences.setScanSharingParams (null);
                                                                    preferences.setIsOnePos(true);


                                                                    NEManikinContainerActivity.user = null;
                                                                    NEManikinContainerActivity.this.finish ();
                                                                }
                                                            });

                                                } else {
                                                    // The params hold "userId|businessName", as
                                                    // getSharingInfo writes them. For example, "15|Shop"
                                                    // gives userId 15 and the name "Shop", and
                                                    // confirmShare then offers to share the new manikin.
                                                    StringTokenizer tokens = new StringTokenizer (params, "|");

                                                    int userId = Integer.parseInt (tokens.nextToken ());
                                                    String businessName = tokens.nextToken ();

                                                    confirmShare (userId, manikin.humId, businessName);

                                                }
                                                // Cleared right after use, so the sharing step runs
                                                // once per stored parameter set.
                                                preferences.setOnlineSharingParams (null);
                                            } else if (NEManikinContainerActivity.user.businessName != null) {
                                                stopProgress ();
                                                showAlert (NEManikinContainerActivity.this,
                                                        getString (R.string.SHARE_SUCCESS),
                                                        getString (R.string.ANDROID_ALERT_TITLE_LINKED_USER) + NEManikinContainerActivity.user.businessName, getString (R.string.OK), new AlertCallback () {
                                                            @Override
                                                            public void onCompleted () {
                                                                preferences.setUser (null);
                                                                preferences.setOnlineSharingParams (null);
                                                                preferences.setScanSharingParams (null);
                                                                preferences.setIsOnePos(true);



                                                                NEManikinContainerActivity.user = null;
                                                                NEManikinContainerActivity.this.finish ();
                                                            }
                                                        });
                                            } else {
                                                stopProgress ();
                                            }
                                        } else {
                                            stopProgress ();
                                        }

                                        // Runs after the sharing branches in every case, so the
                                        // warning can appear on top of a sharing alert.
                                        if (lowQuality) {
                                            lowQuality = false;
                                            BaseActivity.showAlert (NEManikinContainerActivity.this, "Warning!", getString (R.string.ANDROID_ALERT_LOW_QUALITY), getString (R.string.OK));
                                        }
                                    }
                                });
                            }
                        }).start ();
                    } catch (JSONException e) {
                        // JSON, read and number errors all end in the demo manikin, so the screen
                        // always has something to render after a response.
                        setDemoManikin ();
                        e.printStackTrace ();
                    } catch (IOException e) {
                        setDemoManikin ();
                        e.printStackTrace ();
                    } catch (NumberFormatException e) {
                        setDemoManikin ();
                        e.printStackTrace ();
                    }
                } else {
                    setDemoManikin ();
                }
            }

            @Override
            public void onFailure (Call<ResponseBody> call, Throwable t) {
                setDemoManikin ();
                stopProgress ();
            }
        });
    }

    /**
     * Picks the first demo manikin for female users and the second otherwise. It saves it as the
     * current manikin in preferences and the static user, renders it, and greets users who have no
     * business name.
     */
    private void setDemoManikin () {
        int index = this.user.gender == NEManikin.Gender.GenderFemale ? 0 : 1;
        final NEManikin demoManikin = NEManikin.demoManikin (this, NEManikin.DemoManikinEnum.values ()[index]);

        NEUser user = preferences.getUser();
        user.currentManikin = demoManikin;
        preferences.setUser(user);
        this.user.currentManikin = demoManikin;

        setNameManikin ();
        CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
        if (NEManikinContainerActivity.user.businessName == null)
        {
            showAlert(this, null, getString (R.string.NEW_USER_GREETING_ALERT), getString (R.string.OK));
        }
    }

    /**
     * Copies the response body to file in 4096-byte chunks and returns true after flushing. Any
     * IOException while copying, or while closing in the finally block, returns false. Callers use
     * the result to decide whether to pass the file path on.
     */
    private boolean writeResponseBodyToDisk (ResponseBody body, File file) {
        try {
            InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
                byte[] fileReader = new byte[4096];

                // The length is used only in the progress log; OkHttp reports -1 when it is
                // unknown.
                long fileSize = body.contentLength ();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream ();
                outputStream = new FileOutputStream (file);

                // Keeps the first two bytes of the first chunk read.
                byte checkHeader[]=new byte[2];
                boolean lastHeader=false;
                // read returns -1 at end of stream, which breaks the loop; each other chunk is
                // written in full, for up to read bytes.
                while (true) {
                    final int read = inputStream.read (fileReader);

                    if(lastHeader == false){
                        System.arraycopy (fileReader, 0, checkHeader, 0, 2);
                        lastHeader=true;
                    }

                    if (read == -1) {
                        break;
                    }

                    outputStream.write (fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d ("ZenvadorAPI", "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                // the ZIP header check result is not used
                new String(checkHeader, StandardCharsets.US_ASCII).equalsIgnoreCase("PK");

                outputStream.flush ();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                // Both streams are closed even after an error; an exception from close is caught
                // by the outer try and also gives false.
                if (inputStream != null) {
                    inputStream.close ();
                }

                if (outputStream != null) {
                    outputStream.close ();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the screen's mode. (false, false) is normal mode, with menu pager, name, menu and more
     * buttons. (true, false) is view mode, with body, costume and gesture buttons and the dressing
     * title. (false, true) is gesture mode, with only the gesture button and view labels.
     */
    public void showViewMenu (boolean viewMode, boolean gestureMode) {
        findViewById (R.id.imageButtonMore).setVisibility (!viewMode && !gestureMode ? View.VISIBLE : View.INVISIBLE);
        pager.setVisibility (!viewMode && !gestureMode ? View.VISIBLE : View.INVISIBLE);

        // Entering normal mode resets the camera and brings back the share button, which the
        // option layers hide.
        if(pager.getVisibility () == View.VISIBLE) {
            animGLtoStart(glview);

            imageButtonShare.setVisibility (View.VISIBLE);
        }

        findViewById (R.id.textViewName).setVisibility (!viewMode && !gestureMode ? View.VISIBLE : View.INVISIBLE);

        findViewById (R.id.imageButtonMenu).setVisibility (!viewMode && !gestureMode ? View.VISIBLE : View.INVISIBLE);

        imageButtonBody.setVisibility (viewMode ? View.VISIBLE : View.INVISIBLE);
        imageButtonCostume.setVisibility (viewMode ? View.VISIBLE : View.INVISIBLE);
        buttonGesture1.setVisibility (viewMode ? View.VISIBLE : View.INVISIBLE);

        // Runs after the pager visibility is set above, because updateGrantBadge checks it; view
        // and gesture modes pass 0 to hide the badge.
        if (viewMode || gestureMode) {
            updateGrantBadge(0);
        } else {
            updateGrantBadge(preferences.getPendingGrantsCount());
        }
        textViewBodyTitle.setVisibility(View.INVISIBLE);
        textViewTitleCostume.setVisibility(View.INVISIBLE);

        viewBG.setVisibility(View.GONE);
        viewDivider.setVisibility(View.GONE);

        findViewById (R.id.textViewTitleView).setVisibility (viewMode ? View.VISIBLE : View.INVISIBLE);
        ((TextView)findViewById(R.id.textViewTitleView)).setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont ());

        findViewById (R.id.textViewNameView).setVisibility (viewMode || gestureMode ? View.VISIBLE : View.INVISIBLE);
        findViewById (R.id.textViewMenuView).setVisibility (viewMode || gestureMode ? View.VISIBLE : View.INVISIBLE);

        buttonGesture.setVisibility(gestureMode ? View.VISIBLE: View.INVISIBLE);


        // Normal mode closes both layers and puts the buttons back at their resting margins, 70 dp
        // for body and 16 dp for costume. The flags are cleared so the next show animates from
        // those margins.
        if (!viewMode && !gestureMode) {
            layerBody.setVisibility(View.INVISIBLE);
            layerCostume.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageButtonBody.getLayoutParams();
            layoutParams.bottomMargin = (int)(metrics.density * 70);
            imageButtonBody.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams)imageButtonCostume.getLayoutParams();
            layoutParams.bottomMargin = (int)(metrics.density * 16);
            imageButtonCostume.setLayoutParams(layoutParams);

            isShowingBodyLayer = false;
            isShowingCostumeLayer = false;
        }
    }

    /**
     * Opens the costume layer. The costume button slides from 16 dp to 101 dp. The body button
     * slides to 160 dp, from 270 dp if the body layer was open or from 70 dp otherwise. The layer
     * itself appears near the end of the 500 ms animation.
     */
    private void showCostumeLayer () {
        imageButtonShare.setVisibility (View.INVISIBLE);
        buttonGesture1.setVisibility (View.INVISIBLE);
        if (!isShowingCostumeLayer) {
            Animation a = new Animation () {
                @Override
                protected void applyTransformation (float interpolatedTime, Transformation t) {
                    // For example, at density 2.0 and interpolatedTime 0.5 the margin is 32 + 85 =
                    // 117 px.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageButtonCostume.getLayoutParams ();
                    layoutParams.bottomMargin = (int) (metrics.density * 16 + interpolatedTime * 85 * metrics.density);
                    imageButtonCostume.setLayoutParams (layoutParams);
                }
            };
            a.setDuration (500);
            imageButtonCostume.startAnimation (a);

            // The body layer is hidden at once and its flag cleared, so only one layer counts as
            // open.
            if (isShowingBodyLayer) {
                layerBody.setVisibility (View.INVISIBLE);

                Animation b = new Animation () {

                    @Override
                    protected void applyTransformation (float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageButtonBody.getLayoutParams ();
                        layoutParams.bottomMargin = (int) (metrics.density * 270 - interpolatedTime * 110 * metrics.density);
                        imageButtonBody.setLayoutParams (layoutParams);
                    }
                };
                b.setDuration (500);
                imageButtonBody.startAnimation (b);

                isShowingBodyLayer = false;
            } else {
                Animation b = new Animation () {
                    @Override
                    protected void applyTransformation (float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageButtonBody.getLayoutParams ();
                        layoutParams.bottomMargin = (int) (metrics.density * 70 + interpolatedTime * 90 * metrics.density);
                        imageButtonBody.setLayoutParams (layoutParams);
                    }
                };
                b.setDuration (500);
                imageButtonBody.startAnimation (b);
            }

            isShowingCostumeLayer = true;

            // Waits 450 ms on a worker thread so the layer appears just before the 500 ms slide
            // ends; the view changes are posted back to the UI thread.
            new Thread (new Runnable () {
                @Override
                public void run () {
                    try {
                        Thread.sleep (450);
                    } catch (InterruptedException e) {
                        e.printStackTrace ();
                    }
                    NEManikinContainerActivity.this.runOnUiThread (new Runnable () {
                        @Override
                        public void run () {
                            viewBG.setVisibility(View.VISIBLE);
                            viewDivider.setVisibility(View.VISIBLE);
                            layerCostume.setVisibility (View.VISIBLE);

                            textViewBodyTitle.setVisibility(View.VISIBLE);
                            textViewTitleCostume.setVisibility(View.VISIBLE);
                            // The active layer's title is black and the other title uses
                            // colorButtonBG, so both titles stay visible and either can switch
                            // layers.
                            textViewBodyTitle.setTextColor(getResources().getColor(R.color.colorButtonBG));
                            textViewTitleCostume.setTextColor(Color.parseColor("#000000"));
                        }
                    });
                }
            }).start ();
        }
    }

    /**
     * Opens the body layer. From the costume layer the body button moves from 155 to 270 dp and
     * the costume button from 96 to 16 dp. From no layer the body button moves from 70 to 270 dp.
     * The layer shows after 450 ms, as in showCostumeLayer.
     */
    private void showBodyLayer () {
        imageButtonShare.setVisibility (View.INVISIBLE);
        buttonGesture1.setVisibility (View.INVISIBLE);
        if (!isShowingBodyLayer) {
            if (isShowingCostumeLayer) {
                layerCostume.setVisibility (View.INVISIBLE);
                isShowingCostumeLayer = false;

                Animation a = new Animation () {

                    @Override
                    protected void applyTransformation (float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageButtonBody.getLayoutParams ();
                        layoutParams.bottomMargin = (int) (metrics.density * 155 + interpolatedTime * 115 * metrics.density);
                        imageButtonBody.setLayoutParams (layoutParams);
                    }
                };
                a.setDuration (500);
                imageButtonBody.startAnimation (a);

                Animation b = new Animation () {
                    @Override
                    protected void applyTransformation (float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageButtonCostume.getLayoutParams ();
                        layoutParams.bottomMargin = (int) (metrics.density * 96 - interpolatedTime * 80 * metrics.density);
                        imageButtonCostume.setLayoutParams (layoutParams);
                    }
                };
                b.setDuration (500);
                imageButtonCostume.startAnimation (b);
            } else {
                Animation a = new Animation () {

                    @Override
                    protected void applyTransformation (float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageButtonBody.getLayoutParams ();
                        layoutParams.bottomMargin = (int) (metrics.density * 70 + interpolatedTime * 200 * metrics.density);
                        imageButtonBody.setLayoutParams (layoutParams);
                    }
                };
                a.setDuration (500);
                imageButtonBody.startAnimation (a);
            }

            // Set before the delayed reveal, so a second tap during the animation is ignored by
            // the check above.
            isShowingBodyLayer = true;

            new Thread (new Runnable () {
                @Override
                public void run () {
                    try {
                        Thread.sleep (450);
                    } catch (InterruptedException e) {
                        e.printStackTrace ();
                    }
                    NEManikinContainerActivity.this.runOnUiThread (new Runnable () {
                        @Override
                        public void run () {
                            viewBG.setVisibility(View.VISIBLE);
                            viewDivider.setVisibility(View.VISIBLE);
                            layerBody.setVisibility (View.VISIBLE);

                            textViewBodyTitle.setVisibility(View.VISIBLE);
                            textViewTitleCostume.setVisibility(View.VISIBLE);
                            textViewBodyTitle.setTextColor(Color.parseColor("#000000"));
                            textViewTitleCostume.setTextColor(getResources().getColor(R.color.colorButtonBG));
                        }
                    });
                }
            }).start ();
        }
    }

    /**
     * Closes the body layer by sliding the body button from 270 dp back to 70 dp. The share and
     * gesture buttons are shown again even when no body layer was open.
     */
    private void closeBodyLayer () {
        imageButtonShare.setVisibility (View.VISIBLE);
        buttonGesture1.setVisibility (View.VISIBLE);
        if (isShowingBodyLayer) {
            layerBody.setVisibility (View.INVISIBLE);
            textViewBodyTitle.setVisibility(View.INVISIBLE);

            Animation a = new Animation () {

                @Override
                protected void applyTransformation (float interpolatedTime, Transformation t) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageButtonBody.getLayoutParams ();
                    layoutParams.bottomMargin = (int) (metrics.density * 270 - interpolatedTime * 200 * metrics.density);
                    imageButtonBody.setLayoutParams (layoutParams);
                }
            };
            a.setDuration (500);
            imageButtonBody.startAnimation (a);

            isShowingBodyLayer = false;
            textViewTitleCostume.setVisibility(View.GONE);
            viewBG.setVisibility(View.GONE);
            viewDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the costume layer. The body button slides from 155 to 70 dp and the costume button
     * from 96 to 16 dp, back to their resting margins.
     */
    private void closeCostumeLayer () {
        imageButtonShare.setVisibility (View.VISIBLE);
        buttonGesture1.setVisibility (View.VISIBLE);
        if (isShowingCostumeLayer) {
            layerCostume.setVisibility (View.INVISIBLE);
            textViewTitleCostume.setVisibility(View.INVISIBLE);
            textViewBodyTitle.setVisibility(View.INVISIBLE);

            Animation a = new Animation () {

                @Override
                protected void applyTransformation (float interpolatedTime, Transformation t) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageButtonBody.getLayoutParams ();
                    layoutParams.bottomMargin = (int) (metrics.density * 155 - interpolatedTime * 85 * metrics.density);
                    imageButtonBody.setLayoutParams (layoutParams);
                }
            };
            a.setDuration (500);
            imageButtonBody.startAnimation (a);

            Animation b = new Animation () {
                @Override
                protected void applyTransformation (float interpolatedTime, Transformation t) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageButtonCostume.getLayoutParams ();
                    layoutParams.bottomMargin = (int) (metrics.density * 96 - interpolatedTime * 80 * metrics.density);
                    imageButtonCostume.setLayoutParams (layoutParams);
                }
            };
            b.setDuration (500);
            imageButtonCostume.startAnimation (b);

            viewBG.setVisibility(View.GONE);
            viewDivider.setVisibility(View.GONE);

            isShowingCostumeLayer = false;
        }
    }

    /**
     * Routes each returning child activity by its request code; several branches refresh the
     * labels, option rows and render, and some end this activity.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        // The name is refreshed first because the bodies list may have changed the current
        // manikin.
        if (requestCode == BODIES_REQUEST) {
            setNameManikin ();


            if (resultCode == RESULT_OK) {
                int scan = 0;
                if (data != null) {
                    scan = data.getIntExtra (BodiesActivity.START_SCAN, 0);
                }
                // A START_SCAN extra of 1 goes to the scan entry point. Re-setting the adapter
                // repopulates the pages, then the menu button on the first page is clicked.
                // Errors, such as no child at 0, are swallowed.
                if (scan == 1) {
                    try {
                        pager.setAdapter (pager.getAdapter ());
                        pager.getChildAt (0).findViewById (R.id.textViewMenu).callOnClick ();
                    } catch (Exception e) {
                    }
                } else {


                    // Otherwise the chosen body is reloaded on a worker thread with different
                    // flags than the usual render. Gesture mode is shown and the GL view disabled
                    // meanwhile. The worker's UI runnable re-enables it and refreshes the option
                    // rows after the load.
                    startProgress ("");
                    new Thread (new Runnable () {
                        @Override
                        public void run () {
                            CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, true, null, true);

                            NEManikinContainerActivity.this.runOnUiThread (new Runnable () {
                                @Override
                                public void run () {
                                    colorizeHair (preferences.getTextureHair ().ordinal ());
                                    colorizeCostume (user.isWearingClothes ? 1 : 0);
                                    colorizeBody (preferences.getTextureBody ().ordinal ());

                                    stopProgress ();
                                    glview.setEnabled(true);
                                }
                            });
                        }
                    }).start ();


                    showViewMenu (false, true);

                    // Runs in this UI callback before the worker's posted runnable can run, so the
                    // enable posted by the worker comes after this disable.
                    glview.setEnabled(false);
                }
            }
        } else if (requestCode == DIMENSIONS_REQUEST) {
            CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
        } else if (requestCode == SCAN_REQUEST) {
            // The current manikin is read from stored preferences, and getManikinInfo runs with
            // afterScan true so the post-scan sharing steps take place. Errors such as a missing
            // manikin are swallowed.
            if (resultCode == RESULT_OK) {
                try {
                    NEUser user = preferences.getUser ();

                    String HumId = user.currentManikin.humId + "";
                    getManikinInfo (HumId, user.currentManikin.hcdFilePath, user.currentManikin.hcfFilePath, true);
                } catch (Exception e) {
                }
            }
        } else if (requestCode == BODY_TRACKING_REQUEST) {
            // After body tracking the labels, option rows and render are refreshed. A worker then
            // asks for a redraw 20 times, 50 ms apart, about one second of frames.
            if (resultCode == RESULT_OK) {
                setNameManikin ();

                colorizeHair (preferences.getTextureHair ().ordinal ());
                colorizeCostume (user.isWearingClothes ? 1 : 0);
                colorizeBody (preferences.getTextureBody ().ordinal ());
                CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);


                new Thread (new Runnable () {
                    @Override
                    public void run () {
                        for (int i = 0; i < 20; i++) {
                            try {
                                Thread.sleep (50);
                            } catch (InterruptedException e) {
                                e.printStackTrace ();
                            }
                            NEManikinContainerActivity.this.runOnUiThread (new Runnable () {
                                @Override
                                public void run () {
                                    glview.requestRender ();
                                }
                            });
                        }
                    }
                }).start ();
            }
        } else if (requestCode == MORE_REQUEST && resultCode == RESULT_OK) {
            // A positive result from the more screen goes back to WelcomeActivity with CLEAR_TOP
            // and closes this screen.
            Intent intent = new Intent (this, WelcomeActivity.class);
            intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity (intent);
            finish ();
        } else if (requestCode == BodyShareActivity.STORE_REQUEST) {
            // Any result from the store flow ends this activity.
            finish ();
        } else if (requestCode == BodyShareActivity.SHARE_SCAN_REQUEST) {
            // A shared scan shows the linked-user success alert and finishes once it is closed;
            // any other result finishes at once.
            if (resultCode == RESULT_OK) {
                showAlert (this,
                        getString (R.string.SHARE_SUCCESS),
                        getString (R.string.ANDROID_ALERT_TITLE_LINKED_USER) + user.businessName, getString (R.string.OK), new AlertCallback () {
                            @Override
                            public void onCompleted () {
                                finish ();
                            }
                        });
            } else {
                finish ();
            }
        }
    }

    /**
     * Shows the current manikin's name in both name labels, or the user's first name when no
     * manikin is loaded. A null static user finishes the activity instead.
     */
    private void setNameManikin () {
        NEUser user = NEManikinContainerActivity.user;

        if (user == null) {
            finish ();
            return;
        }

        if (user.currentManikin == null) {
            ((TextView) findViewById (R.id.textViewName)).setText (user.firstName);
            ((TextView) findViewById (R.id.textViewNameView)).setText (user.firstName);
        } else {
            ((TextView) findViewById (R.id.textViewName)).setText (user.currentManikin.name);
            ((TextView) findViewById (R.id.textViewNameView)).setText (user.currentManikin.name);
        }
    }

    /**
     * On resume a loaded model is rendered now and twice more at 500 ms intervals from a worker
     * thread. Errors from the render are swallowed. The grant badge count is then requested again.
     */
    @Override
    protected void onResume () {
        super.onResume ();

        NEUser user = NEManikinContainerActivity.user;
        if (user == null) {
            finish ();
            return;
        }

        try {
            // Only a manikin whose human data is loaded is re-rendered; a manikin still being
            // fetched is rendered later by the loading chain.
            if (user.currentManikin != null && user.currentManikin.human != null) {
                CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);

                new Thread (new Runnable () {
                    @Override
                    public void run () {
                        for (int i = 0; i < 2; i++) {
                            try {
                                Thread.sleep (500);
                            } catch (InterruptedException e) {
                                e.printStackTrace ();
                            }
                            NEManikinContainerActivity.this.runOnUiThread (new Runnable () {
                                @Override
                                public void run () {
                                    CPPHelper.UpdateGLRendererView(NEManikinContainerActivity.this, glview, true, false, null, false);
                                }
                            });
                        }
                    }
                }).start ();
            }
        } catch (Exception ex) {
        }

        updateSharedManikins ();
    }

    /**
     * Supplies the menu pages: one MenuFragment per entry in the stored menu names, built with its
     * position.
     */
    protected class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter (FragmentManager fragmentManager) {
            super (fragmentManager);
        }

        @Override
        public Fragment getItem (int position) {
            return MenuFragment.newInstance (position);
        }

        @Override
        public int getCount () {
            // The count is read from preferences on every call, so it follows whatever menu names
            // are stored at that moment.
            String menuNames[] = Preferences.getInstance (NEManikinContainerActivity.this).getMenuNames ();
            return menuNames.length;
        }
    }

    /**
     * Asks whether to share the manikin with the business. A non-null alert means a dialog is
     * already open, so a second call is ignored. Both buttons dismiss the dialog and clear alert.
     * Only OK starts progress and calls share.
     */
    private void confirmShare (final int userId, final int manikinId, final String businessName) {
        stopProgress ();

        if (alert != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        View dialogView = getLayoutInflater ().inflate (R.layout.dialog_logout, null);
        builder.setView (dialogView);

        TextView message = (TextView) dialogView.findViewById (R.id.textViewTitle);
        // The "XXXX" placeholder in the title string is replaced by the business name.
        message.setText (getString (R.string.ANDROID_SHARE_DIALOG_TITLE).replace ("XXXX", businessName));

        dialogView.findViewById (R.id.textViewCancel).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                alert.dismiss ();
                alert = null;
            }
        });

        TextView buttonSubmit = (TextView) dialogView.findViewById (R.id.textViewSubmit);
        buttonSubmit.setText (getResources ().getString (R.string.OK));
        buttonSubmit.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                alert.dismiss ();
                alert = null;

                startProgress ("");
                share (userId, manikinId, businessName);
            }
        });

        alert = builder.create ();
        alert.getWindow ().setBackgroundDrawable (new ColorDrawable (Color.parseColor ("#00000000")));
        // Not cancelable, so the dialog closes only through its buttons, which also reset alert to
        // null.
        alert.setCancelable (false);
        // A failure to show is only logged; alert stays set, so later confirmShare calls return
        // early.
        try {
            alert.show ();
        } catch (Exception ex) {
            ex.printStackTrace ();
        }
    }

    /**
     * Sends the manikin id and target id to the server for the current user. A non-null body
     * counts as success. A null body, which Retrofit gives for a non-success status, or a failed
     * call shows the sending error.
     */
    private void share (int userId, int manikinId, final String businessName) {
        ZenvadorAPI apiService;

        try {
            apiService = Preferences.getClient ().create (ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        ShareOnlineStoreRequest info = new ShareOnlineStoreRequest ();
        info.ManikinId = manikinId;
        info.Id = userId;

        Call<ResponseBody> call = apiService.shareOnlineStoreManikin (String.valueOf (user.userId), info, getAuthHeader ());
        call.enqueue (new Callback<ResponseBody> () {
            @Override
            public void onResponse (Call<ResponseBody> call, retrofit2.Response<ResponseBody> httpResponse) {
                stopProgress ();

                ResponseBody response = httpResponse.body ();
                if (response != null) {
                    showAlert (NEManikinContainerActivity.this,
                            getString (R.string.SHARE_SUCCESS),
                            getString (R.string.ANDROID_ALERT_TITLE_LINKED_USER) + businessName, getString (R.string.OK));
                } else {
                    showAlert (NEManikinContainerActivity.this, getString (R.string.GENERIC_ERROR_TITLE), getString (R.string.SEND_SHARING_ERROR), getString (R.string.OK));
                }
            }

            @Override
            public void onFailure (Call<ResponseBody> call, Throwable t) {
                stopProgress ();
                showAlert (NEManikinContainerActivity.this, getString (R.string.GENERIC_ERROR_TITLE), getString (R.string.SEND_SHARING_ERROR), getString (R.string.OK));

            }
        });
    }

    /**
     * Supplies the gesture-help pages: a fixed PAGE_GESTURE_COUNT of GestureFragment pages, one
     * per position.
     */
    private class MyFragmentGesturePagerAdapter extends FragmentPagerAdapter {
        public MyFragmentGesturePagerAdapter (FragmentManager fragmentManager) {
            super (fragmentManager);
        }

        @Override
        public Fragment getItem (int position) {
            return GestureFragment.newInstance (position);
        }

        @Override
        public int getCount () {
            return PAGE_GESTURE_COUNT;
        }
    }

    /**
     * Starts sharing from the user's Action. "M" stores "userId|businessName" as online-sharing
     * params and opens the scan menu on the first page. "S" hands the code and business name to
     * shareScan. Any other value only stops progress.
     */
    private void getSharingInfo () {
        stopProgress ();
        if (user.Action.equalsIgnoreCase ("M")) {
            preferences.setOnlineSharingParams (user.userId + "|" + user.businessName);
            preferences.setScanSharingParams (null);
            preferences.setIsOnePos(true);

            pager.setAdapter (pager.getAdapter ());
            // Posted so the click runs after the pager has rebuilt its pages; before layout
            // getChildAt(0) has no child to click.
            pager.post (new Runnable () {
                @Override
                public void run () {
                    pager.getChildAt (0).findViewById (R.id.textViewMenu).callOnClick ();
                }
            });
        } else if (user.Action.equalsIgnoreCase ("S")) {
            shareScan (String.valueOf (user.Code), user.businessName, user.NewScanRequest);
        }
    }

    /**
     * Decides whether a shared scan can reuse photos already on disk. Dev mode reads from a
     * separate photo folder. With enough photos it opens BodyInformationActivity; otherwise it
     * stores "code|name|newScan" as scan-sharing params and opens the scan menu on the first page.
     */
    private void shareScan (String code, String name, boolean newScan) {
        File file;

        if (preferences.devMode ()) {
            file = new File (preferences.getPhotoDevPath ());
        } else {
            file = new File (preferences.getPhotoPath ());
        }

        boolean hasPhotos = false;

        // A requested new scan skips the photo check, so hasPhotos stays false and the scan menu
        // opens.
        if (newScan == false) {
            if (file.exists ()) {
                // listFiles returns null when the path is not a readable directory, so that case
                // counts as no photos.
                if (file.listFiles () != null) {
                    if (file.listFiles ().length > 2) {
                        // Expected files: 3 in one-position mode, 4 otherwise, 2 when only the
                        // front is taken. Each of the four known names found lowers the count. For
                        // example, in one-position mode userPic_0.png, userPic_1.png and
                        // background.png bring 3 down to 0.
                        int count = preferences.isOnePos () ? 3 : 4;
                        if (preferences.isOnlyFront ()) {
                            count = 2;
                        }

                        for (File f : file.listFiles ()) {
                            String filename = f.getName ();

                            // Names are matched ignoring case, and any other file leaves the count
                            // unchanged.
                            if (filename.equalsIgnoreCase ("userPic_0.png")) {
                                count--;
                            } else if (filename.equalsIgnoreCase ("userPic_1.png")) {
                                count--;
                            } else if (filename.equalsIgnoreCase ("background.png")) {
                                count--;
                            } else if (filename.equalsIgnoreCase ("photoSequenceData.json")) {
                                count--;
                            }
                        }

                        // all expected photo files are present
                        if (count <= 0) {
                            hasPhotos = true;
                        }
                    }
                }
            }
        }


        if (hasPhotos) {
            Intent intent = new Intent (this, BodyInformationActivity.class);
            intent.putExtra (BodyInformationActivity.CODE, code);
            intent.putExtra (BodyInformationActivity.BUSINESS_NAME, name);
            startActivityForResult (intent, BodyShareActivity.SHARE_SCAN_REQUEST);
        } else {
            try {
                // Stored for the scan flow opened below; the online-sharing params are cleared so
                // only one sharing mode is pending.
                preferences.setScanSharingParams (code + "|" + name + "|" + newScan);
                preferences.setOnlineSharingParams (null);

                pager.setAdapter (pager.getAdapter ());
                pager.post (new Runnable () {
                    @Override
                    public void run () {
                        pager.getChildAt (0).findViewById (R.id.textViewMenu).callOnClick ();
                    }
                });
            } catch (Exception e) {

            }
        }
    }
}

/*
 * Lets the user define a new body measurement on a 3D manikin, either as a height span between two
 * draggable markers or as a girth at one marker's position plus a tilt angle. Every marker drag,
 * mode change or angle step calls showDimension. It turns the markers' pixel top margins into
 * fractions of the track, asks the current manikin's human model for the dimension, redraws the GL
 * view through CPPHelper and refreshes the value label. Saving takes two taps: the first shows the
 * name field and relabels the button OK, the second checks the name and posts the dimension with
 * Retrofit, and a successful response finishes the activity.
 */
package com.zenvador.zenvador;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvador.zenvador.integrationCPP.CPPHelper;
import com.zenvador.zenvador.models.NEDimension;
import com.zenvador.zenvador.network.NEDimensionRequest;
import com.zenvador.zenvador.network.NEPoint;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.openGL.ManikinGLSurfaceView;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewBodyMetricsActivity extends BaseActivity {
    private EditText editTextName;
    private View layout_name;
    private TextView textViewSave;
    private RadioGroup radioGroupMode;
    private ManikinGLSurfaceView glview;

    private View img_angle_minus;
    private View img_angle_plus;
    private TextView textViewAngleValue;
    /**
     * The angle is in degrees and moves in steps of 5, clamped to the range -35 to 35, so seven
     * taps of plus from 0 reach the limit.
     */
    private static final int angleValueStep = 5;
    private static final int angleValueMax = 35;
    private int angleValue = 0;

    private TextView textViewValue;
    private ToggleButton mode_height;
    private ToggleButton mode_girth;

    /**
     * Filled from the default display in onCreate before seekContainerHeight is derived from it.
     */
    DisplayMetrics metrics = new DisplayMetrics();

    private ImageView seekBar1;
    private ImageView seekBar2;
    /**
     * currSeekBar1 and currSeekBar2 hold the top margins, in pixels, of the upper and lower height
     * markers; the start fields hold the touch y recorded on ACTION_DOWN, relative to the marker
     * view.
     */
    private int currSeekBar1;
    private int currSeekBar2;
    private int startSeekBar1;
    private int startSeekBar2;

    private ImageView seekBar3;
    private int currSeekBar3;
    private int startSeekBar3;
    /**
     * Pixel travel of every marker: a top margin of 0 maps to fraction 1.0 and a margin equal to
     * this height maps to 0.0.
     */
    private int seekContainerHeight;

    private View layerAngle;

    /**
     * The latest dimension computed for each mode; saveDimension sends whichever one matches the
     * checked mode.
     */
    private NEDimension neDimensionHeight;
    private NEDimension neDimensionGirth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_measurement);

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        layout_name = findViewById(R.id.layout_name);
        editTextName = findViewById(R.id.editTextName);
        textViewSave = findViewById(R.id.textViewSave);

        textViewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label doubles as the save stage: SAVE means the name field is still
                // hidden, anything else means the name is being confirmed.
                if (textViewSave.getText().toString().equalsIgnoreCase(getString(R.string.SAVE))) {
                    textViewSave.setText(getString(R.string.OK));
                    layout_name.setVisibility(View.VISIBLE);
                } else {
                    // verify uniqueness
                    if (editTextName.getText().toString().length() == 0) {
                        showAlert(NewBodyMetricsActivity.this,
                                "",
                                getString(R.string.SAVE_DIMENSION_NAME_EMPTY),
                                getString(R.string.OK));
                    } else if (!BodyMetricsActivity.isUniqName(editTextName.getText().toString())) {
                        showAlert(NewBodyMetricsActivity.this,
                                "",
                                getString(R.string.SAVE_DIMENSION_NAME_ALREADY_USED),
                                getString(R.string.OK));
                    } else {
                        saveDimension(editTextName.getText().toString());
                    }
                }
            }
        });

        glview = findViewById(R.id.glview);
        // Returning false leaves the event unconsumed, so the GL view keeps its own touch handling
        // while the detector only watches for a double tap.
        glview.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector gestureDetector = new GestureDetector(NewBodyMetricsActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap animates the manikin view back to its starting pose.
                    NEManikinContainerActivity.animGLtoStart(glview);
                    return super.onDoubleTap(e);
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Reserves 232 dp of the screen height for other controls; for example, 1920 px at density
        // 3 gives 1920 - 696 = 1224 px of marker travel.
        seekContainerHeight = (int)(metrics.heightPixels - 232 * metrics.density);

        radioGroupMode = (RadioGroup)findViewById(R.id.radioGroupMode);
        mode_height = (ToggleButton)findViewById(R.id.mode_height);
        mode_girth = (ToggleButton)findViewById(R.id.mode_girth);
        layerAngle = findViewById(R.id.layerAngle);

        radioGroupMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The group holds ToggleButtons rather than radio buttons, so the checked state
                // and text colour are synced by hand; the cast requires every child to be a
                // ToggleButton.
                for(int j = 0; j < radioGroupMode.getChildCount(); j ++){
                    ToggleButton view = (ToggleButton) radioGroupMode.getChildAt(j);
                    if(view.getId() == checkedId){
                        view.setChecked(true);
                        view.setTextColor(getResources().getColor(R.color.colorButtonText));
                    }else{
                        view.setChecked(false);
                        view.setTextColor(getResources().getColor(R.color.colorButtonBG));
                    }
                }

                // Height mode shows the two height markers and hides the angle controls; girth
                // mode shows the single girth marker together with the angle layer.
                if (mode_height.isChecked()) {
                    layerAngle.setVisibility(View.INVISIBLE);
                    seekBar1.setVisibility(View.VISIBLE);
                    seekBar2.setVisibility(View.VISIBLE);
                    seekBar3.setVisibility(View.GONE);
                } else {
                    layerAngle.setVisibility(View.VISIBLE);
                    seekBar1.setVisibility(View.GONE);
                    seekBar2.setVisibility(View.GONE);
                    seekBar3.setVisibility(View.VISIBLE);
                }

                showDimension();
            }
        });

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the name is being entered, back cancels naming and restores the SAVE label
                // instead of leaving the screen.
                if (textViewSave.getText().toString().equalsIgnoreCase(getString(R.string.SAVE))) {
                    onBackPressed();
                } else {
                    layout_name.setVisibility(View.GONE);
                    textViewSave.setText(getString(R.string.SAVE));
                }
            }
        });

        ((TextView) findViewById(R.id.textViewTitle)).setTypeface(FontManager.getInstance(getApplicationContext()).getHelveticaNeueFont());

        img_angle_minus = findViewById(R.id.img_angle_minus);
        img_angle_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                angleValue -= angleValueStep;
                if(angleValue < -angleValueMax) angleValue = -angleValueMax;
                setAngleValue();
            }
        });

        img_angle_plus = findViewById(R.id.img_angle_plus);
        img_angle_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                angleValue += angleValueStep;
                if(angleValue > angleValueMax) angleValue = angleValueMax;
                setAngleValue();
            }
        });

        textViewAngleValue = (TextView)findViewById(R.id.textViewAngleValue);

        textViewValue = findViewById(R.id.textViewValue);
        textViewValue.setTypeface(FontManager.getInstance(getApplicationContext()).getMuliLightItalicFont());

        seekBar1 = (ImageView)findViewById(R.id.seekBar1);
        seekBar2 = (ImageView)findViewById(R.id.seekBar2);
        seekBar3 = (ImageView)findViewById(R.id.seekBar3);

        seekBar1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getY is relative to the marker itself, which moves with its margin, so the grab
                // point stays under the finger.
                float y = event.getY();
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)seekBar1.getLayoutParams();
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        startSeekBar1 = (int)event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: topMargin 300, touch down at y=20, a move reported at y=35
                        // gives len 315, then it is clamped to the track.
                        int offset = (int)(y - startSeekBar1);
                        int len = lParams.topMargin;
                        len += offset;
                        if(len < 0) len = 0;
                        if(len > seekContainerHeight) len = seekContainerHeight;
                        // The upper marker only moves while it stays strictly above the lower one;
                        // a move that would reach or pass it is dropped and the layout is left
                        // unchanged.
                        if(len < currSeekBar2) {
                            lParams.topMargin = len;
                            seekBar1.setLayoutParams(lParams);
                            currSeekBar1 = len;
                            showDimension();
                        }
                        break;
                }
                return true;
            }
        });

        seekBar2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)seekBar2.getLayoutParams();
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        startSeekBar2 = (int)event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int offset = (int)(y - startSeekBar2);
                        int len = lParams.topMargin;
                        len += offset;
                        if(len < 0) len = 0;
                        if(len > seekContainerHeight) len = seekContainerHeight;
                        // The lower marker, mirrored, must stay strictly below the upper one.
                        if(len > currSeekBar1) {
                            lParams.topMargin = len;
                            seekBar2.setLayoutParams(lParams);
                            currSeekBar2 = len;
                            showDimension();
                        }
                        break;
                }
                return true;
            }
        });

        seekBar3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)seekBar3.getLayoutParams();
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        startSeekBar3 = (int)event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int offset = (int)(y - startSeekBar3);
                        int len = lParams.topMargin;
                        len += offset;
                        if(len < 0) len = 0;
                        if(len > seekContainerHeight) len = seekContainerHeight;
                        // The girth marker has no partner, so any clamped position is applied.
                        lParams.topMargin = len;
                        seekBar3.setLayoutParams(lParams);
                        currSeekBar3 = len;
                        showDimension();
                        break;
                }
                return true;
            }
        });

        // Initial layout puts the upper marker at mid-track and the lower one at the bottom,
        // giving fractions 0.5 and 0, the same values passed to getDimensionHeight just below; the
        // params objects are edited before the first layout pass.
        currSeekBar1 = seekContainerHeight / 2;
        currSeekBar2 = seekContainerHeight;
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)seekBar1.getLayoutParams();
        lParams.topMargin = currSeekBar1;
        lParams = (RelativeLayout.LayoutParams)seekBar2.getLayoutParams();
        lParams.topMargin = currSeekBar2;

        if(neDimensionHeight == null) {
            neDimensionHeight = NEManikinContainerActivity.user.currentManikin.human.getDimensionHeight(0, 0.5d);
        }

        CPPHelper.UpdateGLRendererView(this, glview, true, false, neDimensionHeight, false);
        double h = NEManikinContainerActivity.user.currentManikin.human.computeHeight();
        if(h > 0) {
            // The initial zoom is 3.6 divided by the computed height, so h = 1.8 gives 2.0; a
            // height of 0 or less keeps the renderer's default scale.
            glview.getRenderer().mInitialZoomLevel = (float) (180d / 50d) / (float) h;
            glview.getRenderer().setScale(glview.getRenderer().mInitialZoomLevel);
        }

        textViewValue.setText(neDimensionHeight.dimensionValueDescription(preferences));

        // The girth marker starts at mid-track, fraction 0.5.
        currSeekBar3 = seekContainerHeight / 2;
        lParams = (RelativeLayout.LayoutParams)seekBar3.getLayoutParams();
        lParams.topMargin = currSeekBar3;

        // The girth dimension is prepared here but not drawn, because the height view is the one
        // rendered first.
        if(neDimensionGirth == null) {
            neDimensionGirth = NEManikinContainerActivity.user.currentManikin.human.getDimensionCircumferences(0, 0.5d);
        }
    }

    private void setAngleValue() {
        // Builds a label such as "ANGLE : -10°" from the localized prefix, then recomputes the
        // dimension with the new angle.
        textViewAngleValue.setText(getString(R.string.ANGLE) + " : " + angleValue + "\u00b0");
        showDimension();
    }

    /**
     * check() fires the group's change listener, which restyles every toggle and switches the
     * visible controls; the lines after it reapply the state to the tapped button.
     */
    public void onToggle(View view) {
        ToggleButton button = (ToggleButton)view;
        radioGroupMode.check(view.getId());
        if(view.getId() == radioGroupMode.getCheckedRadioButtonId()){
            button.setChecked(true);
            button.setTextColor(getResources().getColor(R.color.colorButtonText));
        }else{
            button.setChecked(false);
            button.setTextColor(getResources().getColor(R.color.colorButtonBG));
        }
    }

    private void showDimension() {
        if (mode_height.isChecked()) {
            // Example with a track of 1000 px, upper marker at 200 and lower at 700: hmax = 0.3
            // and hmin = 0.8, passed in that order.
            float hmax = (seekContainerHeight - currSeekBar2) / (float) seekContainerHeight;
            float hmin = (seekContainerHeight - currSeekBar1) / (float) seekContainerHeight;
            neDimensionHeight = NEManikinContainerActivity.user.currentManikin.human.getDimensionHeight(hmax, hmin);
            CPPHelper.UpdateGLRendererView(this, glview, true, false, neDimensionHeight, false);
            textViewValue.setText(neDimensionHeight.dimensionValueDescription(preferences));
        } else {
            // Same pixel-to-fraction mapping for the single girth marker; the angle goes through
            // in degrees as a float.
            float perc = (seekContainerHeight - currSeekBar3) / (float) seekContainerHeight;
            float angle = angleValue;
            neDimensionGirth = NEManikinContainerActivity.user.currentManikin.human.getDimensionCircumferences(perc, angle);
            CPPHelper.UpdateGLRendererView(this, glview, true, false, neDimensionGirth, false);
            textViewValue.setText(neDimensionGirth.dimensionValueDescription(preferences));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Envia la dimension al servidor
     */
    private void saveDimension(String name) {
        ZenvadorAPI service;
        try {
            // If the client cannot be created the method returns silently, before any progress
            // indicator is shown.
            service = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        NEDimension neDimension;
        // The progress indicator is stopped in both onResponse and onFailure.
        startProgress("");
        if (mode_height.isChecked()) {
            neDimension = neDimensionHeight;
        } else {
            neDimension = neDimensionGirth;
        }

        NEDimensionRequest neDimensionRequest = new NEDimensionRequest();
        neDimensionRequest.Name = name;
        neDimensionRequest.Axis = neDimension.axis;
        neDimensionRequest.Convex = neDimension.convex;
        neDimensionRequest.GroupId = neDimension.groupe;
        neDimensionRequest.Subtype = neDimension.subType;
        // The dimension type is sent as its enum ordinal, so reordering that enum changes the
        // values the server receives.
        neDimensionRequest.Type = neDimension.type.ordinal();
        neDimensionRequest.MPoints = new ArrayList<>();

        // WSPoints is flat, in groups of five per point: the first three values are truncated to
        // int, the last two are copied as they are. A length of 10 yields two points, and the loop
        // needs the length to be a multiple of 5.
        for (int i = 0; i < neDimension.WSPoints.length; i += 5) {
            NEPoint wsPoint = new NEPoint();
            wsPoint.P1 = (int) neDimension.WSPoints[i];
            wsPoint.P2 = (int) neDimension.WSPoints[i + 1];
            wsPoint.P3 = (int) neDimension.WSPoints[i + 2];
            wsPoint.R1 = neDimension.WSPoints[i + 3];
            wsPoint.R2 = neDimension.WSPoints[i + 4];

            neDimensionRequest.MPoints.add(wsPoint);
        }

        // The user id goes into the request as a string, together with the auth header.
        Call<ResponseBody> call = service.addDimension(String.valueOf(NEManikinContainerActivity.user.userId), neDimensionRequest, getAuthHeader());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                stopProgress();

                // Retrofit leaves body() null for unsuccessful HTTP responses, so a non-null body
                // is treated as success and anything else shows the save error.
                if (response.body() != null) {
                    layout_name.setVisibility(View.GONE);
                    textViewSave.setText(getString(R.string.SAVE));
                    // On success the naming UI is reset and the activity closes, returning to the
                    // previous screen.
                    finish();
                } else {
                    showAlert(NewBodyMetricsActivity.this,
                            getString(R.string.GENERIC_ERROR_TITLE),
                            getString(R.string.SAVE_DIMENSION_WS_ERROR),
                            getString(R.string.OK));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                stopProgress();
                showAlert(NewBodyMetricsActivity.this,
                        getString(R.string.GENERIC_ERROR_TITLE),
                        getString(R.string.SAVE_DIMENSION_WS_ERROR),
                        getString(R.string.OK));
            }
        });
    }
}

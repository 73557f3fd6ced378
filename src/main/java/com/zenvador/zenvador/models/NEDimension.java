/*
 * Describes one body measurement and provides the lookup tables around it. Each code constant maps
 * through codeToKeyMap to an uppercase key, and keyToNameMap turns that key into a localized
 * label, so a display name needs both calls in that order; all 23 codes have a key and all 23 keys
 * have a label. An instance carries the measured length in meters, which dimensionValueDescription
 * formats in metric or imperial units according to the preferences. It also carries point and GL
 * mesh data and a preset camera angle. The static factories build bare application dimensions
 * holding only a code, the flag and, optionally, a view angle.
 */
package com.zenvador.zenvador.models;

import android.content.Context;
import android.graphics.PointF;

import com.zenvador.zenvador.R;
import com.zenvador.zenvador.network.NEPoint;
import com.zenvador.zenvador.openGL.GLDataLine;
import com.zenvador.zenvador.openGL.GLDataPlane;
import com.zenvador.zenvador.openGL.GLDataSolid;
import com.zenvador.zenvador.utils.NEUnitConverter;
import com.zenvador.zenvador.utils.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NEDimension {
    /**
     * Codes are matched case-sensitively as keys in codeToKeyMap, but dimensionValueDescription
     * compares the stature code ignoring case.
     */
    public static final String Code_Height_stature = "hStature";
    public static final String Code_Height_Inseam = "HInseam";
    public static final String Code_Circumference_Ankle = "CAnkle";
    public static final String Code_Circumference_Calf = "CCalf";
    public static final String Code_Circumference_Knee = "CKnee";
    public static final String Code_Circumference_Thigh = "CThigh";
    public static final String Code_Circumference_Hips = "CHips";
    public static final String Code_Circumference_Waist = "CWaist";
    public static final String Code_Circumference_LowWaist = "CLowWaist";
    public static final String Code_Circumference_UnderBreast = "CUBreast";
    public static final String Code_Circumference_Breast = "CChest";
    public static final String Code_Circumference_Bust = "CBust";
    public static final String Code_Circumference_Neck = "CNeck";
    /**
     * The upper-arm code maps to the SHOULDER key in codeToKeyMap, so its label comes from
     * R.string.SHOULDER.
     */
    public static final String Code_Circumference_UpperArm = "CUpperArm";
    public static final String Code_Circumference_Biceps = "CBiceps";
    public static final String Code_Circumference_Elbow = "CElbow";
    public static final String Code_Circumference_Wrist = "CWrist";
    public static final String Code_Distance_ShoulderSpan = "Pro_Tailor_ShoulderSpan_AVG";
    public static final String Code_Distance_NeckWrist = "Pro_Tailor_SleeveLength_AVG";
    public static final String Code_Distance_Arm = "Pro_Tailor_ArmLength_AVG";
    public static final String Code_Distance_Crotch = "DCrotch";
    public static final String Code_Distance_Foot = "LFoot";
    public static final String Code_Distance_FrontRise = "DRiseF";

    /**
     * Preset view angles as (x, y) multiples of π. The four side views keep x at 0 and vary y:
     * front 2π, left 1.5π, back π, right π/2. The three-quarter views tilt x to π/8: ThreeQuarter
     * and ThreeQuarterLeft both use y π/4, Right uses -π/4, Back -3π/4 and Front π.
     */
    public static final PointF CameraViewFront = new PointF(0, (float) Math.PI * 2),
            CameraViewLeft = new PointF(0, (float) Math.PI * 1.5f),
            CameraViewBack = new PointF(0, (float) Math.PI),
            CameraViewRight = new PointF(0, (float) Math.PI / 2),

    CameraViewThreeQuarter = new PointF((float) Math.PI / 8, (float) Math.PI / 4),
            CameraViewThreeQuarterLeft = new PointF((float) Math.PI / 8, (float) Math.PI / 4),
            CameraViewThreeQuarterRight = new PointF((float) Math.PI / 8, -(float) Math.PI / 4),
            CameraViewThreeQuarterBack = new PointF((float) Math.PI / 8, -(float) Math.PI * 3 / 4),
            CameraViewThreeQuarterFront = new PointF((float) Math.PI / 8, (float) Math.PI);

    /**
     * Builds a new HashMap on every call, so callers may change it freely, but each call rebuilds
     * all 23 entries; a code that is not listed, or that differs in case, gets null from get.
     */
    public static Map<String, String> codeToKeyMap() {
        Map<String, String> map = new HashMap<>();
        map.put(Code_Height_stature, "STATURE");
        map.put(Code_Height_Inseam, "INSEAM");
        map.put(Code_Circumference_Ankle, "ANKLE");
        map.put(Code_Circumference_Calf, "CALF");
        map.put(Code_Circumference_Knee, "KNEE");
        map.put(Code_Circumference_Thigh, "THIGH");
        map.put(Code_Circumference_Hips, "HIPS");
        map.put(Code_Circumference_Waist, "WAIST");
        map.put(Code_Circumference_UnderBreast, "UNDER_BREAST");
        map.put(Code_Circumference_Breast, "BREAST");
        map.put(Code_Circumference_Bust, "BUST");
        map.put(Code_Circumference_Neck, "NECK");
        map.put(Code_Circumference_UpperArm, "SHOULDER");
        map.put(Code_Circumference_Biceps, "BICEPS");
        map.put(Code_Circumference_Elbow, "ELBOW");
        map.put(Code_Circumference_Wrist, "WRIST");
        map.put(Code_Distance_ShoulderSpan, "SHOULDER_SPAN");
        map.put(Code_Distance_NeckWrist, "NECK_2_WRIST");
        map.put(Code_Distance_Arm, "ARM_LENGTH");
        map.put(Code_Distance_Crotch, "CROTCH");
        map.put(Code_Distance_Foot, "FOOT");
        map.put(Code_Distance_FrontRise, "FRONT_RISE");
        map.put(Code_Circumference_LowWaist, "LOW_WAIST");
        return map;
    }

    /**
     * Resolves every label through context.getString at call time, so names follow that context's
     * current resources; keys are the values codeToKeyMap produces, and an unknown key gets null.
     */
    public static Map<String, String> keyToNameMap(Context context) {
        Map<String, String> map = new HashMap<>();
        map.put("STATURE", context.getString(R.string.STATURE));
        map.put("INSEAM", context.getString(R.string.INSEAM));
        map.put("ANKLE", context.getString(R.string.ANKLE));
        map.put("CALF", context.getString(R.string.CALF));
        map.put("KNEE", context.getString(R.string.KNEE));
        map.put("THIGH", context.getString(R.string.THIGH));
        map.put("HIPS", context.getString(R.string.HIPS));
        map.put("WAIST", context.getString(R.string.WAIST));
        map.put("UNDER_BREAST", context.getString(R.string.UNDER_BREAST));
        map.put("BREAST", context.getString(R.string.BREAST));
        map.put("BUST", context.getString(R.string.BUST));
        map.put("NECK", context.getString(R.string.NECK));
        map.put("SHOULDER", context.getString(R.string.SHOULDER));
        map.put("BICEPS", context.getString(R.string.BICEPS));
        map.put("ELBOW", context.getString(R.string.ELBOW));
        map.put("WRIST", context.getString(R.string.WRIST));
        map.put("SHOULDER_SPAN", context.getString(R.string.SHOULDER_SPAN));
        map.put("NECK_2_WRIST", context.getString(R.string.NECK_2_WRIST));
        map.put("ARM_LENGTH", context.getString(R.string.ARM_LENGTH));
        map.put("CROTCH", context.getString(R.string.CROTCH));
        map.put("FOOT", context.getString(R.string.FOOT));
        map.put("LOW_WAIST", context.getString(R.string.LOW_WAIST));
        map.put("FRONT_RISE", context.getString(R.string.FRONT_RISE));
        return map;
    }


    public String name;
    public MeasureType type;
    public boolean applicationDimension;
    /**
     * Starts true, so a dimension counts as favourite until a caller clears it.
     */
    public boolean isFavourite = true;
    public String code;
    /**
     * In meters: dimensionValueDescription multiplies it by 100 for centimeters and passes it to
     * the meters-based imperial formatter.
     */
    public double length;
    public double lowVal;
    public boolean convex;
    public double[] WSPoints;

    public int axis;
    public int groupe;
    public int kin;
    /**
     * Both components NaN mean no preset view was given; test with Float.isNaN, since NaN never
     * compares equal, not even to another NaN.
     */
    public PointF defaultViewAngle = new PointF(Float.NaN, Float.NaN);

    /**
     * Starts as an empty list rather than null, while the three mesh arrays below stay null until
     * assigned.
     */
    public ArrayList<NEPoint> MPoints = new ArrayList<>();
    public GLDataLine[] meshLines;
    public GLDataPlane[] meshPlane;
    public GLDataSolid[] meshSolid;

    public int subType;
    public int position;

    /**
     * Formats length for display; a null code takes the plain-inches path in imperial mode.
     */
    public String dimensionValueDescription(Preferences preferences) {
        String valueDescription;
        if (preferences.useImperialUnits()) {

            // Imperial lengths default to inches only; just the stature code, matched ignoring
            // case, switches to feet and inches.
            NEUnitConverter.NEImperialLengthFormat format = NEUnitConverter.NEImperialLengthFormat.NEImperialLengthFormat_Inches;
            if (code != null && code.equalsIgnoreCase(NEDimension.Code_Height_stature)) {
                format = NEUnitConverter.NEImperialLengthFormat.NEImperialLengthFormat_InchesAndFeets;
            }

            valueDescription = NEUnitConverter.imperialLengthDescriptionFromMeters((float) length, format);

        } else {
            // Adding .5 before the int cast rounds positive lengths to the nearest centimeter:
            // 0.8126 m gives 81.26 + .5 = 81.76, cut to 81 cm, while 0.8151 m gives 82.01, so 82
            // cm.
            valueDescription = (int) ((float) (length * 100) + .5) + " cm";
        }
        return valueDescription;
    }


    /**
     * Returns a new modifiable list of ten codes on every call; Arrays.asList alone is fixed-size,
     * so copying it into an ArrayList lets callers add and remove entries.
     */
    static public ArrayList<String> defaultFavouriteCodesList() {
        return new ArrayList<>(Arrays.asList(
                NEDimension.Code_Height_stature,
                NEDimension.Code_Height_Inseam,
                NEDimension.Code_Circumference_Hips,
                NEDimension.Code_Circumference_LowWaist,
                NEDimension.Code_Circumference_Waist,
                NEDimension.Code_Circumference_Breast,
                NEDimension.Code_Circumference_Bust,
                NEDimension.Code_Circumference_Neck,
                NEDimension.Code_Distance_ShoulderSpan,
                NEDimension.Code_Distance_Arm
        ));
    }

    /**
     * Only code and applicationDimension are set; name and type stay null, length stays 0 and
     * defaultViewAngle stays NaN.
     */
    static public NEDimension applicationDimensionWithCode(String code) {
        NEDimension dimension = new NEDimension();
        dimension.code = code;
        dimension.applicationDimension = true;
        return dimension;
    }

    /**
     * Keeps the given PointF reference itself, so if one of the shared camera constants is passed,
     * changing this angle in place also changes that constant.
     */
    static public NEDimension applicationDimensionWithCodeAndDefaultView(String code, PointF defaultViewAngle) {
        NEDimension dimension = new NEDimension();
        dimension.code = code;
        dimension.applicationDimension = true;
        dimension.defaultViewAngle = defaultViewAngle;
        return dimension;
    }

    /**
     * empty_0 takes ordinal 0, so the real measure types have ordinals 1 to 3 and
     * MeasureType_COUNT has ordinal 4.
     */
    public enum MeasureType {
        empty_0,
        MeasureType_Heights,
        MeasureType_Circumferences,
        MeasureType_Distances,
        MeasureType_COUNT
    }

    /**
     * Ordinals follow declaration order, so WomenSkirts is 9 while the other women categories are
     * 1 to 4; inserting or reordering constants shifts every later ordinal.
     */
    public enum NEClothesCategory {
        NEClothesCategory_ALL,
        NEClothesCategory_WomenUpperBody,
        NEClothesCategory_WomenLowerBody,
        NEClothesCategory_WomenDresses,
        NEClothesCategory_WomenBras,
        NEClothesCategory_MenUpperBody,
        NEClothesCategory_MenTrousers,
        NEClothesCategory_MenShirts,
        NEClothesCategory_MenJackets,
        NEClothesCategory_WomenSkirts,
    }

}

package com.zenvador.camera.camera2;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Everything one guided capture records. NECamera2Fragment fills it and writes it with Gson as
 * photoSequenceData.json; the point editor, the body information screens and FileUtils read it
 * back. The field names are the JSON keys, so their spellings (cameraHeigth, AppVersoion) stay as
 * they are.
 */
public class PhotoSequence {

    // Body entered by the user. gender 0 is female. stature is in metres, weight in kilograms.
    public int gender;
    public float stature;
    public float weight;
    public int breastType;

    // Capture settings. cameraWidth and cameraHeigth are the saved image size in pixels.
    public int cameraWidth;
    public int cameraHeigth;
    public int withReferenceInt;
    public int yFeetPosition;
    /**
     * 2 for the camera at index 1 of the id list (the Front sensor fields), 1 otherwise (Back).
     */
    public int useCameraType;
    public int userPicCount;
    public int imageCount;

    // Lens and sensor. Sensor sizes are in millimetres as the camera reports them.
    public float Focal;
    public float Focal35;
    public float FdLength1;
    public float FdLength2;
    public float sensorWidthFront;
    public float sensorHeightFront;
    public float sensorWidthBack;
    public float sensorHeightBack;

    /**
     * Phone angles in degrees. The pitch fields start at -1, which NECamera2Fragment reads as "not
     * recorded yet": only the first sensor reading after each picture is kept.
     */
    public float frontYaw;
    public float frontRoll;
    public float frontPitch = -1;
    public float sideYaw;
    public float sideRoll;
    public float sidePitch = -1;

    // Face found on the front picture, in saved image pixels. facePosition is null without one.
    public boolean faceHas;
    public rectangle facePosition;

    // Device and versions.
    public String PhoneModel;
    public String DeviceFamily;
    public String IOSVersion;
    public String AppVersoion;
    public String PhotosequenceVersion;

    /**
     * The ten body points on the front picture, and the copy taken when the silhouette was last
     * computed, so later moves can be measured against it.
     */
    public ArrayList<point> frontPoints;
    public ArrayList<point> savedSilhouetteMatchedPOI;
    /**
     * The silhouette contour on the front picture, null until first computed.
     */
    public PointF[] curveFrontPoints;

    /**
     * Camera values recorded as text. It starts empty, because every preview frame puts into it.
     */
    public HashMap<String, String> extraData = new HashMap<>();
}

/*
 * Holds the inputs of one photo capture. These are the subject's gender, stature and weight, the
 * reference size, and the front and side head yaw, roll and pitch. It also holds the detected
 * face, eye and mouth positions with presence flags, and the camera's focal lengths, front and
 * back sensor sizes and resolution. It has plain fields and no logic.
 */
package com.zenvador.zenvador.models;

import android.graphics.Point;
import android.graphics.Rect;

import java.lang.reflect.Array;

@SuppressWarnings("unused")
public class NEPhotoSequence {
    public int gender;
    public float stature;
    public float weight;
    public float referenceHeight;
    public float referenceWidth;
    public int withReference;
    public int yFeetPosition;
    public int useCameraType;
    public int userPicsCount;
    public Array frontPictureControlPoints;

    public Array sidePictureControlPoints;
    public boolean isAlreadySaved;
    public String folderPath;

    public float frontYaw;
    public float frontRoll;
    public float frontPitch;
    /**
     * Each boolean Has flag pairs with the position field that follows it; positions use the
     * integer android.graphics Rect and Point types.
     */
    public boolean faceHas;
    public Rect facePosition;
    public boolean leftEyeHas;
    public Point leftEyePosition;
    public boolean rightEyeHas;
    public Point rightEyePosition;
    public boolean mouthHas;
    public Point mouthPosition;
    public float focaleLength;
    public float focale35Length;
    public float sensorWidthFront;
    public float sensorHeightFront;
    public float sensorWidthBack;
    public float sensorHeightBack;
    public int cameraWidth;
    public int cameraHeight;
    public Rect latchedFaceDetected;
    public float sideYaw;
    public float sideRoll;
    public float sidePitch;
}

/*
 * Stand-in for Firebase ML Kit face detection (com.google.firebase.ml.vision), which no package
 * registry serves. Written from this app's callers only: NECamera2Fragment.faceDetectTask and
 * utils/FileUtils. The detector is a plain skin-tone finder, see FirebaseVisionFaceDetector.
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

/**
 * One face found, as its box in the pixels of the picture searched.
 */
public class FirebaseVisionFace {

    private final Rect boundingBox;

    FirebaseVisionFace(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}

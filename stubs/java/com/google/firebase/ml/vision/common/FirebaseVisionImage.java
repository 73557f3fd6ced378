/*
 * Stand-in for Firebase ML Kit face detection (com.google.firebase.ml.vision), which no package
 * registry serves. Written from this app's callers only: NECamera2Fragment.faceDetectTask and
 * utils/FileUtils. The detector is a plain skin-tone finder, see FirebaseVisionFaceDetector.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

/**
 * The picture a detector looks at.
 */
public class FirebaseVisionImage {

    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}

/*
 * Stand-in for Firebase ML Kit face detection (com.google.firebase.ml.vision), which no package
 * registry serves. Written from this app's callers only: NECamera2Fragment.faceDetectTask and
 * utils/FileUtils. The detector is a plain skin-tone finder, see FirebaseVisionFaceDetector.
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

public class FirebaseVision {

    private static final FirebaseVision instance = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return instance;
    }

    public FirebaseVisionFaceDetector getVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        return new FirebaseVisionFaceDetector(options);
    }
}

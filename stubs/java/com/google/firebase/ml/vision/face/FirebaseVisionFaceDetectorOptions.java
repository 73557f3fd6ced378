/*
 * Stand-in for Firebase ML Kit face detection (com.google.firebase.ml.vision), which no package
 * registry serves. Written from this app's callers only: NECamera2Fragment.faceDetectTask and
 * utils/FileUtils. The detector is a plain skin-tone finder, see FirebaseVisionFaceDetector.
 */
package com.google.firebase.ml.vision.face;

/**
 * FAST looks at every second pixel of every second row, ACCURATE at every pixel. This detector
 * finds no landmarks and makes no classifications, which are the only modes the app asks for.
 */
public class FirebaseVisionFaceDetectorOptions {

    public static final int FAST = 1;
    public static final int ACCURATE = 2;
    public static final int NO_LANDMARKS = 1;
    public static final int NO_CLASSIFICATIONS = 1;

    final int performanceMode;
    final int landmarkMode;
    final int classificationMode;

    private FirebaseVisionFaceDetectorOptions(int performanceMode, int landmarkMode, int classificationMode) {
        this.performanceMode = performanceMode;
        this.landmarkMode = landmarkMode;
        this.classificationMode = classificationMode;
    }

    public static class Builder {
        private int performanceMode = FAST;
        private int landmarkMode = NO_LANDMARKS;
        private int classificationMode = NO_CLASSIFICATIONS;

        public Builder setPerformanceMode(int performanceMode) {
            this.performanceMode = performanceMode;
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions(performanceMode, landmarkMode, classificationMode);
        }
    }
}

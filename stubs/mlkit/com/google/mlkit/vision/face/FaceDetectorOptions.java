// Stand-in (stubs/mlkit) for ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions: only the
// members the SDK calls. Without CLASSIFICATION_MODE_ALL the smile and eye probabilities are null.
package com.google.mlkit.vision.face;

import androidx.annotation.NonNull;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    private static final int CLASSIFICATION_MODE_NONE = 1;

    final int classificationMode;

    private FaceDetectorOptions(int classificationMode) {
        this.classificationMode = classificationMode;
    }

    public static class Builder {
        private int classificationMode = CLASSIFICATION_MODE_NONE;

        /** Speed is no matter for faces handed in. */
        @NonNull
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        @NonNull
        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        @NonNull
        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(classificationMode);
        }
    }
}

// Stand-in (stubs/mlkit) for ML Kit's com.google.mlkit.vision.common.InputImage: only the factory the
// SDK calls. The stand-in detector does not look at the pixels (see StubFaces), so none are kept.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class InputImage {
    private InputImage() {
    }

    @NonNull
    public static InputImage fromBitmap(@NonNull Bitmap bitmap, int rotationDegrees) {
        // Any rotation is accepted here; ML Kit's fromBitmap throws IllegalArgumentException
        // unless it is 0, 90, 180 or 270.
        return new InputImage();
    }
}

// Stand-in (stubs/mlkit) for ML Kit's com.google.mlkit.vision.face.Face: only the members the SDK
// calls, plus a constructor through which a run makes the faces it hands to StubFaces.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final Float smilingProbability;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;

    /** Angles in degrees (X: pitch, Y: yaw), probabilities 0..1 or null, as ML Kit reports them. */
    public Face(@NonNull Rect boundingBox, float headEulerAngleX, float headEulerAngleY,
                @Nullable Float smilingProbability, @Nullable Float leftEyeOpenProbability,
                @Nullable Float rightEyeOpenProbability) {
        this.boundingBox = boundingBox;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.smilingProbability = smilingProbability;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
    }

    @NonNull
    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    @Nullable
    public Float getSmilingProbability() {
        return smilingProbability;
    }

    @Nullable
    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    @Nullable
    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }
}

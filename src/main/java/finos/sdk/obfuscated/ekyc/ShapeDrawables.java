package finos.sdk.obfuscated.ekyc;

import android.graphics.drawable.GradientDrawable;

/**
 * The result has only its shape set. It has no color, stroke or size.
 */
public abstract class ShapeDrawables {
    /**
     * Creates an empty GradientDrawable with the given shape.
     */
    public static GradientDrawable createShapeDrawable(int shape) {
        var drawable = new GradientDrawable();
        drawable.setShape(shape);
        return drawable;
    }
}

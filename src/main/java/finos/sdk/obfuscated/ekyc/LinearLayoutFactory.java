/*
 * Creates a LinearLayout on the given context and sets only its orientation,
 * LinearLayout.HORIZONTAL or VERTICAL, leaving every other property at its default.
 */
package finos.sdk.obfuscated.ekyc;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class LinearLayoutFactory {
    /**
     * Creates a LinearLayout with the given orientation.
     */
    public static LinearLayout createLinearLayout(Context context, int orientation) {
        var layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }
}

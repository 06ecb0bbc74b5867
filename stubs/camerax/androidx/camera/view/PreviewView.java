// Stand-in (stubs/camerax) for CameraX's androidx.camera.view.PreviewView: a FrameLayout whose
// ImageView shows the stand-in camera's image (androidx.camera.core.StubCamera), centre-cropped.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    /**
     * Only FILL_CENTER exists here; CameraX's ScaleType also has FILL_START, FILL_END, FIT_START,
     * FIT_CENTER and FIT_END.
     */
    public enum ScaleType {
        FILL_CENTER
    }

    private final ImageView frameView;
    private final Preview.SurfaceProvider surfaceProvider;

    public PreviewView(@NonNull Context context) {
        super(context);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceProvider = frame -> post(() -> frameView.setImageBitmap(frame));
    }

    @NonNull
    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** FILL_CENTER (the one type here, always in force) fills the view, centre-cropped. */
    public void setScaleType(@NonNull ScaleType scaleType) {
    }
}

// Stand-in (stubs/camerax) for CameraX's androidx.camera.core.Preview. Instead of a Surface, the
// surface provider (PreviewView's) is handed the frame bitmap whenever the camera's image changes.
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Preview extends UseCase {
    private volatile SurfaceProvider surfaceProvider;
    private Bitmap shown;

    private Preview() {
    }

    public interface SurfaceProvider {
        void onFrame(@NonNull Bitmap frame);
    }

    public static final class Builder {
        @NonNull
        public Preview build() {
            return new Preview();
        }
    }

    public void setSurfaceProvider(@Nullable SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        shown = null;
    }

    @Override
    void onFrame(StubCamera.Frame frame) {
        SurfaceProvider provider = surfaceProvider;
        // A bitmap is handed on only when it is a new object, so the provider sees each image once
        // instead of a stream of frames.
        if (provider != null && frame.bitmap != shown) {
            shown = frame.bitmap;
            provider.onFrame(frame.bitmap);
        }
    }
}

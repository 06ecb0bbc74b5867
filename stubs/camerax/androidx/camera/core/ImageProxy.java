// Stand-in (stubs/camerax) for CameraX's androidx.camera.core.ImageProxy: only the members the SDK calls.
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    @NonNull
    PlaneProxy[] getPlanes();

    @NonNull
    ImageInfo getImageInfo();

    @NonNull
    Bitmap toBitmap();

    interface PlaneProxy {
        int getRowStride();

        @NonNull
        ByteBuffer getBuffer();
    }
}

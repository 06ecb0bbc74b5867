// Stand-in (stubs/camerax): the ImageProxy that the stand-in camera hands to ImageAnalysis for one
// frame of the image file a run handed to StubCamera. Not a CameraX class.
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

final class FrameImageProxy implements ImageProxy {
    private final StubCamera.Frame frame;
    private final Runnable onClose;
    /**
     * Each plane is its own packed array whose row stride is its width, one byte per sample,
     * whereas CameraX planes may pad rows or interleave U and V.
     */
    private final PlaneProxy[] planes;
    private boolean closed;

    FrameImageProxy(StubCamera.Frame frame, Runnable onClose) {
        this.frame = frame;
        this.onClose = onClose;
        planes = new PlaneProxy[]{
                plane(frame.y, frame.width),
                plane(frame.u, frame.chromaWidth),
                plane(frame.v, frame.chromaWidth)
        };
    }

    private static PlaneProxy plane(byte[] data, int rowStride) {
        ByteBuffer buffer = ByteBuffer.wrap(data).asReadOnlyBuffer();
        return new PlaneProxy() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @NonNull
            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        onClose.run();
    }

    @Override
    public int getWidth() {
        return frame.width;
    }

    @Override
    public int getHeight() {
        return frame.height;
    }

    @NonNull
    @Override
    public PlaneProxy[] getPlanes() {
        return planes;
    }

    /** The image file is taken as upright, so frames need no rotation. */
    @NonNull
    @Override
    public ImageInfo getImageInfo() {
        return () -> 0;
    }

    @NonNull
    @Override
    public Bitmap toBitmap() {
        return frame.bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}

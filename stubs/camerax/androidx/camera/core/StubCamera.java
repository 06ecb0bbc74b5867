// Stand-in (stubs/camerax): the camera device behind the CameraX stand-in. Not a CameraX class.
// A run hands it an image file with setImage(File); while the lifecycle a use case is bound to is
// started, Preview shows that image, ImageAnalysis receives it as YUV_420_888 frames (about 20 per
// second, one at a time until the analyzer closes it) and ImageCapture saves it as the picture.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StubCamera {
    private static final long FRAME_INTERVAL_MS = 50;

    private static volatile File imageFile;
    private static final Map<UseCase, LifecycleOwner> bound = new HashMap<>();
    private static final Set<LifecycleOwner> observed = new HashSet<>();
    private static final Set<LifecycleOwner> started = new HashSet<>();
    private static Thread frameThread;

    // Touched by the frame thread only.
    private static String frameKey;
    private static Frame frame;

    private StubCamera() {
    }

    /** The image the camera sees from now on; null means no image (no frames, captures fail). */
    public static void setImage(@Nullable File file) {
        imageFile = file;
    }

    @Nullable
    static File getImage() {
        return imageFile;
    }

    /** Binds use cases to a lifecycle: frames flow while it is started; it is unbound when destroyed. */
    public static synchronized void bind(LifecycleOwner owner, UseCase... useCases) {
        for (UseCase useCase : useCases) bound.put(useCase, owner);
        if (observed.add(owner)) {
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> onLifecycleEvent(owner, event));
        }
        if (frameThread == null) {
            frameThread = new Thread(StubCamera::runFrames, "StubCamera-frames");
            frameThread.setDaemon(true);
            frameThread.start();
        }
    }

    public static synchronized void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) bound.remove(useCase);
    }

    public static synchronized void unbindAll() {
        bound.clear();
    }

    static synchronized boolean isActive(UseCase useCase) {
        LifecycleOwner owner = bound.get(useCase);
        return owner != null && started.contains(owner);
    }

    private static synchronized void onLifecycleEvent(LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            started.add(owner);
        } else if (event == Lifecycle.Event.ON_STOP) {
            started.remove(owner);
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            started.remove(owner);
            observed.remove(owner);
            bound.values().removeAll(Collections.singleton(owner));
        }
    }

    private static void runFrames() {
        while (true) {
            List<UseCase> targets = new ArrayList<>();
            synchronized (StubCamera.class) {
                if (bound.isEmpty()) {
                    frameThread = null;
                    return;
                }
                for (Map.Entry<UseCase, LifecycleOwner> entry : bound.entrySet()) {
                    if (started.contains(entry.getValue())) targets.add(entry.getKey());
                }
            }
            Frame current = targets.isEmpty() ? null : currentFrame();
            if (current != null) {
                for (UseCase useCase : targets) useCase.onFrame(current);
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                synchronized (StubCamera.class) {
                    frameThread = null;
                }
                return;
            }
        }
    }

    /** The decoded image, decoded again when the file handed in (or its content) changes. */
    @Nullable
    private static Frame currentFrame() {
        File file = imageFile;
        if (file == null) return null;
        String key = file.getAbsolutePath() + '@' + file.lastModified() + '#' + file.length();
        if (!key.equals(frameKey)) {
            frameKey = key;
            Bitmap bitmap = null;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
                bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
            } catch (IOException e) {
                // An unreadable file gives no frames, like an image that does not decode.
            }
            frame = bitmap == null ? null : new Frame(bitmap);
        }
        return frame;
    }

    /** One still frame: the bitmap and its full-range YUV 4:2:0 planes. */
    static final class Frame {
        final Bitmap bitmap;
        final int width;
        final int height;
        final int chromaWidth;
        final byte[] y;
        final byte[] u;
        final byte[] v;

        Frame(Bitmap bitmap) {
            this.bitmap = bitmap;
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            y = new byte[width * height];
            u = new byte[chromaWidth * chromaHeight];
            v = new byte[chromaWidth * chromaHeight];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[row * width + col];
                    int r = (p >> 16) & 0xff;
                    int g = (p >> 8) & 0xff;
                    int b = p & 0xff;
                    y[row * width + col] = clamp(0.299f * r + 0.587f * g + 0.114f * b);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        int c = (row / 2) * chromaWidth + col / 2;
                        u[c] = clamp(-0.168736f * r - 0.331264f * g + 0.5f * b + 128f);
                        v[c] = clamp(0.5f * r - 0.418688f * g - 0.081312f * b + 128f);
                    }
                }
            }
        }

        private static byte clamp(float value) {
            return (byte) Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}

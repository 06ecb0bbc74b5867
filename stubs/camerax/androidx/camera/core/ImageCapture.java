// Stand-in (stubs/camerax) for CameraX's androidx.camera.core.ImageCapture: takePicture saves the
// image file handed to StubCamera, byte for byte, to the output file, off the caller's thread.
package androidx.camera.core;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private ImageCapture() {
    }

    public static final class Builder {
        /** A copied file takes no time either way. */
        @NonNull
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        @NonNull
        public ImageCapture build() {
            return new ImageCapture();
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(@NonNull File file) {
                this.file = file;
            }

            @NonNull
            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /**
     * Has no getSavedUri, unlike CameraX's OutputFileResults.
     */
    public static class OutputFileResults {
        OutputFileResults() {
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(@NonNull OutputFileResults outputFileResults);

        void onError(@NonNull ImageCaptureException exception);
    }

    public void takePicture(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
                            @NonNull OnImageSavedCallback callback) {
        if (!StubCamera.isActive(this)) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to an open camera", null)));
            return;
        }
        File source = StubCamera.getImage();
        new Thread(() -> {
            if (source == null || !source.isFile()) {
                executor.execute(() -> callback.onError(new ImageCaptureException("The camera has no image", null)));
                return;
            }
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(outputFileOptions.file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            } catch (IOException e) {
                executor.execute(() -> callback.onError(new ImageCaptureException("Failed to write the picture", e)));
                return;
            }
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        }, "StubCamera-capture").start();
    }
}

// Stand-in (stubs/camerax) for CameraX's androidx.camera.core.ImageCaptureException.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ImageCaptureException extends Exception {
    /**
     * Takes no error code, unlike CameraX's constructor (code, message, cause), so
     * getImageCaptureError is absent here.
     */
    public ImageCaptureException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}

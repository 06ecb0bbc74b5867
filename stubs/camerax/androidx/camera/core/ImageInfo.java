// Stand-in (stubs/camerax) for CameraX's androidx.camera.core.ImageInfo: only the members the SDK calls.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}

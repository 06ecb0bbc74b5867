// Stand-in (stubs/camerax) for CameraX's androidx.camera.core.Camera: the result of bindToLifecycle.
package androidx.camera.core;

/**
 * Has no members here, unlike CameraX's Camera, which offers getCameraControl and getCameraInfo.
 */
public interface Camera {
}

// Stand-in (stubs/camerax) for CameraX's androidx.camera.core.CameraSelector. Both lenses see the
// one image handed to StubCamera.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}

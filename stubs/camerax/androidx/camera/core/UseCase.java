// Stand-in (stubs/camerax) for CameraX's androidx.camera.core.UseCase: the base of Preview,
// ImageAnalysis and ImageCapture; StubCamera hands each bound, started use case its frames.
package androidx.camera.core;

public abstract class UseCase {
    void onFrame(StubCamera.Frame frame) {
    }
}

// Stand-in (stubs/camerax) for CameraX's androidx.camera.lifecycle.ProcessCameraProvider: binds use
// cases to the stand-in camera (androidx.camera.core.StubCamera). The provider is ready at once.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StubCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static final Camera CAMERA = new Camera() {
    };

    private ProcessCameraProvider() {
    }

    @NonNull
    public static ListenableFuture<ProcessCameraProvider> getInstance(@NonNull Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    @NonNull
    public Camera bindToLifecycle(@NonNull LifecycleOwner lifecycleOwner, @NonNull CameraSelector cameraSelector,
                                  @NonNull UseCase... useCases) {
        // The selector is ignored, and rebinding a use case just moves it to the new owner,
        // whereas CameraX picks a matching camera and throws IllegalArgumentException if none
        // exists, and throws IllegalStateException for a use case already bound to another
        // lifecycle.
        StubCamera.bind(lifecycleOwner, useCases);
        return CAMERA;
    }

    public void unbind(@NonNull UseCase... useCases) {
        StubCamera.unbind(useCases);
    }

    public void unbindAll() {
        StubCamera.unbindAll();
    }
}

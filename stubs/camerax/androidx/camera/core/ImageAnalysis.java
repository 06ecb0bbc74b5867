// Stand-in (stubs/camerax) for CameraX's androidx.camera.core.ImageAnalysis: the analyzer gets the
// stand-in camera's frames on its executor, the next one only after it closed the last (keep only latest).
package androidx.camera.core;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private Executor executor;
    private Analyzer analyzer;
    private boolean frameOpen;

    private ImageAnalysis() {
    }

    public interface Analyzer {
        void analyze(@NonNull ImageProxy image);
    }

    public static final class Builder {
        /** Keep-only-latest is the one strategy this stand-in has. */
        @NonNull
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        @NonNull
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    public synchronized void setAnalyzer(@NonNull Executor executor, @NonNull Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        executor = null;
        analyzer = null;
    }

    @Override
    void onFrame(StubCamera.Frame frame) {
        Executor target;
        Analyzer receiver;
        synchronized (this) {
            // A frame that arrives while the last one is still open is dropped, and the analyzer
            // waits for a later tick, whereas CameraX's keep-only-latest holds the newest image
            // and delivers it as soon as the open one closes.
            if (analyzer == null || frameOpen) return;
            frameOpen = true;
            target = executor;
            receiver = analyzer;
        }
        ImageProxy image = new FrameImageProxy(frame, this::frameClosed);
        try {
            target.execute(() -> receiver.analyze(image));
        } catch (RejectedExecutionException e) {
            frameClosed();
        }
    }

    private synchronized void frameClosed() {
        frameOpen = false;
    }
}

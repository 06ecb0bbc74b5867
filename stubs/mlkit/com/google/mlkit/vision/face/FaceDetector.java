// Stand-in (stubs/mlkit) for ML Kit's com.google.mlkit.vision.face.FaceDetector: process() reports
// the faces a run handed to StubFaces, whatever the image shows; listeners run on the main thread.
package com.google.mlkit.vision.face;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector implements Closeable {
    private final FaceDetectorOptions options;
    private volatile boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    @NonNull
    public Task<List<Face>> process(@NonNull InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        List<Face> faces = new ArrayList<>();
        for (Face face : StubFaces.getFaces()) {
            faces.add(options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL ? face
                    : new Face(face.getBoundingBox(), face.getHeadEulerAngleX(), face.getHeadEulerAngleY(), null, null, null));
        }
        // The task is already complete when returned, while ML Kit's completes later, after
        // detection on a background thread.
        return Tasks.forResult(faces);
    }

    @Override
    public void close() {
        closed = true;
    }
}

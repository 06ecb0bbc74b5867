// Stand-in (stubs/mlkit): the faces the stand-in FaceDetector reports. Not an ML Kit class.
// A run hands them in with setFaces(...) (bounds in the pixels of the image handed to the camera);
// every process() call from then on reports them, until the next setFaces. None at first.
package com.google.mlkit.vision.face;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StubFaces {
    private static volatile List<Face> faces = Collections.emptyList();

    private StubFaces() {
    }

    public static void setFaces(@NonNull Face... faces) {
        StubFaces.faces = Collections.unmodifiableList(Arrays.asList(faces.clone()));
    }

    static List<Face> getFaces() {
        return faces;
    }
}

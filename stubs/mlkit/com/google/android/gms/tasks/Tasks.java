// Stand-in (stubs/mlkit) for Play services' com.google.android.gms.tasks.Tasks: completed tasks.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/**
 * forException accepts a null exception here, unlike Play services, which throws.
 */
public final class Tasks {
    private Tasks() {
    }

    @NonNull
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    @NonNull
    public static <TResult> Task<TResult> forException(@NonNull Exception e) {
        return new CompletedTask<>(null, e);
    }
}

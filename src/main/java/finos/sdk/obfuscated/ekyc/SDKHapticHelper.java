/*
 * Plays one vibration of durationMs through the application context's Vibrator and does nothing if
 * there is none. API 26 and up use a default-amplitude one-shot VibrationEffect, older levels use
 * vibrate(long), and failures are only logged.
 */
package finos.sdk.obfuscated.ekyc;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import finos.sdk.core.utils.EKLog;

import org.jetbrains.annotations.NotNull;

final public class SDKHapticHelper {
    @NotNull
    public static final SDKHapticHelper INSTANCE = new SDKHapticHelper();

    public static void vibrate(Context context, long durationMs) {
        try {
            Context appContext = context.getApplicationContext();

            Vibrator vibrator = appContext
                    .getSystemService(Vibrator.class);

            if (vibrator != null && vibrator.hasVibrator()) {
                // Trigger a one-shot vibration for the specified duration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // VersionCodes O == API 26 == Android 8.0
                    // createOneShot throws IllegalArgumentException for a zero or negative
                    // durationMs, which the RuntimeException clause logs.
                    vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(durationMs);
                }
            }
        } catch (SecurityException e) {
            // This clause comes before the RuntimeException one because SecurityException is its
            // subclass; reversing the two clauses would not compile.
            EKLog.INSTANCE.w("SDKHapticHelper", "Vibrate permission not granted: " + e.getMessage());
        } catch (RuntimeException e) {
            EKLog.INSTANCE.w("SDKHapticHelper", "Unable to play haptic feedback: " + e.getMessage());
        }
    }
}

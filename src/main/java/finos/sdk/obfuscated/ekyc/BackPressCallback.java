/*
 * Forwards every back press it receives to the given EKFinosActivity's handleBack. super(true)
 * makes the callback enabled from construction, so it intercepts presses as soon as it is
 * registered.
 */
package finos.sdk.obfuscated.ekyc;

import androidx.activity.OnBackPressedCallback;

import finos.sdk.ekyc.sdkui.EKFinosActivity;

final public class BackPressCallback extends OnBackPressedCallback {
    public final EKFinosActivity activity;

    public BackPressCallback(EKFinosActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        this.activity.handleBack();
    }
}

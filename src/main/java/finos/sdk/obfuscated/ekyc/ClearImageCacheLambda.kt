package finos.sdk.obfuscated.ekyc

import finos.sdk.core.utils.FileUtils
import finos.sdk.ekyc.sdkui.EKFinosActivity

/**
 * Clears the SDK's cached images using the application context.
 */
internal class ClearImageCacheLambda(
    private val activity: EKFinosActivity
) {
    operator fun invoke() {
        FileUtils.clearImageCache(activity.applicationContext)
    }
}

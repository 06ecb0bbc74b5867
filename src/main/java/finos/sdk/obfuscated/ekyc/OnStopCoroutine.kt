/*
 * Asks FileUtils to purge stale files with the application context and a 60_000L threshold.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.utils.FileUtils
import finos.sdk.ekyc.sdkui.EKFinosActivity

internal fun onStopCoroutine(activity: EKFinosActivity) {
    FileUtils.purgeStaleFiles(activity.applicationContext, 60_000L)
}

/*
 * Writes one error-level log line for a failed liveness check, giving only its status code.
 */
package finos.sdk.obfuscated.ekyc

import finos.sdk.core.result.SDKResult
import finos.sdk.core.utils.EKLog

class LivenessCheckFailureLogger(private val error: SDKResult.Error) {
  fun log() {
    EKLog.e("SDKLivenessViewModel", "livenessActiveCheck failed code=${error.statusCode}")
  }
}

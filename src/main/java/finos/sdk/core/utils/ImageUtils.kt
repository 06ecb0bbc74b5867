package finos.sdk.core.utils

import android.util.Base64
import java.io.File

/** Image helpers. */
object ImageUtils {
    private const val TAG = "ImageUtils"

    /**
     * Writes a base64 image (bare, or a `data:...;base64,` URI) to a new file in the image cache
     * and returns its path; null when the value cannot be decoded or written.
     */
    fun saveBase64ImageToTempFile(base64: String): String? = try {
        val payload = base64.substringAfter("base64,")
        val bytes = Base64.decode(payload, Base64.DEFAULT)
        if (bytes.isEmpty()) {
            null
        } else {
            // java.io.tmpdir is the app's cache folder on Android.
            val dir = File(System.getProperty("java.io.tmpdir") ?: ".", FileUtils.IMAGE_CACHE_DIR)
                .apply { mkdirs() }
            val file = File.createTempFile("ek_img_", ".jpg", dir)
            file.writeBytes(bytes)
            file.absolutePath
        }
    } catch (e: Exception) {
        EKLog.w(TAG, "Could not save the base64 image: ${e.message}")
        null
    }
}

package finos.sdk.core.utils

import android.content.Context
import java.io.File

/**
 * File helpers. The image cache is the folder of the SDK's temporary images ([ImageUtils]);
 * capture files are deleted by their owners through [deleteSafely].
 */
object FileUtils {
    private const val TAG = "FileUtils"
    internal const val IMAGE_CACHE_DIR = "ek_image_cache"

    /** Deletes [file]; null, a missing file and failures are ignored. */
    fun deleteSafely(file: File?) {
        if (file == null) return
        try {
            if (file.exists()) file.delete()
        } catch (e: Exception) {
            EKLog.w(TAG, "Could not delete ${file.name}: ${e.message}")
        }
    }

    /** Deletes the file at [path]; null or blank is ignored. */
    fun deleteSafely(path: String?) {
        if (path.isNullOrBlank()) return
        deleteSafely(File(path))
    }

    /** Deletes every file of the image cache. */
    fun clearImageCache(context: Context) {
        purgeStaleFiles(context, 0L)
    }

    /** Deletes the image-cache files last modified more than [maxAgeMs] ago. */
    fun purgeStaleFiles(context: Context, maxAgeMs: Long) {
        val dir = File(context.cacheDir, IMAGE_CACHE_DIR)
        val cutoff = System.currentTimeMillis() - maxAgeMs
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() <= cutoff) deleteSafely(file)
        }
    }
}

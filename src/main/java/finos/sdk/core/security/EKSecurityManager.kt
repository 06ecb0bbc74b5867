/*
 * configure must come first, since the allow-lists it stores are read by every later tamper check.
 * startAsyncScan runs the root, hook and virtual camera checks once on a daemon thread. It keeps
 * the first violation in scanViolation and also passes it to onSevereViolation.
 * performSynchronousEnforcement returns that stored result, or else runs the debugger and
 * allow-list checks on the caller's thread. State is shared through volatile fields and an atomic
 * flag, so these calls may come from any thread.
 */
package finos.sdk.core.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Debug
import android.os.Looper
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.utils.EKLog
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Device and app integrity checks. The slower device checks (root, hooking frameworks, virtual
 * cameras) run once in the background; the app checks (debugger, package and signing
 * certificate against the allow-lists) run on every [performSynchronousEnforcement].
 * Empty allow-lists allow any package or certificate.
 */
object EKSecurityManager {

    private const val TAG = "EKSecurityManager"

    /** Called with a violation found by the background scan; may run off the main thread. */
    @Volatile
    var onSevereViolation: ((EKYCErrorResult) -> Unit)? = null

    /**
     * Set by configure with blank entries dropped. It is replaced as a whole list and never
     * changed in place.
     */
    @Volatile
    private var allowedPackageNames: List<String> = emptyList()

    /**
     * Upper-case hex with separators removed, the same form signingCertificateFingerprints
     * produces, so the two compare directly.
     */
    @Volatile
    private var allowedSignatures: List<String> = emptyList()

    /** What the background scan found, kept for later enforcements. */
    @Volatile
    private var scanViolation: EKYCErrorResult? = null

    /**
     * Set by the first startAsyncScan and never reset. A scan that failed or found nothing is
     * therefore not run again in this process.
     */
    private val scanStarted = AtomicBoolean(false)

    /**
     * Root is reported when any of these paths exists; only existence is tested.
     */
    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/system/app/Superuser.apk", "/system/app/SuperSU.apk",
    )
    private val MAGISK_PATHS = listOf("/sbin/.magisk", "/data/adb/magisk", "/cache/.disable_magisk", "/dev/.magisk.unblock")
    /**
     * Looked up through the SDK's own class loader without being initialized.
     */
    private val HOOK_CLASSES = listOf(
        "de.robv.android.xposed.XposedBridge",
        "de.robv.android.xposed.XposedHelpers",
        "com.saurik.substrate.MS",
    )
    /**
     * Matched as lower-case substrings anywhere in a /proc/self/maps line, so any mapped path
     * containing one of them counts.
     */
    private val HOOK_MARKERS = listOf("frida", "gadget", "xposed", "lspd", "substrate", "riru", "zygisk")

    /** Files the common virtual camera Xposed module plays instead of the camera. */
    private val VIRTUAL_CAMERA_FILES = listOf("/sdcard/DCIM/Camera1/virtual.mp4", "/sdcard/DCIM/Camera1/1000.bmp")

    /**
     * Trims package names and normalizes fingerprints, then drops entries left empty. An all-blank
     * list therefore acts like an empty one and allows anything. Each call replaces the earlier
     * lists.
     */
    fun configure(allowedPackageNames: List<String>, allowedSignatures: List<String>) {
        this.allowedPackageNames = allowedPackageNames.map { it.trim() }.filter { it.isNotEmpty() }
        this.allowedSignatures = allowedSignatures.map { normalizeFingerprint(it) }.filter { it.isNotEmpty() }
    }

    /** Starts the background device scan once per process. */
    fun startAsyncScan(context: Context) {
        // compareAndSet lets only the first caller, from any thread, start the scan.
        if (!scanStarted.compareAndSet(false, true)) return
        // The thread holds the application context rather than the caller's.
        val appContext = context.applicationContext ?: context
        val thread = Thread({
            val violation = try {
                scanDevice(appContext)
            } catch (e: Exception) {
                // A failed scan stores no violation, and because scanStarted stays set it is not
                // retried.
                EKLog.w(TAG, "Security scan stopped: ${e.message}")
                null
            }
            if (violation != null) {
                // Stored before the callback runs, so an enforcement made during or after the
                // callback already returns it.
                scanViolation = violation
                EKLog.w(TAG, "Security violation: ${violation.code}")
                onSevereViolation?.invoke(violation)
            }
        }, "EKSecurityScan")
        // A daemon thread never keeps the process alive.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * The violation that must stop the flow, or null: one the background scan already found,
     * else a debugger or tracer on a release app, else a package or certificate outside the
     * allow-lists. Also starts the background scan when it has not run.
     */
    fun performSynchronousEnforcement(context: Context): EKYCErrorResult? {
        // A call made before the scan finishes gets only the debugger and allow-list checks.
        startAsyncScan(context)
        scanViolation?.let { return it }
        // The debugger check comes before the tamper check, so an app that is both debugged and
        // outside the lists reports DEVICE_DYNAMIC_ANALYSIS.
        if (isUnderDynamicAnalysis(context)) return EKYCErrorResult.DEVICE_DYNAMIC_ANALYSIS
        if (isTampered(context)) return EKYCErrorResult.SDK_TAMPERED
        return null
    }

    /**
     * The first match wins, so a rooted device that is also hooked reports DEVICE_JAILBROKEN.
     */
    private fun scanDevice(context: Context): EKYCErrorResult? = when {
        isRooted() -> EKYCErrorResult.DEVICE_JAILBROKEN
        isHooked() -> EKYCErrorResult.DEVICE_HOOKED
        hasVirtualCamera(context) -> EKYCErrorResult.DEVICE_VIRTUAL_CAMERA
        else -> null
    }

    private fun isRooted(): Boolean = (SU_PATHS + MAGISK_PATHS).any { File(it).exists() }

    private fun isHooked(): Boolean {
        val loader = EKSecurityManager::class.java.classLoader
        // forName with initialize false only loads the class, so none of its static code runs.
        if (HOOK_CLASSES.any { isLoadable(it, loader) }) return true
        // Xposed starts the app process from its own entry point, which stays at the bottom of
        // the main thread's stack.
        if (Looper.getMainLooper().thread.stackTrace.any { frame ->
                frame.className.startsWith("de.robv.android.xposed") || frame.className.startsWith("com.saurik.substrate")
            }) {
            return true
        }
        // Injected libraries show up among the process's mapped files.
        val maps = readText("/proc/self/maps") ?: return false
        return maps.lineSequence().any { line ->
            val lower = line.lowercase()
            HOOK_MARKERS.any { lower.contains(it) }
        }
    }

    private fun hasVirtualCamera(context: Context): Boolean {
        if (VIRTUAL_CAMERA_FILES.any { File(it).exists() }) return true
        // LENS_FACING_EXTERNAL exists from API 23 (M). Older devices get only the file check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return false
        return try {
            // Any camera that reports external facing counts. A failure to list or read cameras
            // counts as no virtual camera.
            manager.cameraIdList.any { id ->
                manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_EXTERNAL
            }
        } catch (e: Exception) {
            false
        }
    }

    /** A debugger or tracer attached to an app that was not built debuggable. */
    private fun isUnderDynamicAnalysis(context: Context): Boolean {
        // A debuggable build skips every debugger and tracer check.
        val debuggable = (context.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (debuggable) return false
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true
        // TracerPid in /proc/self/status is the pid of the process tracing this one, and 0 when
        // none is. A missing line or a value that is not a number counts as not traced.
        val tracerPid = readText("/proc/self/status")
            ?.lineSequence()
            ?.firstOrNull { it.startsWith("TracerPid:") }
            ?.substringAfter(':')?.trim()?.toIntOrNull()
        return tracerPid != null && tracerPid != 0
    }

    private fun isTampered(context: Context): Boolean {
        // Copied into locals so a concurrent configure cannot swap the lists in the middle of a
        // check.
        val packages = allowedPackageNames
        // Membership is exact, so with the list [a.b] an app named a.b.debug is reported as
        // tampered.
        if (packages.isNotEmpty() && context.packageName !in packages) return true
        val signatures = allowedSignatures
        if (signatures.isEmpty()) return false
        // One matching certificate is enough to pass. If no certificate can be read the list is
        // empty and none() is true, so with a signature list set that also counts as tampered.
        return signingCertificateFingerprints(context).none { it in signatures }
    }

    /** SHA-256 of each signing certificate, as upper-case hex. */
    @Suppress("DEPRECATION")
    private fun signingCertificateFingerprints(context: Context): List<String> {
        val pm = context.packageManager
        val certificates = try {
            // From API 28 (P), several signers give the current APK signers and a single signer
            // gives its rotation history. A certificate found anywhere in that history therefore
            // also matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = info.signingInfo
                when {
                    signingInfo == null -> emptyArray()
                    signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                    else -> signingInfo.signingCertificateHistory
                }
            } else {
                // Before API 28 the older signatures field is used.
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            }
        } catch (e: Exception) {
            // A failed lookup or a null array gives an empty list.
            null
        } ?: return emptyList()
        // digest() resets the MessageDigest after each call, so one instance serves every
        // certificate. Each fingerprint is 64 hex characters.
        val digest = MessageDigest.getInstance("SHA-256")
        return certificates.map { signature ->
            digest.digest(signature.toByteArray()).joinToString("") { "%02X".format(it) }
        }
    }

    /** "ab:cd:..." and "ABCD..." name the same fingerprint. */
    private fun normalizeFingerprint(value: String): String =
        value.filter { it.isLetterOrDigit() }.uppercase()

    /**
     * Catches Throwable because loading can fail with linkage errors as well as with
     * ClassNotFoundException.
     */
    private fun isLoadable(className: String, loader: ClassLoader?): Boolean = try {
        Class.forName(className, false, loader)
        true
    } catch (e: Throwable) {
        false
    }

    /**
     * Any read error gives null, which callers treat as nothing found.
     */
    private fun readText(path: String): String? = try {
        File(path).readText()
    } catch (e: Exception) {
        null
    }
}

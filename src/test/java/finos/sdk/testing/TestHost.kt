/*
 * Sets up what the eKYC tests under Robolectric share and puts it back between them. startBackend
 * serves the holder file on a free loopback port, and initSdk, called after it, runs the SDK's
 * init and gives Koin that server's base URL. reset clears the SDK config, session and sandbox
 * flag and empties StubCamera, StubFaces and ShadowChipIsoDep, while idleUntil drives the main
 * looper as a test waits.
 */
package finos.sdk.testing

import android.app.Application
import android.os.Looper
import androidx.camera.core.StubCamera
import com.google.mlkit.vision.face.StubFaces
import finos.sdk.core.constant.GeneratedDevConfig
import finos.sdk.core.constant.SDKFinOS
import finos.sdk.core.di.KoinBridge
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.ekyc.FinOSeKYC
import finos.stub.backend.EkycBackendStub
import finos.stub.chip.ShadowChipIsoDep
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import javax.imageio.ImageIO

/**
 * What the tests share: the card holder, the backend stand-in, the SDK started and pointed at it
 * the way a host does, and the SDK's process-wide state put back between tests.
 */
object TestHost {

    /**
     * Resolved against the JVM's working directory; startBackend reads the file at once and throws
     * IOException if it is not there.
     */
    val holder: Path = Paths.get("stubs/holder.json").toAbsolutePath()

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts a backend stand-in for [holder] on a free port. */
    fun startBackend(): EkycBackendStub = EkycBackendStub(holder).apply { start() }

    /** FinOSeKYC.initSDKEkyc as a host calls it, then the backend's address as the host's setting. */
    fun initSdk(backend: EkycBackendStub?) {
        FinOSeKYC.initSDKEkyc(app)
        // GlobalContext.get() needs a started Koin application, so this must follow the init call;
        // with a null backend no property is set.
        backend?.let { GlobalContext.get().setProperty("finos.ekyc.baseUrl", it.baseUrl) }
        ShadowChipIsoDep.putSunProviderFirst()
    }

    /**
     * Puts back what a test changed in the SDK's objects and the stand-ins. Koin stays up for the
     * whole run, as in an app: the SDK's objects keep what they took from it.
     */
    fun reset() {
        // The SDK only merges into its stored config; a test starts from an empty one.
        SDKFinOS::class.java.getDeclaredField("ekycConfigSDK").apply { isAccessible = true }.set(null, EKYCConfigSDK())
        SDKFinOS.resetSession()
        KoinBridge.setSessionToken("", 0)
        GeneratedDevConfig.enableSandboxMode = false
        StubCamera.setImage(null)
        StubFaces.setFaces()
        ShadowChipIsoDep.setChip(null)
    }

    /** Lets a UI start's background sdk/init end inside the test that began it, so its session is not left to the next one. */
    fun awaitBackgroundSdkInit(failed: () -> Boolean) {
        // The Boolean from idleUntil is dropped, so after 10 seconds this returns whether or not
        // either condition held.
        idleUntil(10) { KoinBridge.currentSessionToken() != null || failed() }
    }

    /** Runs the main looper (and waits for worker threads) until [done] holds or [seconds] pass. */
    fun idleUntil(seconds: Long = 20, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time, not the looper clock that idleFor moves.
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // The sleep lets worker threads post their results; idleFor then moves the looper
            // clock 50 ms and runs the tasks now due, so the default 20 s allows at most about
            // 1000 passes.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return done()
    }

    /** A JPEG photo of [width] x [height] in one colour, written with the JDK (no Android graphics needed). */
    fun photo(file: File, width: Int = 640, height: Int = 480, rgb: Int = 0xE1E8F0): File {
        // No alpha channel, as the JDK's JPEG writer requires; EkycBackendStub's decodes() reads
        // the result back with ImageIO.read, so OCR, liveness and face compare accept it.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(rgb)
        g.fillRect(0, 0, width, height)
        g.dispose()
        file.parentFile?.mkdirs()
        ImageIO.write(image, "jpg", file)
        return file
    }

    /** A file that is not an image. */
    fun notAnImage(file: File): File = file.apply { parentFile?.mkdirs(); writeText("not an image") }
}

package finos.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import androidx.camera.core.StubCamera
import org.robolectric.RuntimeEnvironment
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.StubFaces
import finos.sdk.ekyc.FinOSeKYC
import finos.stub.backend.EkycBackendStub
import finos.stub.chip.Chip
import finos.stub.chip.ShadowChipIsoDep
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Paths
import java.time.Duration

/**
 * The README's start command: runs [ExampleHostActivity] under Robolectric against the backend,
 * camera, face-detector and chip stand-ins, all given the holder of -Dexample.holder, and saves a
 * PNG of the screen the SDK shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w360dp-h740dp-xhdpi", shadows = [ShadowChipIsoDep::class])
class RunExample {

    @Test
    fun run() {
        val holder = Paths.get(System.getProperty("example.holder") ?: "stubs/holder.json").toAbsolutePath()
        val out = File(System.getProperty("example.png") ?: "target/example/screen.png").absoluteFile
        val backend = EkycBackendStub(holder).apply { start() }
        try {
            StubCamera.setImage(cardPhoto(File(out.parentFile, "card.jpg")))
            StubFaces.setFaces(Face(Rect(120, 80, 360, 400), 0f, 0f, 0.1f, 0.9f, 0.9f))
            ShadowChipIsoDep.setChip(Chip.of(holder))

            // What a host's Application does: start the SDK and point it at its backend.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
            FinOSeKYC.initSDKEkyc(RuntimeEnvironment.getApplication())
            GlobalContext.get().setProperty("finos.ekyc.baseUrl", backend.baseUrl)
            ShadowChipIsoDep.putSunProviderFirst()
            println("Backend stand-in: ${backend.baseUrl} (holder $holder)")

            val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
            val started = shadowOf(host).nextStartedActivity
                ?: error("The SDK opened no screen; see the eKYC error above")
            val sdkScreen = Robolectric.buildActivity(Class.forName(started.component!!.className)
                .asSubclass(android.app.Activity::class.java), started).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

            val root = sdkScreen.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            out.parentFile.mkdirs()
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen of ${sdkScreen.javaClass.simpleName} saved to ${out.path}")
        } finally {
            backend.stop()
        }
    }

    /** A plain card-shaped photo for the stand-in camera: a light card on a dark table. */
    private fun cardPhoto(file: File): File {
        val photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(photo)
        canvas.drawColor(Color.rgb(40, 40, 48))
        canvas.drawRect(80f, 100f, 560f, 400f, Paint().apply { color = Color.rgb(225, 232, 240) })
        file.parentFile.mkdirs()
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }
}

package finos.example

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import finos.sdk.core.callback.EkycErrorCallback
import finos.sdk.core.callback.EkycSuccessCallback
import finos.sdk.core.define.EkycFlow
import finos.sdk.ekyc.FinOSeKYC

/**
 * The shortest host app: starts the SDK's own UI for OCR, NFC and liveness, forwards the NFC hooks,
 * and prints every event and error its callbacks receive.
 */
class ExampleHostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // A host app names its theme in its own manifest; this one has none.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        FinOSeKYC.quickStart(
            this,
            intent.getStringExtra(EXTRA_APP_KEY) ?: "example-app-key",
            listOf(EkycFlow.ocr, EkycFlow.nfc, EkycFlow.liveness),
            "en",
            callbackSuccess = EkycSuccessCallback { event, result -> println("eKYC event: $event $result") },
            callbackError = EkycErrorCallback { event, error -> println("eKYC error: $event $error") }
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        FinOSeKYC.onNewIntentNfc(intent)
    }

    override fun onResume() {
        super.onResume()
        FinOSeKYC.onResumeNfc(this)
    }

    override fun onPause() {
        FinOSeKYC.onPauseNfc(this)
        super.onPause()
    }

    companion object {
        const val EXTRA_APP_KEY = "appKey"
    }
}

/*
 * Registers the SpongyCastle provider at the highest preference, then logs whether the
 * ISO9797Alg3Mac algorithm can be found and created through the "SC" provider.
 */
package finos.sdk.nfc

import androidx.annotation.Keep

import finos.sdk.core.utils.EKLog

import java.security.Security

import javax.crypto.Mac

import kotlin.jvm.JvmStatic

import org.spongycastle.jce.provider.BouncyCastleProvider

@Keep
object SecurityProviderInitializer {

    @JvmStatic
    fun init() {
        val bc = BouncyCastleProvider()
        val bcName = bc.name

        // The lookup is by provider name, so a repeated init call leaves the provider list
        // unchanged instead of inserting a second copy.
        if (Security.getProvider(bcName) == null) {
            // Position 1 puts this provider ahead of all others for lookups that don't name a
            // provider.
            Security.insertProviderAt(bc, 1)
            EKLog.e("BC", "✅ SpongyCastle inserted at 1")
        } else {
            EKLog.e("BC", "⚠️ SpongyCastle already exists: $bcName")
        }

        // ===== CHECK CLASS CÓ TỒN TẠI KHÔNG =====
        try {
            // This only shows the class is on the classpath; the next block shows the algorithm
            // resolves through the provider.
            Class.forName("org.spongycastle.crypto.macs.ISO9797Alg3Mac")
            EKLog.e("BC", "✅ ISO9797Alg3Mac class exists")
        } catch (e: ClassNotFoundException) {
            EKLog.e("BC", "❌ ISO9797Alg3Mac class NOT FOUND")
        }

        // ===== CHECK MAC HOẠT ĐỘNG KHÔNG =====
        try {
            val mac = Mac.getInstance("ISO9797Alg3Mac", "SC")
            EKLog.e("BC", "✅ ISO9797Alg3Mac usable via SC: ${mac.javaClass.name}")
        } catch (e: Exception) {
            EKLog.e("BC", "❌ ISO9797Alg3Mac NOT usable: ${e.message}")
        }

        // ===== LOG IMPLEMENTATION CLASS =====
        val mac = Mac.getInstance("ISO9797Alg3Mac", "SC")
        EKLog.e("BC", "Impl class = ${mac.javaClass.name}")
    }
}

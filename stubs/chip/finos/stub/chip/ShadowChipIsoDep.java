// Stand-in (test scope): the NFC link to the card in Robolectric runs. A shadow of android.nfc.tech.IsoDep whose
// transceive is answered by the Chip stand-in (connect, timeout and close stay with Robolectric's ShadowIsoDep),
// a Tag that offers IsoDep, and the ACTION_TECH_DISCOVERED intent that carries it.
// Use: @Config(shadows = ShadowChipIsoDep.class), ShadowChipIsoDep.setChip(Chip.of(holderFile)).
package finos.stub.chip;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowIsoDep {
    private static volatile Chip chip;

    /** The card in the reader's field from now on; null = no card (a transceive then loses the tag). */
    public static void setChip(Chip card) {
        chip = card;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        // This answers whether or not connect() was called; Android's IsoDep throws
        // IllegalStateException when transceive comes before connect().
        Chip card = chip;
        if (card == null) throw new TagLostException("Tag was lost.");
        return card.process(data);
    }

    /** A tag as the reader-mode callback or a tech-discovered intent gives it: technology IsoDep. */
    public static Tag newTag() {
        return Tag.createMockTag(new byte[] {0x08, 0x12, 0x34, 0x56}, new int[] {TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle()}, 1L);
    }

    /** The intent an activity gets in onNewIntent when the tag is discovered. */
    public static Intent techDiscovered(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /**
     * On a JDK host, SpongyCastle 1.58 ahead of SUN (as SecurityProviderInitializer.init() leaves it) makes
     * new SecureRandom() fail; a run calls this after the SDK's init so SUN gives SecureRandom again.
     */
    public static void putSunProviderFirst() {
        Provider sun = Security.getProvider("SUN");
        if (sun == null) return;
        Security.removeProvider("SUN");
        Security.insertProviderAt(sun, 1);
    }
}

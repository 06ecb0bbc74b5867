// Stand-in (test scope): the chip of an ICAO 9303 ID card as an IsoDep reader sees it. It answers the APDUs that
// JMRTD sends: SELECT of the eMRTD applet, GET CHALLENGE and MUTUAL AUTHENTICATE (BAC, 3DES), then secure-messaged
// SELECT FILE / READ BINARY over the files of ChipFiles. A wrong BAC key is refused with 6300, a file read without
// BAC with 6982, and a secure-messaging MAC error ends the session with 6988, as a real chip does.
package finos.stub.chip;

import finos.stub.backend.Holder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.BACKeySpec;
import org.jmrtd.Util;
import org.jmrtd.protocol.BACProtocol;

public final class Chip {
    private static final byte[] EMRTD_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final int SW_OK = 0x9000;

    private final Map<Short, byte[]> files;
    private final SecretKey kEnc;
    private final SecretKey kMac;
    private final SecureRandom random = new SecureRandom();

    private boolean appletSelected;
    private byte[] rndIcc;
    /** Session keys and send sequence counter; null keys = no secure messaging session. */
    private SecretKey ksEnc;
    private SecretKey ksMac;
    private long ssc;
    private byte[] selectedFile;

    public Chip(Map<Short, byte[]> files, BACKeySpec bacKey) throws GeneralSecurityException {
        this.files = files;
        byte[] seed = BACProtocol.computeKeySeedForBAC(bacKey);
        this.kEnc = Util.deriveKey(seed, Util.ENC_MODE);
        this.kMac = Util.deriveKey(seed, Util.MAC_MODE);
    }

    /** The chip of the card of a holder file. */
    public static Chip of(Path holderFile) throws IOException, GeneralSecurityException {
        Holder holder = Holder.read(holderFile);
        return new Chip(ChipFiles.files(holder), ChipFiles.bacKey(holder));
    }

    /** Answers one command APDU with its response APDU (data followed by SW1 SW2). */
    public synchronized byte[] process(byte[] apdu) {
        try {
            CommandAPDU command = new CommandAPDU(apdu);
            if ((command.getCLA() & 0x0C) == 0x0C) {
                return secureMessaged(command, apdu);
            }
            return plain(command);
        } catch (IllegalArgumentException e) {
            return sw(0x6700);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] plain(CommandAPDU command) throws GeneralSecurityException {
        switch (command.getINS()) {
            case 0xA4:
                if (command.getP1() != 0x04) return sw(0x6982);
                if (!Arrays.equals(command.getData(), EMRTD_AID)) return sw(0x6A82);
                // Selecting the applet starts over: no session, no challenge.
                appletSelected = true;
                endSession();
                rndIcc = null;
                return sw(SW_OK);
            case 0x84:
                if (!appletSelected) return sw(0x6985);
                if (command.getNe() != 8) return sw(0x6700);
                rndIcc = new byte[8];
                random.nextBytes(rndIcc);
                return response(rndIcc, SW_OK);
            case 0x82:
                return mutualAuthenticate(command.getData());
            default:
                return sw(appletSelected ? 0x6982 : 0x6D00);
        }
    }

    /** BAC: checks M.IFD and RND.ICC in E.IFD, answers E.ICC || M.ICC and derives the session keys. */
    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        // The challenge holds until BAC succeeds or a new one is asked for.
        byte[] challenge = rndIcc;
        if (challenge == null) return sw(0x6985);
        if (data.length != 40) return sw(0x6700);
        byte[] eIfd = Arrays.copyOfRange(data, 0, 32);
        byte[] mIfd = Arrays.copyOfRange(data, 32, 40);
        if (!MessageDigest.isEqual(mac(kMac, eIfd), mIfd)) return sw(0x6300);
        byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, eIfd);
        byte[] rndIfd = Arrays.copyOfRange(s, 0, 8);
        if (!MessageDigest.isEqual(Arrays.copyOfRange(s, 8, 16), challenge)) return sw(0x6300);
        byte[] kIfd = Arrays.copyOfRange(s, 16, 32);

        byte[] kIcc = new byte[16];
        random.nextBytes(kIcc);
        byte[] r = concat(challenge, rndIfd, kIcc);
        byte[] eIcc = crypt(Cipher.ENCRYPT_MODE, kEnc, r);

        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) seed[i] = (byte) (kIfd[i] ^ kIcc[i]);
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = BACProtocol.computeSendSequenceCounter(challenge, rndIfd);
        selectedFile = null;
        rndIcc = null;
        return response(concat(eIcc, mac(kMac, eIcc)), SW_OK);
    }

    /** A command protected with DO87 (data), DO97 (Le) and DO8E (MAC); the answer is protected the same way. */
    private byte[] secureMessaged(CommandAPDU command, byte[] apdu) throws GeneralSecurityException {
        if (ksEnc == null) return sw(0x6988);
        ssc++;
        byte[] do87 = null;
        byte[] do97 = null;
        byte[] do8e = null;
        ByteBuffer in = ByteBuffer.wrap(command.getData());
        while (in.hasRemaining()) {
            int start = in.position();
            int tag = in.get() & 0xFF;
            int length = in.get() & 0xFF;
            if (length == 0x81) length = in.get() & 0xFF;
            else if (length == 0x82) length = in.getShort() & 0xFFFF;
            byte[] object = new byte[in.position() - start + length];
            in.position(start);
            in.get(object);
            if (tag == 0x87) do87 = object;
            else if (tag == 0x97) do97 = object;
            else if (tag == 0x8E) do8e = object;
        }
        byte[] header = {apdu[0], apdu[1], apdu[2], apdu[3]};
        byte[] macInput = concat(Util.pad(header, 8), do87 == null ? new byte[0] : do87,
                do97 == null ? new byte[0] : do97);
        if (do8e == null
                || !MessageDigest.isEqual(mac(ksMac, concat(sscBytes(), macInput)), Arrays.copyOfRange(do8e, 2, 10))) {
            // A wrong MAC ends secure messaging; the chip answers in plain.
            endSession();
            return sw(0x6988);
        }
        byte[] data = new byte[0];
        if (do87 != null) {
            byte[] encrypted = Arrays.copyOfRange(do87, do87.length - valueLength(do87) + 1, do87.length);
            try {
                data = Util.unpad(crypt(Cipher.DECRYPT_MODE, ksEnc, encrypted));
            } catch (javax.crypto.BadPaddingException e) {
                endSession();
                return sw(0x6988);
            }
        }
        // Only the first value byte of DO97 is read, so a two-byte (extended) Le, which ISO 7816-4
        // allows, is misread: 01 00 gives 1 rather than 256.
        int le = do97 == null ? 0 : (do97[2] & 0xFF) == 0 ? 256 : do97[2] & 0xFF;

        byte[] answer = new byte[0];
        int status;
        int ins = command.getINS();
        if (ins == 0xA4 && command.getP1() == 0x02 && data.length == 2) {
            byte[] file = files.get((short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)));
            if (file != null) selectedFile = file;
            status = file != null ? SW_OK : 0x6A82;
        } else if (ins == 0xB0 && (command.getP1() & 0x80) == 0) {
            int offset = (command.getP1() << 8) | command.getP2();
            if (selectedFile == null) {
                status = 0x6986;
            } else if (offset >= selectedFile.length) {
                status = 0x6B00;
            } else {
                answer = Arrays.copyOfRange(selectedFile, offset, Math.min(selectedFile.length, offset + le));
                status = SW_OK;
            }
        } else {
            status = 0x6D00;
        }
        return protectedResponse(answer, status);
    }

    private byte[] protectedResponse(byte[] data, int status) throws GeneralSecurityException {
        ssc++;
        byte[] do87 = data.length == 0 ? new byte[0]
                : ChipFiles.tlv(0x87, concat(new byte[] {0x01}, crypt(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(data, 8))));
        byte[] do99 = {(byte) 0x99, 0x02, (byte) (status >> 8), (byte) status};
        byte[] do8e = concat(new byte[] {(byte) 0x8E, 0x08}, mac(ksMac, concat(sscBytes(), do87, do99)));
        return response(concat(do87, do99, do8e), SW_OK);
    }

    private void endSession() {
        ksEnc = null;
        ksMac = null;
        ssc = 0;
        selectedFile = null;
    }

    private static int valueLength(byte[] object) {
        int length = object[1] & 0xFF;
        if (length == 0x81) return object[2] & 0xFF;
        if (length == 0x82) return ((object[2] & 0xFF) << 8) | (object[3] & 0xFF);
        return length;
    }

    private byte[] sscBytes() {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    /** Retail MAC (ISO 9797-1 algorithm 3) over the padded input. */
    private static byte[] mac(SecretKey key, byte[] input) throws GeneralSecurityException {
        return Util.getMac("ISO9797Alg3Mac", key).doFinal(Util.pad(input, 8));
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(input);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] response(byte[] data, int status) {
        return concat(data, new byte[] {(byte) (status >> 8), (byte) status});
    }

    private static byte[] sw(int status) {
        return response(new byte[0], status);
    }
}

// Stand-in (test scope): the files on the chip of the holder's ID card (COM, SOD, DG1, DG2, DG13), written with
// JMRTD's own LDS writers from a holder file (stubs/holder.json format), and the BAC key printed in its MRZ.
package finos.stub.chip;

import finos.stub.backend.Holder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public final class ChipFiles {
    private ChipFiles() {
    }

    /** The BAC key of the card: document number, date of birth and date of expiry (yyMMdd) as in its MRZ. */
    public static BACKey bacKey(Holder holder) {
        return new BACKey(holder.get("documentNumber"), yyMMdd(holder.get("dateOfBirth")),
                yyMMdd(holder.get("dateOfExpiry")));
    }

    /** The elementary files of the card, by file id (PassportService.EF_*). */
    public static Map<Short, byte[]> files(Holder holder) throws IOException, GeneralSecurityException {
        String[] names = mrzName(holder.get("fullName")).split(" ", 2);
        MRZInfo mrz = MRZInfo.createTD1MRZInfo("ID", "VNM", holder.get("documentNumber"), holder.get("idNumber"),
                yyMMdd(holder.get("dateOfBirth")), gender(holder.get("sex")), yyMMdd(holder.get("dateOfExpiry")),
                "VNM", "", names[0], names.length > 1 ? names[1] : "");
        byte[] dg1 = new DG1File(mrz).getEncoded();

        // The portrait is a drawn cartoon figure, not a photograph, although the face record built
        // from it below declares a digital-camera photo as its source.
        byte[] jpeg = portrait();
        FaceImageInfo image = new FaceImageInfo(gender(holder.get("sex")), FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0],
                PORTRAIT_WIDTH, PORTRAIT_HEIGHT, new ByteArrayInputStream(jpeg), jpeg.length,
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(image)))).getEncoded();

        byte[] dg13 = dg13(holder);
        byte[] com = new COMFile("1.7", "4.0.0",
                new int[] {LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG13_TAG}).getEncoded();

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        Map<Integer, byte[]> hashes = new HashMap<>();
        hashes.put(1, sha256.digest(dg1));
        hashes.put(2, sha256.digest(dg2));
        hashes.put(13, sha256.digest(dg13));
        // A new RSA key pair is made on every call, so two calls for the same holder give SODs
        // with different signatures and signer certificates; a real card's SOD is written once at
        // issue and reads the same every time.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair signer = generator.generateKeyPair();
        byte[] sod = new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(),
                documentSigner(signer)).getEncoded();

        Map<Short, byte[]> files = new HashMap<>();
        files.put(PassportService.EF_COM, com);
        files.put(PassportService.EF_SOD, sod);
        files.put(PassportService.EF_DG1, dg1);
        files.put(PassportService.EF_DG2, dg2);
        files.put(PassportService.EF_DG13, dg13);
        return files;
    }

    /** DG13 as DG13File reads it: 6D { 30 { 02 01 index, 0C value [, 0C value] } for index 1..15 }. */
    static byte[] dg13(Holder h) throws IOException {
        String[][] fields = {
                {h.get("idNumber")}, {h.get("fullName")}, {h.get("dateOfBirth")}, {h.get("sex")},
                {h.get("nationality")}, {h.get("ethnicity")}, {h.get("religion")}, {h.get("placeOfOrigin")},
                {h.get("placeOfResidence")}, {h.get("personalIdentification")}, {h.get("issueDate")},
                {h.get("dateOfExpiry")}, {h.get("fatherName"), h.get("motherName")}, {h.get("spouseName")},
                {h.get("oldIdNumber")},
        };
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i++) {
            ByteArrayOutputStream sequence = new ByteArrayOutputStream();
            sequence.write(tlv(0x02, new byte[] {(byte) (i + 1)}));
            for (String value : fields[i]) {
                sequence.write(tlv(0x0C, value.getBytes(StandardCharsets.UTF_8)));
            }
            body.write(tlv(0x30, sequence.toByteArray()));
        }
        return tlv(LDSFile.EF_DG13_TAG, body.toByteArray());
    }

    /** One BER-TLV with a one-byte tag and a definite length. */
    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        if (length < 0x80) {
            out.write(length);
        } else if (length <= 0xFF) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }
        out.write(value, 0, length);
        return out.toByteArray();
    }

    /** dd/MM/yyyy as printed on the card to the MRZ form yyMMdd; a 6-digit value is taken as is. */
    static String yyMMdd(String printed) {
        String[] p = printed.trim().split("/");
        return p.length == 3 ? p[2].substring(p[2].length() - 2) + p[1] + p[0] : printed.trim();
    }

    private static Gender gender(String sex) {
        String s = sex.trim().toLowerCase();
        if (s.equals("nam") || s.equals("m") || s.equals("male")) return Gender.MALE;
        if (s.equals("nữ") || s.equals("nu") || s.equals("f") || s.equals("female")) return Gender.FEMALE;
        return Gender.UNSPECIFIED;
    }

    /** The name in MRZ letters: no diacritics, upper case, single spaces. */
    private static String mrzName(String name) {
        String plain = Normalizer.normalize(name.replace('Đ', 'D').replace('đ', 'd'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return plain.toUpperCase().replaceAll("[^A-Z ]", " ").trim().replaceAll(" +", " ");
    }

    private static final int PORTRAIT_WIDTH = 90;
    private static final int PORTRAIT_HEIGHT = 120;

    /** A small JPEG portrait: a face-coloured oval with eyes and mouth on a light background. */
    private static byte[] portrait() throws IOException {
        BufferedImage image = new BufferedImage(PORTRAIT_WIDTH, PORTRAIT_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8EEF4));
        g.fillRect(0, 0, PORTRAIT_WIDTH, PORTRAIT_HEIGHT);
        g.setColor(new Color(0x2B2B2B));
        g.fillOval(17, 12, 56, 40);
        g.setColor(new Color(0xE0B48C));
        g.fillOval(20, 22, 50, 66);
        g.fillRect(36, 84, 18, 14);
        g.setColor(new Color(0x33507A));
        g.fillRect(10, 96, 70, 24);
        g.setColor(new Color(0x202020));
        g.fillOval(32, 46, 7, 5);
        g.fillOval(51, 46, 7, 5);
        g.drawArc(36, 64, 18, 8, 200, 140);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A self-signed document signer certificate for the key pair that signs the SOD. */
    private static X509Certificate documentSigner(KeyPair keys) throws IOException, GeneralSecurityException {
        // This document signer certificate signs itself, so it chains to no country signing CA,
        // whereas on a real card the document signer is issued by that CA.
        X500Name name = new X500Name("C=VN,O=Chip stand-in,CN=Document Signer");
        AlgorithmIdentifier algorithm =
                new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(now - 86_400_000L)));
        tbs.setEndDate(new Time(new Date(now + 10 * 365 * 86_400_000L)));
        tbs.setSignature(algorithm);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate certificate = tbs.generateTBSCertificate();

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(certificate.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(certificate);
        v.add(algorithm);
        v.add(new DERBitString(signature.sign()));
        byte[] der = new DERSequence(v).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }
}

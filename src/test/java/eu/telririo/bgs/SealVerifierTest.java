/*
 * Tests SealVerifier.verify against APK zips built on the fly, signed with an RSA key made once
 * per class. makeKey runs the JDK keytool into a temporary PKCS12 store, then keeps the private
 * key, its certificate and the pin, which is the hex of digest2 over the certificate's encoding.
 * apk writes a seal record listing one entry, signs it, and zips it with classes.dex and an
 * optional extra entry. refusal turns each expected failure into its exception message, so every
 * case is checked by a short code string. key and pin are read by apk, so makeKey must have run
 * first.
 */
package eu.telririo.bgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Seals made and signed with a throwaway key that the test makes with the JDK's keytool. */
public class SealVerifierTest {
    @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set once by makeKey and shared by every test; pin is also the expected pin passed to verify.
     */
    static PrivateKey key;
    static X509Certificate certificate;
    static String pin;

    @BeforeClass
    public static void makeKey() throws Exception {
        File store = new File(folder.getRoot(), "throwaway.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "seal", "-dname", "CN=Throwaway", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "throwaway", "-keypass", "throwaway")
                .inheritIO().start();
        // Waiting for exit code 0 makes sure the store is fully written before it is loaded; any
        // other code fails the setup.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "throwaway".toCharArray()); }
        key = (PrivateKey) keys.getKey("seal", "throwaway".toCharArray());
        certificate = (X509Certificate) keys.getCertificate("seal");
        pin = SealVerifier.toHex(SealVerifier.digest2(certificate.getEncoded()));
    }

    /** An APK holding classes.dex, the seal listing it with the given bytes, and any extra entry. */
    static File apk(byte[] listed, boolean signed, String extra) throws Exception {
        ByteArrayOutputStream seal = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(seal)) {
            out.writeUTF(SealVerifier.SEAL_MAGIC); out.writeUTF("eu.telririo.bgs"); out.writeUTF("1.0"); out.writeUTF(pin);
            out.writeInt(1); out.writeUTF("classes.dex"); out.writeLong(listed.length); out.write(SealVerifier.digest2(listed));
        }
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        // With signed false the signature covers one zero byte instead of the seal. The RSA
        // signature is genuine but over other data, which must give SEAL_SIGNATURE.
        signer.update(signed ? seal.toByteArray() : new byte[1]);
        File file = File.createTempFile("app", ".apk", folder.getRoot());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "classes.dex", "dex!".getBytes(StandardCharsets.US_ASCII));
            put(zip, SealVerifier.INTEGRITY_PATH, seal.toByteArray());
            put(zip, SealVerifier.SIGNATURE_PATH, signer.sign());
            // The extra entry is not listed in the seal, so verify must refuse it as
            // UNEXPECTED_ENTRY.
            if (extra != null) put(zip, extra, new byte[]{1});
        }
        return file;
    }

    /**
     * No closeEntry is needed: putNextEntry closes the previous entry, and closing the stream
     * finishes the last one.
     */
    static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    /**
     * Always checks with the version "1.0", the same as the one written into the seal.
     */
    static String refusal(File apk, String expected) {
        return assertThrows(SealVerifier.SealException.class,
                () -> SealVerifier.verify(apk, certificate, expected, "1.0")).getMessage();
    }

    @Test
    public void refusesWhatIsNotSealedBySigner() throws Exception {
        byte[] dex = "dex!".getBytes(StandardCharsets.US_ASCII);
        // The baseline must pass without an exception; each later case changes a single input from
        // it.
        SealVerifier.verify(apk(dex, true, null), certificate, pin, "1.0");
        assertEquals("SIGNER", refusal(apk(dex, true, null), pin.toUpperCase()));
        assertEquals("SEAL_SIGNATURE", refusal(apk(dex, false, null), pin));
        assertEquals("HASH", refusal(apk("dex?".getBytes(StandardCharsets.US_ASCII), true, null), pin));
        assertEquals("ENTRY_MISSING", refusal(apk("dex".getBytes(StandardCharsets.US_ASCII), true, null), pin));
        assertEquals("UNEXPECTED_ENTRY", refusal(apk(dex, true, "assets/extra.bin"), pin));
        // The seal says "1.0" but "2.0" is expected, so the header check fails.
        assertEquals("SEAL_HEADER", assertThrows(SealVerifier.SealException.class,
                () -> SealVerifier.verify(apk(dex, true, null), certificate, pin, "2.0")).getMessage());
        // A zip holding only classes.dex has neither the seal nor the signature entry.
        File bare = File.createTempFile("bare", ".apk", folder.getRoot());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bare))) { put(zip, "classes.dex", dex); }
        assertEquals("SEAL_MISSING", refusal(bare, pin));
    }
}

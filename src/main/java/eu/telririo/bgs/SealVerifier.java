/*
 * Checks that an APK carries an integrity seal signed by a pinned certificate, and that the seal
 * describes the archive exactly. verify first matches the certificate's SHA-256 fingerprint. It
 * then reads the seal and its signature with size caps and checks the RSA signature over the raw
 * seal bytes before parsing anything. Each listed entry is re-hashed through digestStream, and a
 * final scan requires every non-directory entry to be listed. The APK's length and modification
 * time must match their values from the start. Every failure raises SealException carrying a short
 * code.
 */
package eu.telririo.bgs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Verifies the signed integrity seal stored inside an APK against the APK's entries. */
public final class SealVerifier {
    public static final String SEAL_MAGIC = "TELRIRIO-SEAL-1";
    public static final String INTEGRITY_PATH = "assets/telririo.integrity";
    public static final String SIGNATURE_PATH = "assets/telririo.integrity.sig";
    /**
     * expectedCertificateSHA256 must be lowercase hex with no separators, because toHex emits
     * lowercase and equals is case-sensitive; an uppercase value fails with SIGNER.
     */
    public static void verify(File apk, X509Certificate certificate, String expectedCertificateSHA256, String expectedVersion) throws Exception {
        String actualCertificateSHA256 = toHex(digest2(certificate.getEncoded()));
        if (!actualCertificateSHA256.equals(expectedCertificateSHA256)) throw new SealException("SIGNER");
        // These are captured before the zip is opened so that a file rewritten while the checks
        // run is reported as APK_CHANGED at the end.
        long expectedLength = apk.length(); long expectedLastModified = apk.lastModified();
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry openIntegrity = zip.getEntry(INTEGRITY_PATH);
            ZipEntry openSignature = zip.getEntry(SIGNATURE_PATH);
            if (openIntegrity == null || openSignature == null) throw new SealException("SEAL_MISSING");
            // The seal is capped at 1 MiB and the signature at 8 KiB; readBounded throws SIZE as
            // soon as either is exceeded.
            byte[] integrity = readBounded(zip.getInputStream(openIntegrity), 1024 * 1024);
            byte[] signature = readBounded(zip.getInputStream(openSignature), 8192);
            // The signature covers the whole raw seal, and it is checked before any parsing, so
            // the parser below only ever reads signed bytes.
            Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(certificate); verifier.update(integrity);
            if (!verifier.verify(signature)) throw new SealException("SEAL_SIGNATURE");
            // The set is seeded with the two seal paths. A seal that lists either path therefore
            // fails as a repeat, and the final scan accepts both without listing.
            Set<String> sealedEntries = new HashSet<>(); sealedEntries.add(INTEGRITY_PATH); sealedEntries.add(SIGNATURE_PATH);
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(integrity))) {
                // The header is four UTF strings in fixed order: magic, package name, version and
                // certificate fingerprint; the fingerprint in the seal must also equal the
                // expected one.
                if (!SEAL_MAGIC.equals(in.readUTF()) || !"eu.telririo.bgs".equals(in.readUTF())
                        || !expectedVersion.equals(in.readUTF()) || !expectedCertificateSHA256.equals(in.readUTF()))
                    throw new SealException("SEAL_HEADER");
                int count = in.readInt();
                if (count < 1 || count > 4096) throw new SealException("SEAL_COUNT");
                for (int i = 0; i < count; i++) {
                    // Each record is a modified-UTF-8 name, an 8-byte size and a 32-byte SHA-256
                    // digest; a short seal ends in EOFException.
                    String name = in.readUTF(); long size = in.readLong(); byte[] expected = new byte[32]; in.readFully(expected);
                    // This rejects empty names, directory names, names already seen (add returns
                    // false) and sizes outside 0 to 134217728 bytes (128L << 20).
                    if (name.isEmpty() || name.endsWith("/") || !sealedEntries.add(name) || size < 0 || size > (128L << 20)) throw new SealException("SEAL_ENTRY");
                    ZipEntry entry = zip.getEntry(name);
                    // getSize returns -1 when the size is unknown, and that never equals a checked
                    // non-negative size.
                    if (entry == null || entry.getSize() != size) throw new SealException("ENTRY_MISSING");
                    if (!MessageDigest.isEqual(expected, digestStream(zip.getInputStream(entry), size)))
                        throw new SealException("HASH");
                }
                // Any byte left after the last record rejects the seal.
                if (in.read() != -1) throw new SealException("SEAL_TRAILING");
            }
            // Directories may appear without being sealed, but every other entry must be listed,
            // and a name appearing twice fails.
            Set<String> zipNames = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!zipNames.add(entry.getName())) throw new SealException("DUPLICATE");
                if (!entry.isDirectory() && !sealedEntries.contains(entry.getName())) throw new SealException("UNEXPECTED_ENTRY");
            }
        }
        // This runs after the zip is closed, so it compares the file against the state captured
        // before it was opened.
        if (apk.length() != expectedLength || apk.lastModified() != expectedLastModified) throw new SealException("APK_CHANGED");
    }
    public static byte[] digest2(byte[] value) throws GeneralSecurityException { return MessageDigest.getInstance("SHA-256").digest(value); }
    /**
     * The input is read in 32 KiB chunks and always closed. Reading stops with SIZE once the total
     * passes expected, and a shorter stream also fails; for example, expected 100 with 150 bytes
     * available throws after the first read.
     */
    public static byte[] digestStream(InputStream input, long expected) throws Exception {
        try (InputStream in = input) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[32 * 1024];
            long total = 0; int read;
            while ((read = in.read(buffer)) != -1) { total += read; if (total > expected) throw new SealException("SIZE"); digest.update(buffer, 0, read); }
            if (total != expected) throw new SealException("SIZE"); return digest.digest();
        }
    }
    /**
     * Each byte becomes two lowercase hex digits; the mask turns byte -1 into 255, which gives
     * "ff".
     */
    public static String toHex(byte[] data) { StringBuilder sb = new StringBuilder(); for (byte b : data) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return sb.toString(); }
    /**
     * The input is always closed. The check runs before each write; for example, with max 8192,
     * 8000 bytes buffered and a 500-byte read, 8500 > 8192 throws SIZE.
     */
    public static byte[] readBounded(InputStream input, int max) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[32 * 1024]; int n;
            while ((n = in.read(b)) != -1) { if (out.size() + n > max) throw new SealException("SIZE"); out.write(b, 0, n); }
            return out.toByteArray();
        }
    }
    /**
     * Because it extends IOException, callers catching IOException also receive seal failures; the
     * message is the bare code.
     */
    public static final class SealException extends IOException { public SealException(String code) { super(code); } }
}

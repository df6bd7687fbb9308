/*
 * Runs startup integrity checks and reports the result as a short status string instead of
 * throwing. verifyApp checks, in order, whether the build is debuggable, whether a debugger is
 * attached, the package name and the signer, and then hands the APK file, the signing certificate,
 * the pin value and the version name to SealVerifier. checkControlPoints runs fixed sample points
 * through an Engine and compares each result to the expected value to three decimals. Both methods
 * return null on success. Any failure returns a code name.
 */
package eu.telririo.bgs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

final class AppIntegrityCheck {
    /**
     * substring(19) drops the 19-character prefix "TELRIRIO_OWNER_PIN:" before the value is passed
     * on.
     */
    private static volatile String ownerPin = "TELRIRIO_OWNER_PIN:OWNER_PIN_PLACEHOLDER";

    /**
     * The first failed check decides the result. A SealException's message is passed back as the
     * status. Any other exception becomes CHECK_FAILED, so the method never throws.
     */
    static String verifyApp(Context context) {
        try {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return "DEBUG_BUILD";
            }
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                return "DEBUGGER";
            }
            if (!"eu.telririo.bgs".equals(context.getPackageName())) {
                return "PACKAGE";
            }
            Signature[] signatures;
            // On API 28 and above, a package with several signers is rejected before
            // getApkContentsSigners is read. Older versions use the GET_SIGNATURES array instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo signingInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (signingInfo.signingInfo == null
                        || signingInfo.signingInfo.hasMultipleSigners()) {
                    return "SIGNERS";
                }
                signatures = signingInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // Изисква се точно един подписващ сертификат.
            if (signatures == null || signatures.length != 1) {
                return "SIGNERS";
            }
            // Only after the length check has confirmed a single signature are its bytes decoded
            // as an X.509 certificate for SealVerifier.
            X509Certificate distributionCertificate = (X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(signatures[0].toByteArray()));
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // SealVerifier reports a failure by throwing SealException. Reaching the next line
            // therefore means the seal matched for this APK path and versionName.
            SealVerifier.verify(
                    new File(context.getApplicationInfo().sourceDir),
                    distributionCertificate, ownerPin.substring(19), info.versionName);
            return null;
        } catch (SealVerifier.SealException sealError) {
            return sealError.getMessage();
        } catch (Exception error) {
            return "CHECK_FAILED";
        }
    }

    /**
     * Проверява ядрото с контролни точки; резултатът трябва да съвпада до милиметър.
     */
    static String checkControlPoints(Engine engine) {
        // A null engine gets its own code, distinct from a failed comparison.
        if (engine == null) return "ENGINE_LOAD";
        try {
            /* {номер, вход X, вход Y, H, очаквано X, очаквано Y} */
            double[][] tests = {
                {4, 4697328.813, 8525461.014, 354.104, 4788078.435, 341495.418},
                {5, 4639454.411, 9507296.589, 142.947, 4705790.196, 583343.150},
                {6, 4696784.900, 9578909.780, 093.975, 4799039.051, 634528.860},
                {7, 4507775.080, 8512265.930, 931.974, 4635299.421, 332988.922}};
            for (double[] tc : tests) {
                double[] out = engine.transform((int) tc[0], 1,
                        tc[1], tc[2], tc[3], 1, 1);
                // The expected height is the input height tc[3], so the transform must pass H
                // through unchanged.
                double[] expected = {tc[4], tc[5], tc[3]};
                for (int i = 0; i < 3; i++) {
                    if (!Double.isFinite(out[i])) return "CONTROL_POINT";
                    // Values are compared as US-locale strings rounded to three decimals. For
                    // example, 4788078.4349 formats as "4788078.435" and matches the expected
                    // value. Locale.US keeps a dot as the decimal separator.
                    String have = String.format(java.util.Locale.US, "%.3f", out[i]);
                    String want = String.format(java.util.Locale.US, "%.3f", expected[i]);
                    if (!have.equals(want)) return "CONTROL_POINT";
                }
            }
            return null;
        } catch (Exception error) {
            // Any runtime error lands here, including an output array shorter than three elements.
            return "CONTROL_FAILED";
        }
    }
}

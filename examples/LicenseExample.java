/*
 * Runs one licence check in its own JVM, so the check is seen as the calling program would see it.
 * Main picks the check from its first argument: the machine and label checks take no certificate,
 * while the serial, cert and issuer checks get one parsed from a PEM file by readCertificate.
 * Nothing is caught, so a check that throws ends main with a stack trace instead of the final
 * line.
 */
import crypto.license.LicenseVerifier;
import license.cert.CertLicenseVerifier;
import license.core.LicenseBootstrap;
import license.core.LicenseChecker;

import java.io.FileInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Does the calling program's part: registers BouncyCastle (for SM3 and SM4), then makes one call
 * by its first argument and prints "passed" when that call returns.
 *
 * java -cp "target/classes:target/dependency/*" examples/LicenseExample.java machine | label TEXT | serial|cert|issuer FILE.pem
 */
public class LicenseExample
{
    public static void main(String[] args) throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        // With no arguments, args[0] throws ArrayIndexOutOfBoundsException before any check runs.
        switch (args[0])
        {
            case "machine":
                LicenseBootstrap.init();
                break;
            case "label":
                new LicenseChecker().init(args[1]);
                break;
            case "serial":
                new LicenseVerifier().init(readCertificate(args[1]));
                break;
            case "cert":
                new CertLicenseVerifier().init(readCertificate(args[1]));
                break;
            case "issuer":
                new CertLicenseVerifier().initEx(readCertificate(args[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown mode " + args[0]);
        }
        // Reached only when the chosen init call returns normally.
        System.out.println("passed");
    }

    private static X509Certificate readCertificate(String path) throws Exception
    {
        try (FileInputStream in = new FileInputStream(path))
        {
            // The X.509 factory reads PEM or DER from the stream, and try-with-resources closes
            // the file whether or not parsing succeeds.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}

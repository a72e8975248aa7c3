/*
 * Checks that an X.509 certificate is covered by a license, and ends the JVM through reportFailure
 * when it is not. init takes the certificate's SHA-1 fingerprint and finds the license file named
 * after it. It then checks the Base64 RSA signature in that file, which covers a fixed prefix plus
 * the certificate's encoding, and caches the outcome by fingerprint. initEx instead accepts any
 * certificate whose issuer name contains a listed issuer. Both build the shared static RSA public
 * key lazily on their first call.
 */
package license.cert;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Hashtable;

public final class CertLicenseVerifier
{
    /**
     * Base64 of an X.509-encoded RSA public key that license signatures are checked against; it is
     * decoded once into publicKey.
     */
    private final static String publicKeyBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl8csbUT3dA7jkQ/+GPuzYw6ziJOfhFRIMqPhowgZeIcwoy+aO/kNaAidAX2+Z2appO9neP7YFalcqceAt4lYX0r/yhx5iHn6F/IMG9J3Jtr22L4T+WeCmBVo7JJKXWnar3DoAfXrvW7kncWwA5MhnwRglSdCug8Kgp5EIXwqykDEMrWaq/NdQQHEMaZQi3ChrlJyxyV93lN1Po7qZoN39IWedYFJChAvGGXFJRRb02CZe3CD0PbgZlRV253spZDTkZVwT1Nnz/PAC5Ye7Ogz9IULQ2+RmIgKuV4JYb+k0DnPXsintj8QL9kAMgyXe1TOz73uZJw9de6an0pl0evsoQIDAQAB";
    /**
     * Maps a certificate fingerprint to its signature outcome and is shared by all instances, so
     * later init calls for the same certificate skip the file read and the RSA check.
     */
    private static Hashtable<String, Boolean> verifyCache = new Hashtable<String, Boolean>();
    /**
     * Built on first use by init or initEx and reused afterwards.
     */
    private static PublicKey publicKey = null;
    /**
     * Fed to the verifier ahead of the certificate encoding, so a license signature must cover
     * prefix plus certificate, not the certificate alone.
     */
    private static final String signaturePrefix = "SNCA";
    /**
     * Substrings that initEx searches for in the issuer DN; a match anywhere in the DN string
     * counts.
     */
    private static final String[] trustedIssuers =
    { "CFCA" };

    /**
     * Returns the whole file, or null when it does not exist; files over 64 MiB are refused with
     * an IOException rather than read.
     */
    private byte[] readFileBytes(String filename) throws IOException
    {
        File f = new File(filename);
        if (!f.exists())
            return null;

        int length = (int) f.length();
        if (length > 64 * 1024 * 1024)
        {
            throw new IOException("too large");
        }
        byte[] buf = new byte[length];

        DataInputStream in = new DataInputStream(new FileInputStream(f));
        // readFully blocks until buf is full, so a file shorter than its reported length ends in
        // an EOFException.
        in.readFully(buf);

        in.close();
        return buf;
    }

    /**
     * Returns the SHA-1 digest of the DER encoding as 40 lowercase hex characters; this string
     * both names the license file and keys verifyCache.
     */
    private String certificateFingerprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException
    {
        byte[] certData = cert.getEncoded();
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        sha1.update(certData);
        byte[] digestData = sha1.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digestData.length; i++)
        {
            // Masking gives 0 to 255, and values below 16 get a leading zero so each byte is two
            // characters, e.g. 0x0a becomes "0a", not "a".
            int h = digestData[i] & (0xff);
            if (h < 16)
            {
                sb.append("0");
                sb.append(Integer.toString(h, 16));
            }
            else
                sb.append(Integer.toString(h, 16));
        }
        return sb.toString();

    }

    /**
     * Returns quietly when the license checks out and exits the JVM through reportFailure when it
     * does not; other exceptions are only printed, and the caller goes on.
     */
    public void init(X509Certificate cert)
    {
        try
        {
            if (publicKey == null)
            {
                // load the license public key
                byte[] pubKeyData = Base64.getDecoder().decode(publicKeyBase64);

                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyData);
                publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            }

            String fp = certificateFingerprint(cert);
            // A cached true returns at once, and a cached false fails again without reading the
            // file.
            Boolean cached = verifyCache.get(fp);
            if (cached != null)
            {
                if (cached)
                    return;
                else
                    reportFailure("License verify failed");
                return;
            }

            byte[] certData = cert.getEncoded();
            // For a fingerprint such as ab12..., the expected file is /etc/gmssl_ab12....lic.
            String licenseName = "/etc/gmssl_" + fp + ".lic";

            if (!new File(licenseName).exists())
            {
                reportFailure("License file not exist");
                return;
            }

            // read the license file and strip its begin/end markers and line breaks
            byte[] licenseData = readFileBytes(licenseName);
            if (licenseData == null)
            {
                reportFailure("License data error");
                return;
            }
            String licenseString = new String(licenseData);
            licenseString = licenseString.replaceAll("-----BEGIN LICENSE-----", "");
            licenseString = licenseString.replaceAll("-----END LICENSE-----", "");
            licenseString = licenseString.replaceAll("\r\n", "");
            licenseString = licenseString.replaceAll("\n", "");

            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            boolean result;
            try
            {
                // Malformed Base64 throws IllegalArgumentException, which counts as a failed
                // signature and is cached like one.
                byte[] signature = Base64.getDecoder().decode(new String(licenseString));

                // The signature is over the prefix bytes followed by the DER certificate; changing
                // this order makes every existing license fail.
                verifier.update(signaturePrefix.getBytes());
                verifier.update(certData);
                result = verifier.verify(signature);
            }
            catch (IllegalArgumentException | SignatureException e)
            {
                result = false;
            }
            // Failures are cached too, so a license file added later is not read for this
            // fingerprint while the class stays loaded.
            verifyCache.put(fp, new Boolean(result));
            if (!result)
            {
                reportFailure("License verify failed");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks only that the certificate's issuer is one of the trusted issuers.
     *
     * @param cert the certificate to check
     */
    public void initEx(X509Certificate cert)
    {
        try
        {
            if (publicKey == null)
            {
                // load the license public key
                byte[] pubKeyData = Base64.getDecoder().decode(publicKeyBase64);

                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyData);
                publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);

            }

            // Matching uses the issuer DN's string form, so the result depends on how that name is
            // rendered.
            String issuerStr = cert.getIssuerDN().toString();
            boolean result = false;
            for (int i = 0; i < trustedIssuers.length; i++)
            {
                if (issuerStr.indexOf(trustedIssuers[i]) != -1)
                {
                    result = true;
                    break;
                }
            }

            if (!result)
            {
                reportFailure("License verify failed");
            }
            return;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the message to both stdout and stderr, then terminates the JVM with status 0.
     */
    private void reportFailure(String msg)
    {
		System.out.println("GMJSSE provider license failed. " + msg + "!!!");
		System.err.println("GMJSSE provider license failed. " + msg + "!!!");
        System.exit(0);
    }
}

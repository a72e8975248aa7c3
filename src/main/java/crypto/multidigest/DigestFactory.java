/*
 * Gives MultiDigest its digests by name, through MessageDigest.getInstance over all installed
 * providers.
 */
package crypto.multidigest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the plain digests that MultiDigest wraps, from the installed providers.
 */
final class DigestFactory {

    static MessageDigest getDigest(String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }
}

/*
 * Checks how MultiDigest.create chooses between a plain digest and a wrapper. A provider
 * registered once before all tests maps the name NOCLONE to a SHA-256 whose clone fails, so only
 * that name forces the wrapper. Each result is compared with a fresh SHA-256 of the text it should
 * have seen.
 */
package crypto.multidigest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MultiDigestTest {

    /** SHA-256 behind a digest class that does not implement Cloneable, so its clone() throws. */
    public static final class NoCloneSha256 extends MessageDigestSpi {
        /**
         * Every call is passed to this real SHA-256, so NOCLONE results match SHA-256 byte for
         * byte.
         */
        private final MessageDigest sha;

        public NoCloneSha256() throws NoSuchAlgorithmException {
            sha = MessageDigest.getInstance("SHA-256");
        }

        protected void engineUpdate(byte input) { sha.update(input); }
        protected void engineUpdate(byte[] input, int offset, int len) { sha.update(input, offset, len); }
        protected byte[] engineDigest() { return sha.digest(); }
        protected void engineReset() { sha.reset(); }
    }

    @BeforeAll
    static void registerDigestWithoutClone() {
        Provider provider = new Provider("NoCloneTest", "1", "a digest without clone") { };
        // The "MessageDigest.NAME" key tells the JCA which class to build for
        // getInstance("NOCLONE").
        provider.put("MessageDigest.NOCLONE", NoCloneSha256.class.getName());
        Security.addProvider(provider);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes());
    }

    @Test
    void aDigestThatClonesComesBackAsItIs() throws Exception {
        // SHA-256 clones, so create returns the provider's own digest and the count of 4 has no
        // visible effect.
        MessageDigest digest = MultiDigest.create("SHA-256", 4);
        assertEquals("SHA-256", digest.getAlgorithm());
        assertFalse(digest instanceof MultiDigest);
    }

    @Test
    void eachCloneHandsOutACopyThatSawTheSameInput() throws Exception {
        // With a count of 3, the wrapper keeps three digests fed with the same input.
        MessageDigest digest = MultiDigest.create("NOCLONE", 3);
        assertTrue(digest instanceof MultiDigest);

        digest.update("ab".getBytes());
        // The copy is taken after "ab", so it later hashes to SHA-256("ab") even though the
        // wrapper goes on to see more input.
        MessageDigest first = (MessageDigest) digest.clone();
        digest.update((byte) 'c');
        MessageDigest second = (MessageDigest) digest.clone();
        // Slot 0 is the wrapper's own digest and is never handed out.
        assertThrows(InternalError.class, digest::clone);
        // After its copies are handed out, the wrapper still collects input in its own digest,
        // which ends with "abcde".
        digest.update("de".getBytes());

        assertArrayEquals(sha256("ab"), first.digest());
        assertArrayEquals(sha256("abc"), second.digest());
        assertArrayEquals(sha256("abcde"), digest.digest());
        // digest() resets the wrapper and the copy it still holds.
        digest.update("x".getBytes());
        assertArrayEquals(sha256("x"), digest.digest());
    }
}

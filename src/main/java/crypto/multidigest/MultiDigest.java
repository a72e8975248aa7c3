/*
 * Wraps a MessageDigest whose implementation cannot be cloned, so that callers can still get
 * copies of it. It keeps numberOfCores digests of one algorithm and feeds every update to each
 * live one. Slot 0 produces the result, and clone hands out one of the other digests, which by
 * then has seen the same input. create returns the plain digest when it already clones and builds
 * the wrapper only otherwise. After a digest call, the copies still held are reset along with slot
 * 0.
 */
package crypto.multidigest;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class MultiDigest extends MessageDigest implements Cloneable  {

    /**
     * Slot 0 is the primary. clone clears slots from the top down, so the live digests stay
     * contiguous from index 0 and the loops can stop at the first null.
     */
    private final MessageDigest[] digests;

    /**
     * numberOfCores must be at least 1, or the slot 0 assignment throws. Each extra slot gets a
     * fresh digest from DigestFactory.
     */
    private MultiDigest(MessageDigest digest, int numberOfCores, String algorithm) throws NoSuchAlgorithmException {

        super(algorithm);

        digests = new MessageDigest[numberOfCores];
        this.digests[0] = digest;

        for (int i = 1; i < numberOfCores; i++ ) {
            this.digests[i] = DigestFactory.getDigest(algorithm);
        }
    }

    /**
     * Tests cloneability by calling clone once and discarding the copy. A digest that clones is
     * returned as is, and numberOfCores is then ignored.
     */
    static MessageDigest create(String algorithm, int numberOfCores) throws NoSuchAlgorithmException {

        MessageDigest digest = DigestFactory.getDigest(algorithm);

        try{
            digest.clone();
            return digest;
        } catch (CloneNotSupportedException e) {
            return new MultiDigest(digest, numberOfCores, algorithm);
        }
    }

    private void checkState() {}

    @Override
    protected int engineGetDigestLength() {
        checkState();
        // Every slot holds the same algorithm, so slot 0's length holds for all of them.
        return digests[0].getDigestLength();
    }

    @Override
    protected void engineUpdate(byte input) {
        checkState();
        for (int i = 0; i < this.digests.length; i++) {
            if (this.digests[i] == null) {
                break;
            }
            digests[i].update(input);
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        checkState();
        for (int i = 0; i < this.digests.length; i++) {
            if (this.digests[i] == null) {
                break;
            }
            digests[i].update(input, offset, len);
        }
    }

    @Override
    protected byte[] engineDigest() {
        checkState();
        // digest() resets slot 0 and resetCopies resets the copies still held, so every slot
        // starts the next message from empty.
        byte[] digest = this.digests[0].digest();
        resetCopies();
        return digest;
    }

    @Override
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        checkState();
        int result = this.digests[0].digest(buf, offset, len);
        resetCopies();
        return result;
    }

    private void resetCopies() {
        // Starts at 1 because digest() on slot 0 has already reset it.
        for (int i = 1; i < this.digests.length; i++) {
            if (this.digests[i] == null) {
                break;
            }
            this.digests[i].reset();
        }
    }

    @Override
    protected void engineReset() {
        checkState();
        for (int i = 0; i < this.digests.length; i++) {
            if (this.digests[i] == null) {
                break;
            }
            this.digests[i].reset();
        }
    }

    @Override
    public Object clone() {
        checkState();
        // Hands out the highest live copy, which has seen the same input as slot 0, and clears its
        // slot so it gets no further updates. Slot 0 stays, so numberOfCores - 1 copies can be had.
        for (int i = this.digests.length - 1; i > 0; i--) {
            if (this.digests[i] == null) {
                continue;
            }
            MessageDigest ret = this.digests[i];
            this.digests[i] = null;
            return ret;
        }

        // Reached once every copy has been handed out. With numberOfCores 3 the third clone call
        // lands here, and with 1 the first call does.
        throw new InternalError();
    }
}

/*
 * Checks that ActivationKeyVerifier.doVerify refuses a key that does not match, and a null id, by
 * returning false instead of throwing.
 */
package license.machine;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ActivationKeyVerifierTest {

	@Test
	void refusesAKeyThatTheSaltAndIdDoNotGive() {
		assertFalse(ActivationKeyVerifier.doVerify("SN-B1F-5C5-B7CAF866BD", "ABCDEF-0123456789ABCDEF01"));
	}

	@Test
	void aMissingIdCountsAsAnInvalidKey() {
		assertFalse(ActivationKeyVerifier.doVerify(null, "ABCDEF-0123456789ABCDEF01"));
	}
}

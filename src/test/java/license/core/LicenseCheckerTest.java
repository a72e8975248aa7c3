/*
 * Checks that a label given to LicenseChecker.init is printed once per JVM with the build
 * appended. The second init prints nothing, and no machine-file banner shows.
 */
package license.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class LicenseCheckerTest {

	@Test
	void aLabelPrintsOnceWithTheBuildAndSkipsTheMachineCheck() {
		Security.addProvider(new BouncyCastleProvider());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured so the exact printed text can be compared. The finally block restores
		// the real stream even if init throws.
		System.setOut(new PrintStream(printed, true));
		try {
			new LicenseChecker().init("Evaluation copy");
			new LicenseChecker().init("Evaluation copy");
		} finally {
			System.setOut(out);
		}
		assertEquals("Evaluation copy Build21231." + System.lineSeparator(), printed.toString());
	}
}

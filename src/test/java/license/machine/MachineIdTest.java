/*
 * Checks that MachineId derives its serial from the MAC that getMAC reads, and how the private
 * isMac judges a MAC string.
 */
package license.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class MachineIdTest {

	@Test
	void serialIsTheMd5OfTheFirstEthernetMac() throws Exception {
		String mac = MachineId.getMAC();
		assertNotNull(mac, "no MAC on an Ethernet line of /sbin/ifconfig -a");
		// This machine's ifconfig uses the layout with "ether" lines, which getMAC_Old reads too.
		assertEquals(mac, MachineId.getMAC_Old());

		byte[] md5 = MessageDigest.getInstance("MD5").digest(mac.getBytes());
		// Uppercase MD5 hex, cut to 16 digits and split 3, 3 and 10. For example, 0123456789ABCDEF
		// becomes SN-012-345-6789ABCDEF.
		String hex = String.format("%032X", new BigInteger(1, md5)).substring(0, 16);
		assertEquals("SN-" + hex.substring(0, 3) + "-" + hex.substring(3, 6) + "-" + hex.substring(6), MachineId.get());
	}

	@Test
	void isMacWantsSixPartsOfTwoCharacters() throws Exception {
		// isMac is private and static, so it is reached through reflection with a null receiver.
		Method isMac = MachineId.class.getDeclaredMethod("isMac", String.class);
		isMac.setAccessible(true);
		// "zz" passes, so only the layout is checked: six parts of two characters, not hex digits.
		assertTrue((Boolean) isMac.invoke(null, "zz:0c:29:be:0c:25"));
		assertFalse((Boolean) isMac.invoke(null, "00:0c:29:be:0c"));
		// Six parts, but with lengths 3 and 1, so it is refused.
		assertFalse((Boolean) isMac.invoke(null, "000:c:29:be:0c:25"));
	}
}

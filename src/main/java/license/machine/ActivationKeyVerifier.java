/*
 * Checks an activation key by recomputing it from the machine's MAC address and a salt, and
 * accepts only an exact string match.
 */
package license.machine;

import java.security.MessageDigest;

/**
 * 本文件用于激活码的验证。
 */
public final class ActivationKeyVerifier {
	private static String secretSalt = "REPLACE_WITH_SECRET_SALT";

	/**
	 * 验证激活码是否合法
	 * 
	 * @param macAddress  机器的MAC地址
	 * @param keyString   激活的到的激活码
	 * @return 激活码合法时返回true
	 */
	public static boolean doVerify(String macAddress, String keyString) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
			// The hash input is the salt without its first four characters, then the full salt,
			// then the MAC bytes in the platform charset.
			messageDigest.update(secretSalt.substring(4).getBytes());
			messageDigest.update(secretSalt.getBytes());
			messageDigest.update(macAddress.getBytes());
			byte[] raw = messageDigest.digest();

			String result = bytes2HexString(raw).toUpperCase();

			// Keeps the first 24 hex digits as 6, a dash, then 18, giving a 25-character key.
			// equals is case-sensitive, so keyString must be uppercase.
			result = result.substring(0, 6) + "-" + result.substring(6, 24);

			return result.equals(keyString);
		} catch (Exception e) {
			// Any error, including a null macAddress, is printed and counts as an invalid key.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes two lowercase hex digits per byte, padding values below 16 with a leading zero, so
	 * the output is twice the input length.
	 */
	public static String bytes2HexString(byte[] b) {
		StringBuffer result = new StringBuffer();
		int i;
		for (i = 0; i < b.length; ++i) {
			int intValue = ((int) b[i]) & 0xFF;
			if (intValue < 16)
				result.append("0" + Integer.toString(intValue, 16));
			else
				result.append(Integer.toString(intValue, 16));
		}
		return result.toString();
	}
}

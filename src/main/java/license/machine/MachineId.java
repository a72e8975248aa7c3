/*
 * Derives a machine serial from the first MAC address found in the output of /sbin/ifconfig -a,
 * run through /bin/sh. get hashes that MAC with MD5, keeps the first 8 bytes as 16 uppercase hex
 * digits and formats them into dash-separated groups. getMAC scans lines containing Ethernet,
 * skips lo, bond and docker interfaces, and takes any word shaped like six colon-separated pairs.
 * getMAC_Old instead parses a layout where a name line ending in a colon is followed by an ether
 * line.
 */
package license.machine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Vector;

/**
 * 生成唯一标识机器的机器码 / 机器串号
 */
public class MachineId {
	/**
	 * 生成的串号的标识前缀
	 */
	public static final String FLAG_MAC = "SN";
	public static final String LINE = "-";

	/**
	 * 	取得串号，唯一标识某一台Linux机器，使用MAC地址生成
	 */
	public static String get() {
		String serialNumer = "";

		String macAddress = getMAC();

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// A null MAC from getMAC makes this throw, and the catch turns that into a null
			// result.
			messageDigest.update(macAddress.getBytes());

			serialNumer = toHex(messageDigest.digest(), 0, 8);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		serialNumer = serialNumer.toUpperCase();

		// The 16 digits split as 3, 3 and 10, so hex 0123456789ABCDEF becomes
		// SN-012-345-6789ABCDEF.
		return MachineId.FLAG_MAC + LINE + serialNumer.substring(0, 3) + LINE + serialNumer.substring(3, 6) + LINE
				+ serialNumer.substring(6);
	}

	/**
	 * Reads length bytes starting at offset. The caller must supply that many; here that is 8 of
	 * MD5's 16.
	 */
	private static String toHex(byte b[], int offset, int length) {
		StringBuffer stringBuffer = new StringBuffer();

		for (int i = 0; i < length; i++) {
			int j = b[offset + i] & 0xff;

			if (j < 0x10) {
				stringBuffer.append("0");
				stringBuffer.append(Integer.toString(j, 16));
			} else {
				stringBuffer.append(Integer.toString(j, 16));
			}

		}

		return stringBuffer.toString().toUpperCase();
	}

	/**
	 * Each interface starts on a line whose first word ends in a colon, and the flag pairs it with
	 * the first ether line that follows. Lines for lo: and bond* are skipped, and the first pair
	 * found wins.
	 */
	public static String getMAC_Old() {
		InterfaceInfo interfaceInfo = null;

		try {
			Vector<String> vector = runCommand("/sbin/ifconfig -a");

			Vector<InterfaceInfo> vector0 = new Vector<InterfaceInfo>();

			boolean flag = false;

			if (vector != null && vector.size() > 0) {
				int i = 0;

				while (i < vector.size()) {
					String[] split = ((String) vector.elementAt(i)).trim().split("\\s+");

					if (split.length <= 1) {
						i++;
						continue;
					}

					if (split[0].equals("lo:") || split[0].startsWith("bond")) {
						i++;
						continue;
					}

					if (split[0].endsWith(":")) {
						interfaceInfo = new InterfaceInfo();

						interfaceInfo.name = split[0];
						flag = true;
						i++;
						continue;
					}

					// Without the flag check, an ether line with no preceding name line would fill
					// in a null interfaceInfo.
					if (split[0].equals("ether") && flag) {
						interfaceInfo.macAddress = split[1];

						flag = false;

						vector0.add(interfaceInfo);

						i++;
					} else {
						i++;
					}
				}

				if (vector0.size() < 1) {
					return null;
				}

				return vector0.firstElement().macAddress;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static String getMAC() {

		try {
			Vector<String> vector = runCommand("/sbin/ifconfig -a");

			Vector<InterfaceInfo> vector0 = new Vector<InterfaceInfo>();

			if (vector != null && vector.size() > 0) {
				for (int i = 0; i < vector.size(); i++) {
					String line = ((String) vector.elementAt(i)).trim();
					// Only lines containing Ethernet count, excluding interfaces whose names start
					// with lo, bond or docker. Every MAC-shaped word on such a line is collected,
					// and the first one collected is returned.
					if ((line.indexOf("Ethernet") != -1) && !line.startsWith("lo") && !line.startsWith("bond") && !line.startsWith("docker")) {
						// 如果这里匹配了，就说明这一行中出现了Ethernet
						String[] words = line.split("\\s+");
						for (int j = 0; j < words.length; j++) {
							String word = words[j];
							if (isMac(word)) {
								// 这里匹配了，说明找到了网卡的MAC
								InterfaceInfo interfaceInfo = new InterfaceInfo();
								interfaceInfo.macAddress = word;
								vector0.add(interfaceInfo);
							}
						}
					}
				}

				if (vector0.size() < 1) {
					return null;
				}

				return vector0.firstElement().macAddress;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Checks only the shape: six colon-separated parts of exactly two characters each, whether hex
	 * or not.
	 */
	private static boolean isMac(String mac){
		String[] macAddress = mac.split(":");
		if(macAddress.length != 6){
			return false;
		}
		for(int i=0; i<macAddress.length; i++){
			String m = macAddress[i];
			if((m.length()) != 2){
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the command through /bin/sh -c and returns the stdout lines, then the stderr lines.
	 * stdout is drained fully before stderr is read. An exception is swallowed, leaving only the
	 * lines collected so far.
	 */
	private static Vector<String> runCommand(String command) {
		Vector<String> output = new Vector<String>();

		String[] CMD_ARRAY = { "/bin/sh", "-c", command };

		try {
			Process process = Runtime.getRuntime().exec(CMD_ARRAY);

			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = input.readLine()) != null)
				output.addElement(line);

			input = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			while ((line = input.readLine()) != null)
				output.addElement(line);

			process.waitFor();
		} catch (Exception ex) {
		}

		return output;
	}

	public static void main(String[] args) {
		// Prints the isMac result for one sample address.
		System.out.println(isMac("00:0c:29:be:0c:25"));
	}

}

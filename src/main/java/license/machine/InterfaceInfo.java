/*
 * One network interface's name and MAC as parsed from ifconfig output.
 */
package license.machine;

class InterfaceInfo {
	public String name = null;
	public String macAddress = null;
}

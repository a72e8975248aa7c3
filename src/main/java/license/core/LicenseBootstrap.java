/*
 * Runs LicenseChecker.init with a null label, which takes the machine-license path.
 */
package license.core;

public final class LicenseBootstrap
{
	public static void init()
	{
		LicenseChecker licenseChecker = new LicenseChecker();
		licenseChecker.init(null);
	}
}

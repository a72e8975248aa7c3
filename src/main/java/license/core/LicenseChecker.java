/*
 * Decides at startup whether this machine is licensed and prints a status banner. Once a year
 * threshold passes without a license, it throws an Error. Encrypted message strings are decrypted
 * with Sm4Decryptor. On Linux, the id from MachineId is checked by ActivationKeyVerifier against
 * the MAC entry of /etc/gmlic.txt or /etc/gmlic.conf. A non-null label skips all of this and just
 * prints the label once.
 */
package license.core;

import license.machine.ActivationKeyVerifier;
import license.machine.MachineId;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Properties;

public final class LicenseChecker
{
    /**
     * Static, so a licensed run prints the banner once per class load; an unlicensed run leaves it
     * true, and the banner prints on every call.
     */
    private static boolean firstRun = true;

    public LicenseChecker()
    {
    }

    public void init(String unlisenceLabel)
    {
        String s15_su = "QZXS3jiio9ZC6z3H0DGdN7acMV+O9C/4gWDrvd3I9/4c2UMn13w0K/Xjvd99aUYa";
        String s16 = "BeHFbil0sUHDWCbvl1AmGwg93BSuqtblmHgPhULi9+wlC2sKfcaGMiahUNgV4AXp9GezkTOnMZQITZWps6Y0pg==";
        String s16_more = "wgnjOrllFyTZPkL7YCClpQ==";
        String s15 = "BeHFbil0sUHDWCbvl1AmGwj/O/YdSMnhkkJezNTzbQ4=";
        String s16_su = "QZXS3jiio9ZC6z3H0DGdN7acMV+O9C/4gWDrvd3I9/6FG5rUPeKWJDHIZzSqTx2pw31cDTdBz4w30vbxB98DWQ==";
        String build = "Build21231";

        // If decryption fails partway, the later strings keep their encoded text; an undecoded
        // s16_more then makes parseInt throw NumberFormatException on the unlicensed path.
        try
        {
            Sm4Decryptor decryptor = new Sm4Decryptor();
            s15_su = decryptor.get(s15_su);
            s16 = decryptor.get(s16);
            s16_more = decryptor.get(s16_more);
            s15 = decryptor.get(s15);
            s16_su = decryptor.get(s16_su);
            if (unlisenceLabel != null)
                unlisenceLabel = decryptor.get(unlisenceLabel);
        }
        catch (Exception e)
        {
        }

        if (unlisenceLabel != null)
        {
            if (firstRun)
            {
                firstRun = false;
                System.out.print(unlisenceLabel);
                System.out.println(" " + build + ".");
            }
            return;
        }

        String sn = null;
        boolean licensed = false;
        // Only Linux reads a license file; elsewhere sn stays null, licensed stays false and the
        // SN text is left out of the banner.
        boolean isLinux = System.getProperty("os.name").equalsIgnoreCase("Linux");

        if (unlisenceLabel == null && isLinux)
        {
            sn = MachineId.get();
            File licFile1 = new File("/etc/gmlic.txt");

            if (!licFile1.exists())
                licFile1 = new File("/etc/gmlic.conf");

            if (licFile1.exists())
            {
                try
                {
                    Properties property = new Properties();
                    property.load(new FileInputStream(licFile1));
                    // A missing MAC entry yields "no", which is shorter than 8 characters and so
                    // tags the SN with _e3; doVerify still runs, using the tagged sn.
                    String activiKey = property.getProperty("MAC", "no");

                    if (activiKey.length() < 8)
                        sn = sn + "_e3";

                    licensed = ActivationKeyVerifier.doVerify(sn, activiKey);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // _e2 in the printed SN marks an exception while loading or verifying.
                    sn = sn + "_e2";
                }
            }
            else
                sn = sn + "_e1";
        }

        String s1 = "SN=" + sn + ". ";

        if (sn == null)
            s1 = "";

        if (firstRun)
        {
            if (licensed)
            {
                firstRun = false;
                System.out.print(s16_su);
                System.out.println(" " + s1 + build + ".");
                System.err.print(s16_su);
                System.err.println(" " + s1 + build + ".");
            }
            else
            {
                System.out.print(s15_su);
                System.out.println(" " + s1 + build + ".");
                System.err.print(s15_su);
                System.err.println(" " + s1 + build + ".");
            }
        }

        if (licensed)
            return;

        // Unlicensed runs keep working until the current year exceeds the integer in decrypted
        // s16_more; after that the message is printed and an Error is thrown, which catch
        // (Exception) blocks do not intercept.
        if (Calendar.getInstance().get(Calendar.YEAR) > Integer.parseInt(s16_more))
        {
            System.out.println(s16);
            System.err.println(s16);
            throw new Error(s15);
        }
    }
}

/*
 * Runs the programs end to end in child JVMs and reads their merged output and exit status. Test
 * certificates are made once with keytool in a temporary folder. Licence files are written to
 * their real /etc paths only for the length of one run. A test is skipped, not failed, when such a
 * file already exists on the machine. Two outcomes are told apart: an unlicensed run ends with an
 * Error and status 1, while a failed check prints its reason and ends with status 0.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import license.machine.MachineId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs as their users start them: the two mains, and examples/LicenseExample.java in a child
 * JVM, since a failed check ends the JVM.
 */
class CommandLineTest
{
    private static final String EXAMPLE = "examples/LicenseExample.java";
    /**
     * Prefix of every failed-check line. The reason and "!!!" follow it.
     */
    private static final String FAILED = "GMJSSE provider license failed. ";
    /** The unlicensed banner as it stands encoded in LicenseChecker. */
    private static final String ENCODED_BANNER = "QZXS3jiio9ZC6z3H0DGdN7acMV+O9C/4gWDrvd3I9/4c2UMn13w0K/Xjvd99aUYa";

    @TempDir
    static Path dir;
    static Path cfcaPem;
    static Path otherPem;

    @BeforeAll
    static void makeCertificates() throws Exception
    {
        // Both certificates are self-signed and differ only in the organisation of their name, so
        // the issuer test depends on that field alone.
        cfcaPem = certificate("cfca", "CN=Test Server, O=CFCA");
        otherPem = certificate("other", "CN=Test Server, O=Other CA");
    }

    private static Path certificate(String alias, String dname) throws Exception
    {
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String keystore = dir.resolve("keys.p12").toString();
        Path pem = dir.resolve(alias + ".pem");
        // Both key pairs go into one keystore under different aliases. Only the exported PEM files
        // are used after this.
        exec(keytool, "-genkeypair", "-alias", alias, "-keyalg", "EC", "-dname", dname, "-keystore", keystore, "-storepass", "changeit");
        exec(keytool, "-exportcert", "-rfc", "-alias", alias, "-keystore", keystore, "-storepass", "changeit", "-file", pem.toString());
        return pem;
    }

    private static final class Run
    {
        int status;
        String output;
    }

    private static Run exec(String... command) throws Exception
    {
        // Merging stderr into stdout keeps stack traces and banners in one ordered text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Run run = new Run();
        // All output is read before waitFor, so a child that fills the pipe cannot block while the
        // test waits for it to exit.
        run.output = new String(process.getInputStream().readAllBytes());
        run.status = process.waitFor();
        return run;
    }

    /** java -cp CLASSPATH ARGS..., with the classes and the BouncyCastle jar that the tests run with. */
    private static Run java(String... args) throws Exception
    {
        // The child gets this JVM's classpath, so the example and BouncyCastle resolve as they do
        // in the tests, and a .java file as first argument runs in source-file mode.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return exec(command.toArray(new String[0]));
    }

    /** Runs the example with FILE holding TEXT, then removes FILE. */
    private static Run withFile(String file, String text, String... args) throws Exception
    {
        Path path = Paths.get(file);
        // Skips the test instead of overwriting, and later deleting, a licence file that is
        // already on the machine.
        assumeFalse(Files.exists(path), file + " exists on this machine");
        Files.writeString(path, text);
        try
        {
            return java(args);
        }
        finally
        {
            // The file is removed even when the child JVM or an assertion fails.
            Files.delete(path);
        }
    }

    private static X509Certificate read(Path pem) throws Exception
    {
        try (FileInputStream in = new FileInputStream(pem.toFile()))
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static String serialName(Path pem) throws Exception
    {
        String serial = read(pem).getSerialNumber().toString(16);
        // Lowercase hex, with a leading zero added when the length is odd. For example, serial
        // 0xABC gives "abc", so the path is /etc/gmssl_0abc.lic.
        return "/etc/gmssl_" + (serial.length() % 2 != 0 ? "0" + serial : serial) + ".lic";
    }

    private static String fingerprintName(Path pem) throws Exception
    {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(read(pem).getEncoded());
        // SHA-1 of the DER certificate as 40 lowercase hex digits. The %040x padding keeps leading
        // zero bytes that BigInteger would drop.
        return "/etc/gmssl_" + String.format("%040x", new BigInteger(1, sha1)) + ".lic";
    }

    @Test
    void machineIdMainPrintsThatTheSampleIsAMac() throws Exception
    {
        assertEquals("true\n", java("license.machine.MachineId").output);
    }

    @Test
    void sm4DecryptorMainPrintsTheCountOfPublicMethods() throws Exception
    {
        assertEquals("10\n", java("license.core.Sm4Decryptor").output);
    }

    private static void assertUnlicensed(Run run, String sn)
    {
        String banner = " SN=" + sn + ". Build21231.";
        assertTrue(run.output.contains(banner + "\n"), run.output);
        assertFalse(run.output.contains(ENCODED_BANNER + banner), run.output);
        assertTrue(run.output.contains("java.lang.Error"), run.output);
        assertFalse(run.output.contains("passed"), run.output);
        // An Error thrown out of main makes the JVM exit with status 1.
        assertEquals(1, run.status);
    }

    @Test
    void machineWithoutLicenceFileIsUnlicensedAndExpired() throws Exception
    {
        // Both machine files are checked here, since either could change the suffix.
        assumeFalse(Files.exists(Paths.get("/etc/gmlic.txt")) || Files.exists(Paths.get("/etc/gmlic.conf")));
        assertUnlicensed(java(EXAMPLE, "machine"), MachineId.get() + "_e1");
    }

    @Test
    void machineKeyShorterThanEightIsMarkedE3() throws Exception
    {
        assumeFalse(Files.exists(Paths.get("/etc/gmlic.txt")));
        // "short" has five characters, so the key is marked _e3.
        assertUnlicensed(withFile("/etc/gmlic.conf", "MAC=short\n", EXAMPLE, "machine"), MachineId.get() + "_e3");
    }

    @Test
    void machineWithWrongKeyIsUnmarkedAndUnlicensed() throws Exception
    {
        Run run = withFile("/etc/gmlic.txt", "MAC=ABCDEF-0123456789ABCDEF01\n", EXAMPLE, "machine");
        // A key of the right length that does not match leaves the SN with no suffix.
        assertUnlicensed(run, MachineId.get());
    }

    private static void assertFailed(Run run, String reason)
    {
        assertTrue(run.output.startsWith(FAILED + reason + "!!!\n"), run.output);
        // Status 0 separates an ended check from the unlicensed case, which exits with 1.
        assertEquals(0, run.status);
    }

    @Test
    void serialLicenceMissingOrNotVerifyingEndsTheJvm() throws Exception
    {
        String cert = cfcaPem.toString();
        assertFailed(java(EXAMPLE, "serial", cert), "License file not exist");
        // The file exists but holds a block that cannot verify, so the reason moves from "not
        // exist" to "verify failed".
        assertFailed(withFile(serialName(cfcaPem), "-----BEGIN LICENSE-----\nAAAA\n-----END LICENSE-----\n", EXAMPLE, "serial", cert), "License verify failed");
    }

    @Test
    void certificateLicenceMissingOrNotVerifyingEndsTheJvm() throws Exception
    {
        String cert = cfcaPem.toString();
        assertFailed(java(EXAMPLE, "cert", cert), "License file not exist");
        assertFailed(withFile(fingerprintName(cfcaPem), "AAAA\n", EXAMPLE, "cert", cert), "License verify failed");
    }

    @Test
    void issuerCheckPassesOnlyATrustedIssuer() throws Exception
    {
        assertEquals("passed\n", java(EXAMPLE, "issuer", cfcaPem.toString()).output);
        // Same key type and subject, but O=Other CA is refused.
        assertFailed(java(EXAMPLE, "issuer", otherPem.toString()), "License verify failed");
    }
}

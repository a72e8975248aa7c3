/*
 * Checks that an X.509 certificate has a matching license file before the caller goes on. init
 * builds one shared RSA public key, turns the certificate serial into a lowercase, even-length hex
 * string and looks that string up in a static cache. On a cache miss it reads
 * /etc/gmssl_<serial>.lic, strips the armour lines and newlines, Base64-decodes the rest and
 * checks it as a SHA256withRSA signature over the certificate's DER encoding. A missing file, a
 * bad signature or any exception ends the process through exitWithError.
 */
package crypto.license;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;

/**
 * 本文件用于License文件的验证。
 */
public final class LicenseVerifier {
	//验证License签名的公钥
	private static final String encodedPublicKey = "MIICCgKCAgEAzjIl5k3TERNzEmI+oK8IlRKHfHs2h7aDZIfI/tzmdYfn3HKruLOR5n73G35tWPUFicwffbol6cX6k5fJEvNaEJmLHHWUnGg0+5pCTOJmke2mWvMTp38QOF2UACk5hdjbNchKNK54aebM0prpHvqY3OQbENwXG2NVVzB3oqyhOWXA2HHHzkiCAUAXFQs97hCqQnq7GE2RzQuUtPjIsVgKCTpoMcJfkz3zXG3+yLlTgG8ashNQBS8gpiy8fcobVGzYJYjQzVkIQQbrx8VH8gulyTHR7ON4BspCM4kAmhCUqVp22WD8yKnEFn8c3RB7clrt/9XdNJCh/Lyyrcutj3/zr9I3t8ud9V1S1r4u6L7lJs0wOQlGgm+4u+M4BLJMmqKfE8ku07Gp+qRrqsySNl6BxaH3pntFsYOigjUhUamj8DNXej5UP6nWP9Xs7Jvlk67c05twgsV83eU7Nb2sB+Ssi/hYwn8IREnioYloYQcfL4vZoHAS/UScD6o5yuQGzBeopW9hqDm2vLLSduZeEYvPzfn2hA2B6vjYZ4ivDQj6Q8STs1fhhXQWW2vxhqSXChO7KavY/2ALLOUtN4i0+I1siBRqO+l/XHvmjNSJC9kd2A66Yp84vqS+hBooZN72JmWUFceaerJ3NWbMlyFxopVIOQYc/RiSV9+GROaFp/Jeb/ECAwEAAQ==";

	/**
	 * Verification results keyed by the padded hex serial. Both passes and failures are stored, so
	 * each serial's file is checked once per process.
	 */
	private static Hashtable<String, Boolean> licenseCache = new Hashtable<String, Boolean>();
	/**
	 * Built by the first init call from encodedPublicKey, then shared by all instances.
	 */
	private static PublicKey publicKey = null;

	/**
	 * Returns null when the path does not exist. Otherwise it reads the whole file and refuses
	 * anything over 64 MiB (67,108,864 bytes), which keeps the int cast and the buffer bounded.
	 */
	private byte[] readFile(String filePath) throws IOException {
		File file = new File(filePath);

		if (!file.exists()) {
			return null;
		}

		int len = (int) file.length();

		if (len > 64 * 1024 * 1024) {
			throw new IOException("too large");
		}

		byte[] data = new byte[len];
		DataInputStream dis = new DataInputStream(new FileInputStream(file));
		// readFully blocks until len bytes have arrived and throws EOFException if the file is
		// shorter.
		dis.readFully(data);
		dis.close();

		return data;
	}

	public void init(X509Certificate certificate) {

		try {
			// The key bytes are a bare RSAPublicKey sequence (modulus, exponent), so BouncyCastle
			// parses them and the key is rebuilt through RSAPublicKeySpec.
			if (publicKey == null) {
				byte[] keyBytes = Base64.getDecoder().decode(encodedPublicKey);

				ASN1Sequence sequence = (ASN1Sequence) ASN1Sequence.fromByteArray(keyBytes).toASN1Primitive();

				RSAPublicKeyStructure localRsaPublicKey = new RSAPublicKeyStructure(sequence);

				BigInteger modulus = localRsaPublicKey.getModulus();
				BigInteger publicExponent = localRsaPublicKey.getPublicExponent();

				RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);
				publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
			}

			// Serial 0x1ABC gives "1abc", while 0xABC gives "abc" and is padded to "0abc", so the
			// name is always a whole number of bytes.
			String serialNumber = certificate.getSerialNumber().toString(16).toLowerCase();

			if (serialNumber.length() % 2 != 0) {
				serialNumber = "0" + serialNumber;
			}

			// A cached false exits straight away without rereading the file.
			Boolean cacheResult = licenseCache.get(serialNumber);

			if (cacheResult != null) {
				if (cacheResult) {
					return;
				} else {
					exitWithError("License verify failed");
					return;
				}
			}

			byte[] certificateEncoded = certificate.getEncoded();

			String licenseFilePath = "/etc/gmssl_" + serialNumber + ".lic";

			if (!new File(licenseFilePath).exists()) {
				exitWithError("License file not exist");
				return;
			}

			byte[] encodedLicense = readFile(licenseFilePath);

			if (encodedLicense == null) {
				exitWithError("License data error");
				return;
			}

			// Removes the BEGIN/END LICENSE lines and both CRLF and LF breaks so only the Base64
			// body remains. Any other whitespace makes the decoder throw, which lands in the
			// catch.
			String textLicense = new String(encodedLicense).
					replaceAll("-----BEGIN LICENSE-----", "")
					.replaceAll("-----END LICENSE-----", "")
					.replaceAll("\r\n", "")
					.replaceAll("\n", "");

			encodedLicense = Base64.getDecoder().decode(new String(textLicense));

			Signature signature = Signature.getInstance("SHA256withRSA");

			signature.initVerify(publicKey);

			// The signed data is the certificate's full DER encoding, so a license matches exactly
			// one certificate.
			signature.update(certificateEncoded);

			boolean verifyResult = signature.verify(encodedLicense);

			licenseCache.put(serialNumber, new Boolean(verifyResult));

			if (!verifyResult) {
				exitWithError("License verify failed");
			}
		} catch (Exception e) {
			// Decoding, parsing and signature errors are all reported the same way, as a failed
			// verification.
			exitWithError("License verify failed");
		}
	}

	/**
	 * Prints the message to both stdout and stderr, then stops the JVM with exit status 0.
	 */
	private void exitWithError(String error) {
		System.out.println("GMJSSE provider license failed. " + error + "!!!");
		System.err.println("GMJSSE provider license failed. " + error + "!!!");
		System.exit(0);
	}

}

/*
 * Decrypts Base64 strings with SM4 in ECB mode under a key derived inside the method, and returns
 * the plaintext decoded with the platform default charset.
 */
package license.core;

import cn.gmssl.sun.misc.BASE64Decoder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Sm4Decryptor
{
    public Sm4Decryptor()
    {
    }

    public String get(String encText) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // The key is the first 16 bytes of the SM3 digest of the bytes 0 through 254, so it is the
        // same on every call; a provider for SM3 and SM4 must be registered, or getInstance
        // throws.
        MessageDigest md = MessageDigest.getInstance("SM3");
        for (int i = 0; i < 255; i++)
        {
            byte b = (byte) (i & 0xff);
            md.update(b);
        }
        byte[] seed1 = md.digest();
        byte[] seed = new byte[16];
        System.arraycopy(seed1, 0, seed, 0, 16);
        byte[] key = new byte[16];
        System.arraycopy(seed, 0, key, 0, 16);

        // The input must decode to whole 16-byte blocks with valid PKCS5 padding, or doFinal
        // throws.
        byte[] encData = new BASE64Decoder().decodeBuffer(encText);
        SecretKeySpec keySpec = new SecretKeySpec(key, "SM4");
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] descryptedData = cipher.doFinal(encData);
        return new String(descryptedData);
    }

    /**
     * Prints how many public methods LicenseBootstrap exposes, counting those inherited from
     * Object.
     */
    public static void main(String args[])
    {
        Method[] methods = LicenseBootstrap.class.getMethods();
        System.out.println(methods.length);

    }
}

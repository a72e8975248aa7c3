/*
 * Stand-in for the maker's Base64 decoder, which the first commit imports but does not hold.
 * Only the member that Sm4Decryptor calls, handing on to java.util.Base64.
 */
package cn.gmssl.sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder
{
    public byte[] decodeBuffer(String text) throws IOException
    {
        try
        {
            return Base64.getDecoder().decode(text);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}

/*
 * Encodes text, or an object serialised to JSON, as URL-safe unpadded base64, then splits it into
 * slices of a random length. Each byte is shifted by that length mod 8 plus its slice index, the
 * length is prefixed as one character, and the result is base64-encoded again. strDecode reverses
 * these steps to recover the UTF-8 text. cp437 carries the shifted bytes through Strings, while
 * UTF-8 encodes the inner text.
 */
package com.ixtavan.wedo.common.util.encrypt;

import com.ixtavan.wedo.common.util.JacksonUtil;
import com.google.common.base.Splitter;
import com.google.common.io.BaseEncoding;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * 加解密算法
 */
public class EncryptUtils {
    /**
     * cp437 maps every one of the 256 byte values to its own char, so shifted bytes survive a trip
     * through a String and back.
     */
    private static final Charset charset_cp437 = Charset.forName("cp437");
    private static final Charset charset_utf8 = Charset.forName("utf8");

    /**
     * Swaps the URL-safe characters back to the standard base64 alphabet before decoding. Blank
     * input yields an empty string instead of an error.
     */
    public static String base64Decode(String src, Charset cst) {
        if (StringUtils.isBlank(src)) {
            return "";
        }

        String deStr = src.replace('-', '+').replace('_', '/');

        return new String(BaseEncoding.base64().decode(deStr), cst);
    }

    /**
     * The outer layer is decoded with cp437 so that the leading length character and the shifted
     * bytes keep their byte values.
     */
    public static String strDecode(String token) {
        String src = base64Decode(token, charset_cp437);

        // the first character carries the slice length
        int factor = src.charAt(0);

        // The shift base is factor mod 8. For example, factor 13 gives c = 5, so each byte in
        // slice 2 is shifted back by 7.
        int c = factor % 8;
        
        String entity = src.substring(1);
        
        // Guava's fixedLength rejects a length of zero, so a token whose first character is 0
        // fails here. The last slice may be shorter than factor.
        List<String> slice = Splitter.fixedLength(factor).splitToList(entity);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < slice.size(); i++) {
            byte[] chars = slice.get(i).getBytes(charset_cp437);
            for (int j = 0; j < chars.length; j++) {
                byte ch = chars[j];
                // Java bytes are signed, so values from 128 up arrive negative. Adding 256 wraps
                // the result back into 0..255; for example, ch = -3, c = 5 and i = 2 give -10,
                // which becomes 246.
                int t = ch - c - i;
                if (t < 0) {
                    t = t + 256;
                }
                sb.append((char) t);
            }
        }
        
        // Once unshifted, the characters are the inner base64 text produced by
        // base64EncodeStrWithFactor.
        return base64Decode(sb.toString(), charset_utf8);
    }

    public static String base64EncodeStrWithFactor(Object obj) {
        return base64EncodeStrWithFactor(JacksonUtil.obj2Str(obj));
    }

    public static String base64EncodeStrWithFactor(String data) {
        data = base64Encode(data, charset_utf8);

        Random random = new Random();
        // The slice length is random in 1..min(255, ceil(len/3)). A 40-character string gives
        // ceil(13.33) = 14, so nextInt(14)+1 yields 1..14. Empty data makes the bound 0, and
        // nextInt then throws.
        int factor = random.nextInt((int) Math.min(255, Math.ceil(data.length() / 3.0))) + 1;

        int c = factor % 8;

        List<String> slice = Splitter.fixedLength(factor).splitToList(data);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < slice.size(); i++) {
            byte[] chars = slice.get(i).getBytes(charset_cp437);
            for (int j = 0; j < chars.length; j++) {
                byte ch = chars[j];
                // The byte cast wraps the sum mod 256, which strDecode undoes by adding 256 to
                // negative differences.
                byte t = (byte) (ch + c + i);
                sb.append(new String(new byte[] { t }, charset_cp437));
            }
        }
        
        // The factor travels as the first character of the outer base64, where strDecode reads it
        // back.
        String token = base64Encode(factor, sb.toString(), charset_cp437);
        
        return token;
    }

    /**
     * Puts the factor in front as a single char before encoding the bytes in the given charset.
     * Like the two-argument overload, it uses the URL-safe alphabet and strips the trailing '='.
     */
    public static String base64Encode(int factor, String src, Charset cst) {
        if (StringUtils.isBlank(src)) {
            return "";
        }

        src = (char) factor + src;

        String deStr = BaseEncoding.base64().encode(src.getBytes(cst));

        String result = deStr.replace('+', '-').replace('/', '_');

        // Dropping the padding leaves output whose length need not be a multiple of four.
        while (result.endsWith("=")) {
            result = result.substring(0, result.length() - 1).toString();
        }

        return result;
    }

    public static String base64Encode(String src, Charset cst) {
        if (StringUtils.isBlank(src)) {
            return "";
        }

        String deStr = BaseEncoding.base64().encode(src.getBytes(cst));

        String result = deStr.replace('+', '-').replace('/', '_');

        while (result.endsWith("=")) {
            result = result.substring(0, result.length() - 1).toString();
        }

        return result;
    }

    /**
     * Runs the string through JacksonUtil.obj2Str first, whereas the String overload of
     * base64EncodeStrWithFactor encodes its argument as given.
     */
    public static String strEncode(String jsonParams) throws Exception {
        String str = JacksonUtil.obj2Str(jsonParams);
        return base64EncodeStrWithFactor(str);
    }
    
    /**
     * Prints the decodings of fixed sample tokens to standard output.
     */
    public static void main(String[] args) {
        String hash = "An0kbGcmPj4xKHt6bHpaeHVvLEU8OC58f3VXczFKfoZ9fo8";
        System.out.println(strDecode(hash));

        String encode = "AyV-XyZtaGEnPz4yYil8em16Wnh1bmYsRDw3Zy57fnRWcWowSD-MMQ";
        System.out.println(base64Decode(encode, charset_cp437));

        System.out.println(strDecode("EGV5SnBaQ0k2T0RBc0ltNWhjWFZqUGpNbWxba211N1lteE1Da05FTDNlNFh7V287dV1WTDlQVnpsZVo8bGRae29NbnR5aFt8d2pV"));
    }
}

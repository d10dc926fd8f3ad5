/*
 * Percent-encodes and decodes URL text as UTF-8, and strictly decodes UTF-8 byte buffers.
 */
package app.util;

import com.google.common.escape.Escaper;
import com.google.common.net.PercentEscaper;

import errors.WrappedException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public abstract class UrlCodec {
    /**
     * A single decoder is shared by every caller, and malformed bytes raise
     * CharacterCodingException instead of being replaced.
     */
    private static final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT);
    /**
     * These punctuation marks pass through unescaped. Spaces become %20 instead of +, so "a b"
     * encodes to "a%20b".
     */
    private static final Escaper urlEscaper = new PercentEscaper("-_.!~*'()@:$&,;=[]/", false);
    public static String urlDecode(String str) {
        try {
            // URLDecoder also turns + into a space, so "a+b%20c" decodes to "a b c".
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WrappedException(e);
        }
    }
    /**
     * Synchronized because the shared decoder keeps internal state between calls.
     */
    public static synchronized String decodeUtf8(ByteBuffer byteBuffer) throws CharacterCodingException {
        return utf8Decoder.decode(byteBuffer).toString();
    }
    public static String urlEncode(String str) {
        return urlEscaper.escape(str);
    }
}

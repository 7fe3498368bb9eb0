/*
 * Produces MIME-encoded bytes and text for mail. Body text is encoded by a numeric type: 1 base64,
 * 2 quoted-printable, 3 uuencode, and any other value writes the bytes as they are. Headers get
 * the same treatment for types 1 and 2, but wrapped as an "=?charset?B|Q?...?=" encoded word.
 * putSubjectToStream cuts a long subject into chunks, and each chunk goes through
 * putHeaderToStream. When the target charset is in JIS_CONVERT, the header bytes are taken to be
 * Shift_JIS and rewritten by sjis2jis into an escape-switched JIS stream.
 */
package pluto.util.convert;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.BASE64EncodeOutputStream;
import pluto.io.QPEncodeOutputStream;
import pluto.io.UUEncodeOutputStream;
import pluto.io.eMsByteArrayOutputStream;

public class MimeConvertor {

    private static final Logger log = LoggerFactory.getLogger(MimeConvertor.class);

    public final static int ENCODE_SUBJECT_HEADER_SPLIT_LIMIT = 15;
    public final static int NORMAL_SUBJECT_HEADER_SPLIT_LIMIT = 30;

    /**
     * A charset counts as JIS when its upper-cased name is found past position 0 in this
     * space-padded list. For example, SJIS is found at 1 and ISO-2022-JP at 6.
     */
    private final static String JIS_CONVERT = " SJIS ISO-2022-JP ";
    /**
     * Three 3-byte escape sequences, chosen by sjis2jis: bytes 0-2 return to single-byte mode, 3-5
     * switch to two-byte mode and 6-8 switch to the 0xa1-0xdf single-byte range.
     */
    private final static byte JIS_ESC[] =  {0x1b, '(', 'B', 0x1b,'$','B',0x1b,'(','I'};
    private final static int EQUAL = '=';
    private final static int QUESTION = '?';
    private final static int BASE64_OUT = 'B';
    private final static int QP_OUT = 'Q';

    public final static String getMimeText(String src,
                                           String baseCharset,
                                           String mimeCharset,
                                           short type,
                                           boolean header
                                           )throws Exception {
        eMsByteArrayOutputStream out = null;
        try {
            // The buffer stream comes from a pool, and the finally block hands it back whether
            // encoding succeeds or throws.
            out = eMsByteArrayOutputStream.getInstance();
            if (header) {
                putHeaderToStream(
                                  out,
                                  src,
                                  baseCharset,
                                  mimeCharset,
                                  type
                                  );
            } else {
                putMimeToStream (
                                 out,
                                 src,
                                 baseCharset,
                                 mimeCharset,
                                 type
                                 );
            }
            // Bytes are turned back into a String using the charset they were written in.
            return out.toString(header && type != 1 && type != 2
                                && JIS_CONVERT.indexOf(mimeCharset.toUpperCase()) <= 0 ?
                                baseCharset : mimeCharset);
        } catch (Exception e) {
            throw e;
        } finally {
            eMsByteArrayOutputStream.recycleInstance(out);
        }
    }

    /**
     * Wraps out in the encoder chosen by type, then writes src encoded in mimeCharset. baseCharset
     * is not read here.
     */
    public final static void putMimeToStream(OutputStream out,
                                             String src,
                                             String baseCharset,
                                             String mimeCharset,
                                             short type
                                             )throws Exception {

        OutputStream ENC_STREAM = null;
        switch (type) {
            case 1:
                ENC_STREAM = new BASE64EncodeOutputStream(out);
                break; 
            case 2: 
                ENC_STREAM = new QPEncodeOutputStream(out,1024);
                break;
            case 3: 
                ENC_STREAM = new UUEncodeOutputStream(out);
                break; 
            default:
                ENC_STREAM = out;
                break;
        }

        ENC_STREAM.write(src.getBytes(mimeCharset));

        // Flushing the encoder first pushes any bytes it still holds into out before out itself is
        // flushed.
        ENC_STREAM.flush();
        out.flush();
    }


    /**
     * For type 1 with charset UTF-8, the output is "=?UTF-8?B?", then the encoded text, then "?=".
     * Types other than 1 and 2 write the raw bytes with no wrapper. The text bytes always come
     * from baseCharset, while the label names mimeCharset.
     */
    public final static void putHeaderToStream(OutputStream out,
                                               String src,
                                               String baseCharset,
                                               String mimeCharset,
                                               short type
                                               )throws Exception {
        OutputStream ENC_STREAM = null;
        switch (type) {
            case 1: 
                out.write(EQUAL);
                out.write(QUESTION);
                // The charset label is written with the platform default encoding, not with either
                // charset argument.
                out.write(mimeCharset.getBytes());
                out.write(QUESTION);
                out.write(BASE64_OUT);
                out.write(QUESTION);
                ENC_STREAM = new BASE64EncodeOutputStream(out,1024);
                break; 

            case 2: 
                out.write(EQUAL);
                out.write(QUESTION);
                out.write(mimeCharset.getBytes());
                out.write(QUESTION);
                out.write(QP_OUT);
                out.write(QUESTION);
                ENC_STREAM = new QPEncodeOutputStream(out,1024);
                break;
            default:
                ENC_STREAM = out;
                break;
        }

        // Same test as in getMimeText, which decodes the result with mimeCharset in this case.
        if ( JIS_CONVERT.indexOf(mimeCharset.toUpperCase()) > 0) {
            if (log.isDebugEnabled())
                log.debug(new StringBuilder("convert jis:").append(src).toString());
            sjis2jis(src.getBytes(baseCharset),ENC_STREAM);

        } else {
            if (log.isDebugEnabled())
                log.debug("normal split");
            ENC_STREAM.write(src.getBytes(baseCharset));
        }

        // The encoder must be flushed before "?=" is written, or its buffered bytes would land
        // after the closing marker.
        ENC_STREAM.flush();
        switch (type) {
            case 1:
            case 2:
                out.write(QUESTION);
                out.write(EQUAL);
                break; 
            default:
                break;
        }

        out.flush();
    }

    /**
     * Long subjects are cut every limit characters: 15 when encoding, 30 otherwise. For example,
     * 40 characters with encode set gives chunks 0-15, 15-30 and 30-40, each its own base64
     * encoded word. Type 4 falls into the raw-write default of putHeaderToStream.
     */
    public final static void putSubjectToStream(OutputStream out,
                                                String src,
                                                String baseCharset,
                                                String mimeCharset,
                                                boolean encode

                                                )throws Exception {

        int limit =
            encode ?
            ENCODE_SUBJECT_HEADER_SPLIT_LIMIT :
            NORMAL_SUBJECT_HEADER_SPLIT_LIMIT;
        String target = null;
        int length = src.length();

        if ( length > limit) {
            for( int idx = 0; idx < length; idx+= limit) {

                target = idx + limit < length ?
                    src.substring(idx,idx+limit) :
                    src.substring(idx);

                // Every chunk after the first is preceded by CRLF plus a space, which folds the
                // header onto a continuation line.
                if (idx > 0)
                    out.write("\r\n ".getBytes());

                putHeaderToStream(out,
                                  target,
                                  baseCharset,
                                  mimeCharset,
                                  encode ?
                                  (short)1 :
                                  (short)4
                                  );
            } 
        } else {
            putHeaderToStream(
                              out,
                              src,
                              baseCharset,
                              mimeCharset,
                              encode ? (short)1 : (short)4
                              );
        }
    }

    /**
     * c holds the current mode: 0 single-byte, 1 two-byte, 2 the 0xa1-0xdf range. An escape is
     * written only when the mode changes, so a run of same-mode bytes costs one escape.
     */
    public static void sjis2jis(byte[] b, OutputStream out) throws Exception {
        int b1;
        int b2 = 0;
        int c = 0;
        int n = b.length;
        for(int i = 0; i < n; i++){
            // Converts the signed byte to 0-255.
            b1 = (int)((b[i] < 0) ? b[i]+256 : b[i]);
            if(0xa1 <= b1 && b1 <= 0xdf){
                // Bytes in 0xa1-0xdf are written unchanged after the mode-2 escape.
                if(c != 2){
                    c = 2;
                    if (log.isDebugEnabled())
                        System.out.print("/");
                    out.write((int)JIS_ESC[6]);
                    out.write((int)JIS_ESC[7]);
                    out.write((int)JIS_ESC[8]);
                }
                out.write(b1);
            } else if(b1 >= 0x80){
                if(c != 1){
                    c = 1;
                    if (log.isDebugEnabled())
                        System.out.print("-");
                    out.write((int)JIS_ESC[3]);
                    out.write((int)JIS_ESC[4]);
                    out.write((int)JIS_ESC[5]);
                }
                // A lead byte of 0x80 or more takes the next byte as its pair; if it is the last
                // byte, b[i+1] throws ArrayIndexOutOfBoundsException.
                b2 = (int)((b[i+1] < 0) ? b[i+1]+256 : b[i+1]);
                b1 <<= 1;
                if(b2 < 0x9f){
                    // Example 0x89 0x40: b1 = 0x112 < 0x13f, so 0x112 - 0xe1 = 0x31; b2 0x40 <=
                    // 0x7e, so 0x40 - 0x1f = 0x21. The output is 0x31 0x21.
                    if(b1 < 0x13f) b1 -= 0xe1; else b1 -= 0x61;
                    if(b2 > 0x7e) b2 -= 0x20; else b2 -= 0x1f;
                } else {
                    // Example 0x82 0xa0: b2 >= 0x9f and b1 = 0x104, so 0x104 - 0xe0 = 0x24 and
                    // 0xa0 - 0x7e = 0x22. The output is 0x24 0x22.
                    if(b1 < 0x13f) b1 -= 0xe0; else b1 -= 0x60;
                    b2 -= 0x7e;
                }
                out.write(b1);
                out.write(b2);
                // Skips the trail byte already used.
                i++;
            } else {
                if(c != 0){
                    c = 0;
                    if (log.isDebugEnabled())
                        System.out.print("\\");
                    out.write((int)JIS_ESC[0]);
                    out.write((int)JIS_ESC[1]);
                    out.write((int)JIS_ESC[2]);
                }
                out.write(b1);
            }
        }
        // Ends the output in single-byte mode by writing the mode-0 escape if the last mode was
        // anything else.
        if(c != 0){
            if (log.isDebugEnabled())
                System.out.print("*");
            out.write((int)JIS_ESC[0]);
            out.write((int)JIS_ESC[1]);
            out.write((int)JIS_ESC[2]);
        }
    }
}

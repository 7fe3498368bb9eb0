/*
 * Splits lines on CR and LF bytes for StreamFileReader, treating any run of CRs followed by at
 * most one LF as a single delimiter.
 */
package pluto.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class eMsCRLFStreamFileReader extends StreamFileReader {

    protected static final byte CR = '\r';
    protected static final byte LF = '\n';

    public eMsCRLFStreamFileReader(final String filename)
    throws IOException {
        super(filename);
    }

    public eMsCRLFStreamFileReader(final File filename)
    throws IOException {
        super(filename);
    }

    public eMsCRLFStreamFileReader(final InputStream filename)
    throws IOException {
        super(filename);
    }

    /**
     * Scans from OFFSET up to the filled size; the first CR or LF marks the line end, and -1 means
     * the buffer holds none.
     */
    protected int findNextLineDelimIndex(int OFFSET) {
        for(; OFFSET<__BUFFER_SIZE__; OFFSET++) {
            if(__READ_BUFFER__[OFFSET] == eMsCRLFStreamFileReader.CR ||
               __READ_BUFFER__[OFFSET] == eMsCRLFStreamFileReader.LF ) {
                return OFFSET;
            }
        }
        return (-1);
    }

    /**
     * In a\r\r\nb from offset 1, both CRs and the LF are passed and 4 is returned; a\n\nb passes
     * one LF only, so an empty line follows.
     */
    protected int skipLineDelim(int OFFSET) {
        while(true) {
            /* delimiter runs past the end of the buffer */
            if(OFFSET >= __BUFFER_SIZE__) return (-1);
            if(__READ_BUFFER__[OFFSET] == eMsCRLFStreamFileReader.CR) {
                OFFSET++;
            } else {
                break;
            }
        }
        if(__READ_BUFFER__[OFFSET] == eMsCRLFStreamFileReader.LF) {
            OFFSET++;
        }
        return OFFSET;
    }

    /**
     * Finishes a delimiter split across fills: leading CRs of the new buffer are dropped, then one
     * LF, stopping at once if the buffer is empty or ended.
     */
    protected void skipLineFirst() {
        while(true) {
            if(__BUFFER_INDEX__ >= __BUFFER_SIZE__) return;
            if(__READ_BUFFER__[__BUFFER_INDEX__] == eMsCRLFStreamFileReader.CR) {
                __BUFFER_INDEX__++;
            } else {
                break;
            }
        }
        if(__READ_BUFFER__[__BUFFER_INDEX__] == eMsCRLFStreamFileReader.LF) {
            __BUFFER_INDEX__++;
        } else {
            return;
        }
    }

}

/*
 * Reads an input stream line by line through a 1024-byte buffer, and leaves to subclasses how line
 * delimiters are found and skipped. readLineByte gathers bytes up to the next delimiter in a
 * reusable work stream, refilling the buffer as needed, then calls skipLineDelim. When a delimiter
 * run reaches the buffer end, it refills and calls skipLineFirst to drop the rest. Buffer size and
 * index are the state these steps share, and the constructor already performs the first fill.
 */
package pluto.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamFileReader extends InputStream {

    public static final int OTHER_LINE_DELIM_TYPE = 0;
    public static final int CRLF_LINE_DELIM_TYPE = 1;

    /**
     * The read, reset and close overrides go straight to this stream, so bytes already copied into
     * the line buffer are never returned by them.
     */
    protected InputStream STREAM=null;

    protected byte[] __READ_BUFFER__ = new byte[1024];
    /**
     * Byte count from the last fill, or -1 once the stream has ended.
     */
    protected int __BUFFER_SIZE__ = 0;
    protected int __BUFFER_INDEX__ = 0;

    protected boolean __SKIP_REMAIN_FLAG__ = false;
    protected int __SKIP_REMAIN_COUNT__ = 0;

    protected eMsByteArrayOutputStream __INNER_WORK_BYTE_STREAM__ = new eMsByteArrayOutputStream(512);

    public StreamFileReader(final String filename)
    throws IOException {
        this(new File(filename));
    }

    public StreamFileReader(final File filename)
    throws IOException {
        this(new FileInputStream(filename));
    }

    public StreamFileReader(final InputStream stream)
    throws IOException {
        this.STREAM = stream;
        inner_read();
    }

    public void close()
    throws IOException {
        this.STREAM.close();
    }

    public int read()
    throws IOException {
        return this.STREAM.read();
    }

    public int read(byte[] b)
    throws IOException {
        return this.STREAM.read(b);
    }

    public int read(byte[] b, int off, int len)
    throws IOException {
        return this.STREAM.read(b,off,len);
    }

    public void reset()
    throws IOException {
        this.STREAM.reset();
    }

    protected void inner_read() throws IOException {
        // InputStream.read(byte[]) dispatches to the read(byte[],int,int) override, so this fills
        // from the wrapped stream.
        this.__BUFFER_SIZE__ = super.read(__READ_BUFFER__);
        this.__BUFFER_INDEX__ = 0;
    }

    public synchronized boolean ready() throws IOException{
        if(__BUFFER_SIZE__ < 1) {
            // super.available() is InputStream's own, which reports 0, so an empty or ended buffer
            // ends reading here.
            if(super.available() <= 0) return false;
            inner_read();
            if(__BUFFER_SIZE__<1) return false;
        }
        return true;
    }

    public synchronized int readLineByte(eMsByteArray toBuffer) throws IOException {
        __INNER_WORK_BYTE_STREAM__.reset();
        // A previous line can end exactly at the buffer end (ab\r\n in four bytes leaves the index
        // at 4), so refill before checking.
        if(__BUFFER_SIZE__ > 0 && __BUFFER_INDEX__ >= __BUFFER_SIZE__) inner_read();
        if(ready() == false) return (-1);
        while(__BUFFER_SIZE__>=1) {
            int idx = findNextLineDelimIndex(__BUFFER_INDEX__);
            // With no delimiter left, keep the tail and refill; a fill of -1 or 0 ends the loop,
            // and the partial last line is returned.
            if(idx < 0) {
                if(__BUFFER_SIZE__ > __BUFFER_INDEX__)
                    __INNER_WORK_BYTE_STREAM__.write(__READ_BUFFER__, __BUFFER_INDEX__, __BUFFER_SIZE__-__BUFFER_INDEX__);
                inner_read();
                continue;
            }
            __INNER_WORK_BYTE_STREAM__.write( __READ_BUFFER__, __BUFFER_INDEX__, idx - __BUFFER_INDEX__);
            /* LINE DELIM SKIP */
            __BUFFER_INDEX__ = skipLineDelim(idx);
            // The delimiter ran to the buffer end, as with a lone CR as the last byte; its rest is
            // skipped at the start of the next fill.
            if(__BUFFER_INDEX__ < 0 ) {
                inner_read();
                skipLineFirst();
                if(__SKIP_REMAIN_FLAG__) __BUFFER_INDEX__=__SKIP_REMAIN_COUNT__;
            }
            break;
        }
        return __INNER_WORK_BYTE_STREAM__.toByteArray(toBuffer);
    }

    protected abstract void skipLineFirst();

    protected abstract int findNextLineDelimIndex(int OFFSET);

    protected abstract int skipLineDelim(int OFFSET);

}

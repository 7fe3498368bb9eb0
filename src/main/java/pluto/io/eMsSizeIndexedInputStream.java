/*
 * Reads records that each begin with a 4-byte big-endian length followed by that many bytes of
 * text, through a buffer from ByteArrayContainer. next() builds the length from four buffered
 * bytes and hands it to readString(). Each consumed or skipped byte is added to a running file
 * pointer, which getFilePointer() reports.
 */
package pluto.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.ByteArrayContainer;
import pluto.lang.eMsLocale;

public class eMsSizeIndexedInputStream extends FilterInputStream {
    
    private static final Logger log = LoggerFactory.getLogger(eMsSizeIndexedInputStream.class);

    protected byte[] __READ_BUFFER__ = null;
    protected int __BUFFER_SIZE__ = 0;
    protected int __BUFFER_INDEX__ = 0;

    /**
     * Bytes consumed so far; read before next(), it is the offset where that record's length
     * prefix starts.
     */
    protected long __FILE_POINT__ = 0;

    /* INNER RESOURCE */
    protected eMsByteArrayOutputStream __INNER_WORK_BYTE_STREAM__ = null;

    public eMsSizeIndexedInputStream(InputStream in) {
        super(in);
        this.__READ_BUFFER__ = ByteArrayContainer.getInstance();
        this.__FILE_POINT__ = 0;
        this.__INNER_WORK_BYTE_STREAM__ = eMsByteArrayOutputStream.getInstance();
        log.isDebugEnabled();
    }

    public long skip(long n) throws IOException {
        // Skips on the wrapped stream, not in the buffer: bytes already buffered are still read
        // next, and the pointer adds only what was skipped.
        long returnValue = super.skip(n);
        this.__FILE_POINT__ += returnValue;
        return returnValue;
    }

    public long getFilePointer() {
        return this.__FILE_POINT__;
    }

    protected void inner_read() throws IOException {
        this.__BUFFER_SIZE__ = super.read(__READ_BUFFER__);
        this.__BUFFER_INDEX__ = 0;
    }

    protected synchronized boolean ready() throws IOException{
        if(this.__BUFFER_INDEX__ >= this.__BUFFER_SIZE__) {
            if(super.available() <= 0) return false;
            inner_read();
            if(this.__BUFFER_SIZE__<1) return false;
        }
        return true;
    }

    public int read() throws IOException {
        // Throws at end instead of returning -1, and counts the byte in the pointer.
        if(ready() == false) throw new RuntimeException("INVALID FORMAT");
        int returnValue = (__READ_BUFFER__[this.__BUFFER_INDEX__++]&0xff);
        this.__FILE_POINT__++;
        return returnValue;
    }

    public void close() throws IOException  {
        try {
            super.close();
        } finally {
            // The buffers are returned even if closing the wrapped stream fails.
            eMsByteArrayOutputStream.recycleInstance(this.__INNER_WORK_BYTE_STREAM__);
            ByteArrayContainer.recycleInstance(this.__READ_BUFFER__);
        }
    }

    protected synchronized String readString(int size) throws IOException {

        if(ready() == false) {
            throw new RuntimeException("INVALID FORMAT");
        }

        // Unlike the result-set reader, an exact fit (size equal to the bytes left) is taken here
        // without a refill.
        if(size <= (this.__BUFFER_SIZE__-this.__BUFFER_INDEX__)){
            String returnValue = new String(this.__READ_BUFFER__,this.__BUFFER_INDEX__,size,eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
            this.__BUFFER_INDEX__ += size;

            this.__FILE_POINT__ += size;
            return returnValue;
        }

        // With 100 bytes left and size 250: 100 are copied and counted, one fill follows, 150 fit
        // and are copied, the index becomes 150, and the pointer has grown by 250.
        this.__INNER_WORK_BYTE_STREAM__.reset();

        this.__INNER_WORK_BYTE_STREAM__.write( this.__READ_BUFFER__,this.__BUFFER_INDEX__,this.__BUFFER_SIZE__-this.__BUFFER_INDEX__);

        int __REMAIN_SIZE__ = size-(this.__BUFFER_SIZE__-this.__BUFFER_INDEX__);

        this.__FILE_POINT__ += (this.__BUFFER_SIZE__-this.__BUFFER_INDEX__);

        while(true) {
            inner_read();
            // A fill of -1 ends the loop and returns the shorter text gathered so far.
            if(this.__BUFFER_SIZE__>=0) {
                if( __REMAIN_SIZE__>this.__BUFFER_SIZE__) {
                    this.__INNER_WORK_BYTE_STREAM__.write(this.__READ_BUFFER__,0,this.__BUFFER_SIZE__);
                    __REMAIN_SIZE__-=this.__BUFFER_SIZE__;

                    this.__FILE_POINT__ += this.__BUFFER_SIZE__;
                } else {
                    this.__INNER_WORK_BYTE_STREAM__.write(this.__READ_BUFFER__,0,__REMAIN_SIZE__);
                    this.__BUFFER_INDEX__ = __REMAIN_SIZE__;

                    this.__FILE_POINT__ += __REMAIN_SIZE__;

                    __REMAIN_SIZE__ = (-1);
                }
                if(__REMAIN_SIZE__>0) continue;
            }
            break;
        }
        return this.__INNER_WORK_BYTE_STREAM__.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
    }

    public synchronized String next() throws IOException {
        /* NEXT SIZE */
        int readSize = (-1);

		// End of data anywhere in the prefix gives null, though prefix bytes already read stay
		// counted in the pointer.
		if(ready() == false) return null;
        // Bytes 00 00 01 2C give a record size of 300.
        readSize = (__READ_BUFFER__[this.__BUFFER_INDEX__++]&0xff) << 24;

        this.__FILE_POINT__ ++;

		if(ready() == false) return null;
        readSize += (__READ_BUFFER__[this.__BUFFER_INDEX__++]&0xff) << 16;

        this.__FILE_POINT__ ++;

		if(ready() == false) return null;
        readSize += (__READ_BUFFER__[this.__BUFFER_INDEX__++]&0xff) << 8;

        this.__FILE_POINT__ ++;

		if(ready() == false) return null;
        readSize += (__READ_BUFFER__[this.__BUFFER_INDEX__++]&0xff) << 0;

        this.__FILE_POINT__ ++;

        return readString(readSize);
    }

}

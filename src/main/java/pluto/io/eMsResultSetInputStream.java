/*
 * Decodes the marker stream that eMsResultSetOutputStream writes: byte '1' starts a header of
 * column names, '2' a row of values, and '0' the end. next() reads markers with read(), counts and
 * lengths with readNumericType() and text with readString(), all from one buffer whose index each
 * advances in turn. The latest header names are kept and paired in order with each row's values.
 * Buffers obtained from getInstance in the constructor go back through recycleInstance in close().
 */
package pluto.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.ByteArrayContainer;
import pluto.lang.eMsLocale;
import pluto.util.PlutoLinkedList;
import pluto.util.convert.BASE64;

public class eMsResultSetInputStream extends FilterInputStream implements eMsResultSetStream {

    private static final Logger log = LoggerFactory.getLogger(eMsResultSetInputStream.class);
    
    protected byte[] __READ_BUFFER__ = null;
    protected int __BUFFER_SIZE__ = 0;
    protected int __BUFFER_INDEX__ = 0;
    protected eMsByteArrayOutputStream __INNER_WORK_BYTE_STREAM__ = null;

    public eMsResultSetInputStream(InputStream in) {
        super(in);
        this.__READ_BUFFER__ = ByteArrayContainer.getInstance();
        this.__INNER_WORK_BYTE_STREAM__ = eMsByteArrayOutputStream.getInstance();
        log.isDebugEnabled();
    }

    protected void inner_read() throws IOException {
        this.__BUFFER_SIZE__ = super.read(__READ_BUFFER__);
        this.__BUFFER_INDEX__ = 0;
    }

    /**
     * Refills only when the buffer is used up and the wrapped stream's available() is positive, so
     * a stream that reports 0 before its real end reads as exhausted.
     */
    protected synchronized boolean ready() throws IOException{
        if(this.__BUFFER_INDEX__ >= this.__BUFFER_SIZE__) {
            if(super.available() <= 0) return false;
            inner_read();
            if(this.__BUFFER_SIZE__<1) return false;
        }
        return true;
    }

    protected synchronized String readString(int size) throws IOException {

        this.__INNER_WORK_BYTE_STREAM__.reset();
        if(ready() == false) {
            throw new RuntimeException("INVALID FORMAT");
        }

        // The fast path needs strictly more bytes left than size; with exactly 10 left and size
        // 10, all 10 are copied below, a refill is made, 0 bytes are taken from it, and the index
        // ends at 0.
        if( size < (this.__BUFFER_SIZE__-this.__BUFFER_INDEX__)){
            String returnValue = new String(this.__READ_BUFFER__,this.__BUFFER_INDEX__,size,eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
            this.__BUFFER_INDEX__ += size;
            return returnValue;
        }

        this.__INNER_WORK_BYTE_STREAM__.write(
            this.__READ_BUFFER__,this.__BUFFER_INDEX__,
            this.__BUFFER_SIZE__-this.__BUFFER_INDEX__);

        int __REMAIN_SIZE__ = size-(this.__BUFFER_SIZE__-this.__BUFFER_INDEX__);

        // Each fill adds whole buffers until the remainder fits, then takes the remainder and
        // leaves the index just after it; a fill of -1 stops early with the bytes gathered so far.
        while(true) {
            inner_read();
            if(this.__BUFFER_SIZE__>=0) {
                if( __REMAIN_SIZE__>this.__BUFFER_SIZE__) {
                    this.__INNER_WORK_BYTE_STREAM__.write(this.__READ_BUFFER__,0,this.__BUFFER_SIZE__);
                    __REMAIN_SIZE__-=this.__BUFFER_SIZE__;
                } else {
                    this.__INNER_WORK_BYTE_STREAM__.write(this.__READ_BUFFER__,0,__REMAIN_SIZE__);
                    this.__BUFFER_INDEX__ = __REMAIN_SIZE__;
                    __REMAIN_SIZE__ = (-1);
                }
                if(__REMAIN_SIZE__>0) continue;
            }
            break;
        }
        return this.__INNER_WORK_BYTE_STREAM__.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
    }

    /**
     * Scratch arrays reused by every readNumericType call, which the synchronized method keeps
     * from being shared mid-decode.
     */
    protected byte[] DEC_INT_SOURCE = new byte[4];
    protected byte[] DEC_INT_TARGET = new byte[3];

    /**
     * Each of the four bytes is checked separately because any of them may need a new fill; the
     * three decoded bytes join big-endian into 0 to 16777215, so 00 01 2C gives 300.
     */
    protected synchronized int readNumericType() throws IOException {
        int returnValue = (-1);
        if(ready() == false) {
            throw new RuntimeException("INVALID FORMAT");
        }
        this.DEC_INT_SOURCE[0] = this.__READ_BUFFER__[this.__BUFFER_INDEX__++];
        if(ready() == false) {
            throw new RuntimeException("INVALID FORMAT");
        }
        this.DEC_INT_SOURCE[1] = this.__READ_BUFFER__[this.__BUFFER_INDEX__++];
        if(ready() == false) {
            throw new RuntimeException("INVALID FORMAT");
        }
        this.DEC_INT_SOURCE[2] = this.__READ_BUFFER__[this.__BUFFER_INDEX__++];
        if(ready() == false) {
            throw new RuntimeException("INVALID FORMAT");
        }
        this.DEC_INT_SOURCE[3] = this.__READ_BUFFER__[this.__BUFFER_INDEX__++];
        BASE64.decode_sep(this.DEC_INT_SOURCE, this.DEC_INT_TARGET);
        returnValue = (this.DEC_INT_TARGET[0] & 0xff) << 16;
        returnValue += (this.DEC_INT_TARGET[1] & 0xff) << 8;
        returnValue += (this.DEC_INT_TARGET[2] & 0xff) << 0;
        return returnValue;
    }

    public int read() throws IOException {
        if(ready() == false) throw new RuntimeException("INVALID FORMAT");
        // Unlike InputStream.read, this throws at end of data instead of returning -1.
        return (__READ_BUFFER__[this.__BUFFER_INDEX__++]&0xff);
    }

    public void close() throws IOException  {
        try {
            super.close();
        } catch(IOException e) {
            throw e;
        } finally {
            // The buffers go back even when closing the wrapped stream fails.
            eMsByteArrayOutputStream.recycleInstance(this.__INNER_WORK_BYTE_STREAM__);
            ByteArrayContainer.recycleInstance(this.__READ_BUFFER__);
        }
    }

    /**
     * Column names from the last header, in order; a body row must carry exactly this many values.
     */
    protected PlutoLinkedList HEADER_LIST = new PlutoLinkedList();

    public boolean next(Properties prop) throws Exception {
        while(true) {
            int type = read();
            switch(type) {
                case 48: /* END */
                    return false;
                case 49: /* HEADER */
                    // A new header replaces the old names, and the loop goes on to the marker that
                    // follows.
                    HEADER_LIST.clear();
                    int colcount=readNumericType();
                    for(int i=colcount;i>0;i--) {
                        int col_length = readNumericType();
                        String col_value = readString(col_length);
                        HEADER_LIST.addLast(col_value);
                    }
                    continue;
                case 50: /* BODY */
                    colcount=readNumericType();
                    if(colcount!=HEADER_LIST.size())
                        throw new RuntimeException("INVALID COL COUNT HEADER: "+HEADER_LIST.size()+" DATA: "+colcount);
                    Iterator iter=HEADER_LIST.iterator();
                    while(iter.hasNext()){
                        int col_length = readNumericType();
                        String col_value = readString(col_length);
                        // Values are keyed by column name, so a repeated name keeps the later
                        // value, and keys from earlier calls stay in prop unless overwritten.
                        prop.setProperty(iter.next().toString(),col_value);
                    }
                    return true;
                default:
                    throw new RuntimeException("INVALID TYPE:"+type);
            }
        }
    }
    
}

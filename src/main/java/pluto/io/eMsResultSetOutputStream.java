/*
 * Writes database rows in the marker format that eMsResultSetInputStream reads, through a byte
 * buffer from ByteArrayContainer placed in front of the wrapped stream. writeResultSet emits an
 * optional header of column names, then per row one '2' marker, the column count and
 * length-prefixed values. close() appends the end marker '0', flushes and closes, then recycles
 * the buffer.
 */
package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSetMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsResultSet;
import pluto.lang.ByteArrayContainer;
import pluto.lang.eMsLocale;
import pluto.util.convert.BASE64;

public class eMsResultSetOutputStream extends FilterOutputStream implements eMsResultSetStream {

    private static final Logger log = LoggerFactory.getLogger(eMsResultSetOutputStream.class);
    
    protected byte buf[];
    protected int count;

    public eMsResultSetOutputStream(OutputStream o) {
        super(o);
        buf = ByteArrayContainer.getInstance();
    }

    private void flushBuffer() throws IOException {
		if(count > 0) {
            out.write(buf, 0, count);
            count = 0;
        }
    }

    public synchronized void write(int b) throws IOException {
        if(count >= buf.length) flushBuffer();
        buf[count++]=(byte)b;
    }

    public synchronized void write(byte b[], int off, int len) throws IOException {
        // A chunk at least the buffer's size is written directly after flushing what is buffered,
        // so byte order is kept.
        if(len >= buf.length) {
            flushBuffer(); out.write(b, off, len); return;
        }
        if(len > buf.length - count) flushBuffer();
		System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public synchronized void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    /**
     * The end marker goes in before super.close(), whose flush sends it, and the buffer is
     * recycled only after that flush has used it.
     */
    public void close() throws IOException {
        /* END marker */
        write(48);
        super.close();
        /* Close Remove Instance */
        ByteArrayContainer.recycleInstance(buf);
    }

    public synchronized void writeResultSet(eMsResultSet rs,boolean header_print) throws Exception {
        if(header_print) appendHeader(rs);
        // This local count is the column count and shadows the buffer fill field.
        int count=rs.getColumnCount();
        while(rs.next()) {
            /* BODY marker */
            write(50);

            writeNumericType(count);
            for(int i=1;i<=count;i++) {
                byte[] value=rs.getStringAsByteArray(i);
                writeNumericType(value.length);
                write(value);
            }
        }
    }

    protected void appendHeader(eMsResultSet rs)
    throws Exception {
        /* HEADER marker */
        write(49);
        /* HEADER COUNT */
        int count=rs.getColumnCount();
        if(count>32767)
            throw new IllegalArgumentException("TOO MANY COLUMNS:"+String.valueOf(count));
        writeNumericType(count);
        if( log.isDebugEnabled() ) {
        	log.debug("HEADER LENGTH : "+count);
        };

        /* HEADER VALUE */
        String charset = rs.getOUT_CHARSET();
        ResultSetMetaData rsmt= rs.getMetaData();
        for(int i=1;i<=count;i++) {
            byte[] colname =  null;
            // For mysql the column label is sent, so aliases become the reader's keys; names are
            // encoded in the result set's output charset, while the reader decodes with
            // eMsLocale.FILE_SYSTEM_IN_CHAR_SET.
            if(eMsLocale.DB_TYPE.equals("mysql"))
                colname = rsmt.getColumnLabel(i).getBytes(charset);
            else
                colname = rsmt.getColumnName(i).getBytes(charset);
            writeNumericType(colname.length);
            if( log.isDebugEnabled() ) {
            	log.debug("WRITE HEADER LENGTH : "+colname.length);
            };
            write(colname);
        }
    }

    protected byte[] ENC_INT_SOURCE = new byte[3];
    protected byte[] ENC_INT_TARGET = new byte[4];

    /**
     * Keeps the low 24 bits big-endian, so 300 becomes 00 01 2C before BASE64.encode_sep turns the
     * three bytes into four; 16777216 wraps to 0.
     */
    protected void writeNumericType(int val) throws IOException {
        this.ENC_INT_SOURCE[0] = (byte)(val >>> 16);
        this.ENC_INT_SOURCE[1] = (byte)(val >>> 8);
        this.ENC_INT_SOURCE[2] = (byte)(val >>> 0);
        BASE64.encode_sep(this.ENC_INT_SOURCE,3,this.ENC_INT_TARGET);
        write(this.ENC_INT_TARGET[0]);
        write(this.ENC_INT_TARGET[1]);
        write(this.ENC_INT_TARGET[2]);
        write(this.ENC_INT_TARGET[3]);
    }

}

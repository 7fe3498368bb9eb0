/*
 * Wraps a JDBC ResultSet together with its eMsConnection so that rows can be read with string
 * values passed through the connection's decode methods. The constructor captures the metadata
 * once and builds a pipe-joined header of upper-cased column names; the later copy methods reuse
 * the same column order and naming rule. The naming rule takes column labels when the database
 * type is "mysql" and column names otherwise, with the type taken from eMsLocale.DB_TYPE or from
 * an explicit dbType argument. Callers advance with next() and then copy the current row into a
 * Map, a StringBuffer or an eMsFileWriter.
 */
package pluto.db;

import java.io.InputStream;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.io.eMsFileWriter;
import pluto.lang.ByteArrayContainer;
import pluto.lang.CharArrayContainer;
import pluto.lang.eMsLocale;
import pluto.util.convert.DelimConvertor;

public class eMsResultSet
{
  private static final Logger log = LoggerFactory.getLogger(eMsResultSet.class);

  /**
   * Supplies the charsets, the decode methods and the idle-time control used by next().
   */
  private eMsConnection EMS_CONNECTION = null;
  private ResultSet rs   = null;
  private ResultSetMetaData rsmt = null;
  /**
   * Holds -1 only until a constructor stores the metadata column count; every per-column loop runs
   * from 1 to this value.
   */
  private int colcount = -1;
  /**
   * Uses the same order and naming rule as the map keys written by putToMap, so a header line and
   * the data lines up.
   */
  private String HEADER_MAP = null;

  public eMsResultSet( eMsConnection conn, ResultSet result ) throws SQLException
  {
    super();
    this.EMS_CONNECTION = conn;
    this.rs = result;
    this.rsmt = rs.getMetaData();
    this.colcount = rsmt.getColumnCount();
        
    StringBuffer buffer = null;
    try
    {
      buffer = new StringBuffer(256);
      buffer.setLength(0);
      for (int i=1; i<=colcount; i++ )
      {
        // For "mysql" the label is used, so a column aliased with AS appears under its alias;
        // other types use the column name.
        if("mysql".equals(eMsLocale.DB_TYPE))
          buffer.append( rsmt.getColumnLabel(i).toUpperCase() );
        else
          buffer.append( rsmt.getColumnName(i).toUpperCase() );
            
        buffer.append("|");
      }
      // Drops the trailing separator, so columns id and name produce "ID|NAME".
      buffer.setLength(buffer.length() - 1);
      HEADER_MAP = buffer.toString();
    }
    catch (SQLException e)
    {
      throw e;
    }
    finally
    {
      buffer = null;
    }
  }
  
  /**
   * Does the same as the other constructor, but the naming rule comes from the dbType argument
   * instead of the global eMsLocale.DB_TYPE.
   */
  public eMsResultSet( eMsConnection conn, ResultSet result ,String dbType) throws SQLException
  {
    super();
    this.EMS_CONNECTION = conn;
    this.rs = result;
    this.rsmt = rs.getMetaData();
    this.colcount = rsmt.getColumnCount();
        
    StringBuffer buffer = null;
    try
    {
      buffer = new StringBuffer(256);
      buffer.setLength(0);
      for (int i=1; i<=colcount; i++ )
      {
        if("mysql".equals(dbType))
          buffer.append( rsmt.getColumnLabel(i).toUpperCase() );
        else
          buffer.append( rsmt.getColumnName(i).toUpperCase() );
            
        buffer.append("|");
      }
      buffer.setLength(buffer.length() - 1);
      HEADER_MAP = buffer.toString();
    }
    catch (SQLException e)
    {
      throw e;
    }
    finally
    {
      buffer = null;
    }
  }
  
  public ResultSet getResultSet()
  {
    return rs;
  }
  public String getHeaderString()
  {
    return HEADER_MAP;
  }
  
  public ResultSetMetaData getMetaData() throws SQLException
  {
    return this.rsmt;
  }

  public int getColumnCount()
  {
    return this.colcount;
  }

  /* Inner Charset Control */
  public final String getIN_CHARSET()   { return EMS_CONNECTION.getIN_CHARSET(); }
  public final String getOUT_CHARSET()  { return EMS_CONNECTION.getOUT_CHARSET(); }
  public final String getBASE_CHARSET() { return EMS_CONNECTION.getBASE_CHARSET(); }
  
  /* ResultSet Method */
  public boolean next() throws SQLException
  {
    try
    {
      // Sets the connection's idle limit to 600 before the fetch, and the finally block releases
      // it on success and on failure alike, so each call brackets exactly one rs.next().
      EMS_CONNECTION.setIdleLimitTime(600);
      return rs.next();
    }
    catch (SQLException e)
    {
      throw e;
    }
    finally
    {
      EMS_CONNECTION.releaseIdleLimitTime();
    }
  }

  public void close()
  {
    // Closes only the ResultSet and discards any exception; the connection is left open.
    try { rs.close(); } catch (Exception e){}
  }
  
  public String getString(int idx)  throws SQLException
  {
    try
    {
      // Returns the column text after the connection's decode step; the int, timestamp and binary
      // getters below return driver values unchanged.
      return EMS_CONNECTION.decode( rs.getString(idx) );
    }
    catch (SQLException e)
    {
      throw e;
    }
  }
  
  public String getString(String name) throws SQLException
  {
    try
    {
      return EMS_CONNECTION.decode( rs.getString(name) );
    }
    catch (SQLException e)
    {
      // Unlike the index-based getters, the lookup by name logs the SQL error message before
      // rethrowing it.
      log.error(e.getMessage());
      throw e;
    }
  }

  public byte[] getStringAsByteArray(int idx) throws SQLException
  {
    try
    {
      // Returns the decoded column as bytes through the connection rather than as a String.
      return EMS_CONNECTION.decodeByteArray( rs.getString(idx) );
    }
    catch (SQLException e)
    {
      throw e;
    }
  }

  public byte[] getStringAsByteArray(String name) throws SQLException
  {
    try
    {
      return EMS_CONNECTION.decodeByteArray( rs.getString(name) );
    }
    catch (SQLException e)
    {
      throw e;
    }
  }
  
  public int getInt(int idx) throws SQLException
  {
    try
    {
      return rs.getInt(idx);
    }
    catch (SQLException e)
    {
      throw e;
    }
  }
  
  public int getInt(String name) throws SQLException
  {
    try
    {
      return rs.getInt(name);
    }
    catch (SQLException e)
    {
      throw e;
    }
  }

  public Timestamp getTimestamp(int idx) throws SQLException
  {
    try
    {
      return rs.getTimestamp(idx);
    }
    catch (SQLException e)
    {
      throw e;
    }
  }

  public InputStream getBinaryStream(int idx) throws SQLException
  {
    try
    {
      return rs.getBinaryStream(idx);
    }
    catch (SQLException e)
    {
      throw e;
    }
  }

  public InputStream getBinaryStream(String name) throws SQLException
  {
    try
    {
      return rs.getBinaryStream(name);
    }
    catch (SQLException e)
    {
      throw e;
    }
  }

  public String getBinaryStreamAsString(int idx) throws Exception
  {
    // A null charset makes ConvertBinaryStreamToString fall back to the connection's OUT charset.
    return getBinaryStreamAsString(idx, null);
  }
  
  public String getBinaryStreamAsString(int idx, String charset) throws Exception
  {
    try
    {
      return ConvertBinaryStreamToString( rs.getBinaryStream(idx), charset );
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  public String getBinaryStreamAsString(String name) throws Exception
  {
    return getBinaryStreamAsString(name, null);
  }
  
  public String getBinaryStreamAsString(String name, String charset) throws Exception
  {
    try
    {
      return ConvertBinaryStreamToString( rs.getBinaryStream(name), charset );
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Reads the whole stream through a pooled chunk array into a pooled byte stream and decodes the
   * bytes with the given charset, or the OUT charset when none is given. A null stream, as from a
   * NULL column, yields "" and not null.
   */
  protected final String ConvertBinaryStreamToString(InputStream in, String charset) throws Exception
  {
    if(in == null) return "";

    eMsByteArrayOutputStream __BUFFER__ = null;

    byte[] buffer = null;
    try
    {
      __BUFFER__ = eMsByteArrayOutputStream.getInstance();
      // Flushes and resets before writing, so the output holds only this stream's bytes whatever
      // instance getInstance returns.
      __BUFFER__.flush();
      __BUFFER__.reset();
      
      buffer = ByteArrayContainer.getInstance();
      
      int bytes;
      while ( (bytes=in.read(buffer)) >= 0 )
        __BUFFER__.write(buffer, 0, bytes);

      __BUFFER__.flush();

      return __BUFFER__.toString( (charset == null ) ? EMS_CONNECTION.getOUT_CHARSET() : charset );
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      // The stream is closed and both pooled objects are handed back in finally, so they are
      // returned even when reading fails.
      try { in.close(); } catch (Exception e){}
      ByteArrayContainer.recycleInstance(buffer);
      eMsByteArrayOutputStream.recycleInstance(__BUFFER__);
    }
  }

  public String getCharStreamAsString(int idx) throws Exception
  {
    try
    {
      String s = null;

      // Chooses the reader from the declared JDBC type: character streams for CLOB and
      // LONGVARCHAR, a byte stream for BLOB, and decoded getString for everything else.
      switch( rsmt.getColumnType(idx) )
      {
      case 2005:  //Types.CLOB
      case -1:    //Types.LONGVARCHAR
        if(log.isDebugEnabled())
        {
          log.debug("======= "+idx+" ==========");
          log.debug("CLOB");
        }
        s = ConvertCharStreamToString( rs.getCharacterStream(idx) );
        break;
        
      case 2004:  //Types.BLOB
        if(log.isDebugEnabled())
        {
          log.debug("======= "+idx+" ==========");
          log.debug("BLOB");
        }
        // This overload decodes BLOB bytes with the IN charset, whereas getBinaryStreamAsString
        // defaults to the OUT charset.
        s = ConvertBinaryStreamToString( rs.getBinaryStream(idx) );
        break;
        
      default:
        if(log.isDebugEnabled())
        {
          log.debug("======= "+idx+" ==========");
          log.debug("DEFAULT STRING");
        }
        s = EMS_CONNECTION.decode( rs.getString(idx) );
      }
      return s;
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Collects all bytes and decodes them with the connection's IN charset; a null stream gives "".
   */
  protected final String ConvertBinaryStreamToString(InputStream in) throws Exception
  {
    if(in == null) return "";

    eMsByteArrayOutputStream __BUFFER__ = null;
    byte[] buffer = null;
    try
    {
      __BUFFER__ = eMsByteArrayOutputStream.getInstance();
      buffer = ByteArrayContainer.getInstance();
      
      int bytes;
      while ( (bytes=in.read(buffer)) >= 0 )
        __BUFFER__.write(buffer, 0, bytes);

      return __BUFFER__.toString( EMS_CONNECTION.getIN_CHARSET() );
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      try { in.close(); } catch (Exception e){}
      ByteArrayContainer.recycleInstance(buffer);
      eMsByteArrayOutputStream.recycleInstance(__BUFFER__);
    }
  }

  /**
   * Gathers all characters from the Reader and then runs the whole text through the connection's
   * decode once, not chunk by chunk.
   */
  protected final String ConvertCharStreamToString(Reader in) throws Exception
  {
    if(in == null) return "";

    StringBuffer __BUFFER__ = null;
    
    char[] buffer = null;
    try
    {
      __BUFFER__ = new StringBuffer(256);
      __BUFFER__.setLength(0);
      
      buffer = CharArrayContainer.getInstance();
      
      int bytes;
      while ( (bytes=in.read(buffer)) >= 0 )
        __BUFFER__.append(buffer, 0, bytes);

      // The accumulated text is decoded once here, after the whole Reader has been read.
      return EMS_CONNECTION.decode( __BUFFER__.toString() );
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      try { in.close(); } catch (Exception e){}
      CharArrayContainer.recycleInstance( buffer );
      __BUFFER__ = null;
    }
  }
  
  /*
   * 현재 LINE 복사해 온다. 
   */
  public synchronized void putToMap(Map data, boolean attach_full) throws Exception
  {
    StringBuffer buffer = null;
    try
    {
      // The full-line buffer exists only when attach_full is true; every later use is guarded by
      // the same flag.
      if(attach_full)
      {
        buffer = new StringBuffer(1024);
        buffer.setLength(0);
      }
      
      for(int i=1;i<=colcount;i++)
      {
        if(log.isDebugEnabled())
        {
          log.debug("source:"+rs.getString(i));
          log.debug("target:"+EMS_CONNECTION.decode( rs.getString(i) ));
        }
        
        
        
        // Keys follow the header naming rule, so they line up with getHeaderString(); when two
        // columns share an upper-cased name, the later column's value replaces the earlier one in
        // the map.
        if("mysql".equals(eMsLocale.DB_TYPE))
          data.put( rsmt.getColumnLabel(i).toUpperCase(), EMS_CONNECTION.decode( rs.getString(i) ) );
        else
          data.put( rsmt.getColumnName(i).toUpperCase(), EMS_CONNECTION.decode( rs.getString(i) ) );
        
          if(attach_full)
          {
            // Each decoded value is encoded by DelimConvertor before the pipe is appended, so a
            // row (1, "a") gives "1|a" when encoding leaves both values unchanged.
            DelimConvertor.encodeToBuffer( buffer, EMS_CONNECTION.decode( rs.getString(i) ) );
            buffer.append("|");
          }
      }
      
      if(attach_full)
      {
        buffer.setLength(buffer.length() - 1);
        // The joined line is stored under the fixed key TOTAL_SPOOL_LINE alongside the per-column
        // entries, so a column with that upper-cased name would be replaced.
        data.put("TOTAL_SPOOL_LINE", buffer.toString());
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if(attach_full) buffer = null;
    }
  }
  
  /**
   * Same row copy as the previous putToMap, but the label-or-name choice comes from dbType instead
   * of eMsLocale.DB_TYPE.
   */
  public synchronized void putToMap(Map data, boolean attach_full,String dbType) throws Exception
  {
    StringBuffer buffer = null;
    try
    {
      if(attach_full)
      {
        buffer = new StringBuffer(1024);
        buffer.setLength(0);
      }
      
      for(int i=1;i<=colcount;i++)
      {
        if(log.isDebugEnabled())
        {
          log.debug("source:"+rs.getString(i));
          log.debug("target:"+EMS_CONNECTION.decode( rs.getString(i) ));
        }
        
        
        
        if("mysql".equals(dbType))
          data.put( rsmt.getColumnLabel(i).toUpperCase(), EMS_CONNECTION.decode( rs.getString(i) ) );
        else
          data.put( rsmt.getColumnName(i).toUpperCase(), EMS_CONNECTION.decode( rs.getString(i) ) );
        
          if(attach_full)
          {
            DelimConvertor.encodeToBuffer( buffer, EMS_CONNECTION.decode( rs.getString(i) ) );
            buffer.append("|");
          }
      }
      
      if(attach_full)
      {
        buffer.setLength(buffer.length() - 1);
        data.put("TOTAL_SPOOL_LINE", buffer.toString());
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if(attach_full) buffer = null;
    }
  }

  /**
   * Fills the map as putToMap does and also appends the encoded, pipe-joined row to the caller's
   * buffer. The buffer is not cleared first, so the row is added after any existing content, and
   * the final setLength removes only the last pipe of this row.
   */
  public synchronized void putToMapAndStringBuffer(StringBuffer __INNER_STRING_BUFFER__, Map data) throws Exception
  {
    for(int i=1;i<=colcount;i++)
    {
      if("mysql".equals(eMsLocale.DB_TYPE))
        data.put( rsmt.getColumnLabel(i).toUpperCase(), EMS_CONNECTION.decode( rs.getString(i) ) );
      else
        data.put( rsmt.getColumnName(i).toUpperCase(), EMS_CONNECTION.decode( rs.getString(i) ) );

      DelimConvertor.encodeToBuffer( __INNER_STRING_BUFFER__, EMS_CONNECTION.decode( rs.getString(i) ) );
      __INNER_STRING_BUFFER__.append("|");
    }
    __INNER_STRING_BUFFER__.setLength(__INNER_STRING_BUFFER__.length()-1);
  }

  /**
   * Appends one "[NAME|value]" group per column with no separator between groups, for example
   * "[ID|1][NAME|a]".
   */
  public synchronized void putToString(StringBuffer data) throws Exception
  {
    try
    {
      for(int i=1;i<=colcount;i++)
      {
        data.append("[");
        if("mysql".equals(eMsLocale.DB_TYPE))
          data.append( rsmt.getColumnLabel(i).toUpperCase() );
        else
          data.append( rsmt.getColumnName(i).toUpperCase() );
        data.append("|");
        data.append( EMS_CONNECTION.decode( rs.getString(i) ) );
        data.append("]");
      }
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  public synchronized void putToWriter( eMsFileWriter out ) throws Exception
  {
    // Uses a tab as the delimiter and no quoting.
    putToWriter(out,"\t",false);
  }
  
  public synchronized void putToWriter( eMsFileWriter out, String delim ) throws Exception
  {
    putToWriter(out, delim, false);
  }
  
  /**
   * Writes column 1 before the loop so the delimiter appears only between fields, never leading or
   * trailing. With addTT each field is wrapped in double quotes after DelimConvertor encoding, and
   * println ends the line once per row.
   */
  public synchronized void putToWriter( eMsFileWriter out, String delim, boolean addTT ) throws Exception
  {
    if(addTT) out.write("\"");
    out.write( DelimConvertor.encode( getString(1) ) );
    if(addTT) out.write("\"");
    
    for(int i=2;i<=colcount;i++)
    {
      out.write(delim);
      if(addTT) out.write("\"");
      out.write( DelimConvertor.encode( getString(i) ) );
      if(addTT) out.write("\"");
    }
    out.println();
  }
}

/*
 * Wraps a JDBC PreparedStatement built from a query template with named placeholders. The
 * constructor rewrites the template once through convertSql into a "?" query plus an ordered list
 * of parameter names and types. connectTo then prepares that query on an eMsConnection, and it
 * must run before any bind, execute or setFetchSize call. Each execute method binds values from a
 * Map by placeholder name, runs the statement and wraps the work in setIdleLimitTime(600) and
 * releaseIdleLimitTime. String values pass through the connection's encode; numeric values are
 * parsed as int or long depending on the method.
 */
package pluto.db;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.util.PlutoLinkedList;

public class eMsPreparedStatement implements  eMsStatementInterface {

	private static final Logger log = LoggerFactory.getLogger(eMsPreparedStatement.class);

	/**
	 * A placeholder enclosed in this quote character on both sides is bound as a string; a bare
	 * placeholder is numeric.
	 */
	public static final char STRING_PARAM_INDEX = '\'';
	public static final short STRING_TYPE_PARAMETER = 1;
	public static final short NUMERIC_TYPE_PARAMETER = 2; 

	private PreparedStatement ps = null;
	private String ORIGINAL_QUERY = null;
	private String CONVERT_QUERY  = null;

	/**
	 * Parameter i in this list (from 0) is bound to JDBC index i+1.
	 */
	private PlutoLinkedList PARAMETER_INFOS = null; 
	private eMsConnection EMS_CONNECTION = null;

	/**
	 * START_INDEX and END_INDEX are the placeholder's opening and closing markers; a parse error
	 * from convertSql is thrown from the constructor.
	 */
	public eMsPreparedStatement ( String src , String START_INDEX , String END_INDEX ) throws Exception {

		ORIGINAL_QUERY = src;
		StringBuffer buffer = null;
		try{
			buffer = new StringBuffer(1024);
			// convert sql string and connection is null so do not connect now
			buffer.setLength(0);
			// Only text conversion happens here; no statement exists until connectTo.
			convertSql(buffer,ORIGINAL_QUERY , START_INDEX , END_INDEX );
			CONVERT_QUERY = buffer.toString();
		}catch ( Exception e ){
			throw e;
		}
		finally{
			buffer = null;
		}
	}

	/**
	 * Any earlier statement is closed first, so reconnecting does not leave one open. The query is
	 * encoded for this connection before it is prepared.
	 */
	public void connectTo ( eMsConnection conn ) throws SQLException {
		if ( ps != null ){
			try{ ps.close(); }catch( Exception ignore ){}
		}
		EMS_CONNECTION = conn;
		ps = EMS_CONNECTION.prepareStatement( conn.encode(CONVERT_QUERY));
	}

	public void close (){
		if ( ps != null ){
			try{ ps.close(); }catch( Exception ignore ){}
		}		
	}

	/**
	 * With markers "#{" and "}", "A='#{n}' AND B=#{id}" becomes "A=? AND B=?". n is recorded as a
	 * string parameter and id as numeric. The recorded name starts right after the start marker.
	 * Each call replaces PARAMETER_INFOS.
	 */
	protected void convertSql( StringBuffer myBuffer , String source , String START_INDEX , String END_INDEX ) throws Exception {

		// Worked trace with markers "#{" and "}" on "A='#{n}' AND B=#{id}": idx1=3, idx2=6, chars
		// 2 and 7 are quotes, so "A=" then "?" is appended and idx3=8; next idx1=15, idx2=19, char
		// 14 is "=", so " AND B=" then "?" is appended and idx3=20.
		if ( source == null ) throw new RuntimeException ( "TARGET QUERY IS NULL" );

		this.PARAMETER_INFOS = new PlutoLinkedList();		
		// The trailing spaces keep charAt just past the end marker in range when a placeholder
		// closes the source; they are copied into the converted query.
		source = source.concat("             ");
		int idx1 = 0 , idx2 = 0 , idx3 = 0 ;

		while ( true ) {
			// Searching from idx3 resumes after the last consumed placeholder, including its
			// closing quote.
			idx1 = source.indexOf( START_INDEX , idx3 );
			if ( idx1 < 0 ) {
				//LAST PART
				myBuffer.append(source.substring(idx3));
				break;
			}else{
				idx2 = source.indexOf( END_INDEX , idx1 );
				if ( idx2 < 0 ){
					throw new RuntimeException ( "PARSE ERROR NEAR=>"+source.substring(idx1-3) );
				}

				// CHECK IS STRING TYPE PARAMETER OR NUMERIC TYPE
				if ( source.charAt(idx1-1) == STRING_PARAM_INDEX && source.charAt(idx2+END_INDEX.length())==STRING_PARAM_INDEX ) {

					//STRING TYPE PARAMETER ADD
					this.PARAMETER_INFOS.addLast( new PreparedParameter( STRING_TYPE_PARAMETER ,source.substring( idx1+START_INDEX.length() , idx2 )) );
					if ( log.isDebugEnabled() ) log.debug("STRING_TYPE_PARAMETER:"+source.substring( idx1+START_INDEX.length() , idx2 )+" ADDED");
					// idx1-1 drops the opening quote, and the +1 below skips the closing quote, so
					// the quotes do not survive around "?".
					myBuffer.append(source.substring( idx3 , idx1-1 ));
					myBuffer.append("?");
					idx3 = idx2 + END_INDEX.length() + 1 ;
				}else if ( source.charAt(idx1-1) == STRING_PARAM_INDEX || source.charAt(idx2+END_INDEX.length())==STRING_PARAM_INDEX ){
					throw new RuntimeException ( "PARSE ERROR NEAR=>"+source.substring(idx1-3) );
				}else {

					//NUMERIC PARAMETER ADD
					this.PARAMETER_INFOS.addLast( new PreparedParameter( NUMERIC_TYPE_PARAMETER ,source.substring( idx1+START_INDEX.length() , idx2)) );
					if ( log.isDebugEnabled() ) log.debug("NUMERIC_TYPE_PARAMETER:"+source.substring( idx1+START_INDEX.length() , idx2 )+" ADDED");
					myBuffer.append(source.substring( idx3 , idx1 ));
					myBuffer.append("?");
					idx3 = idx2 + END_INDEX.length();
				}
			}
		}
	}

	/**
	 * Values are looked up by placeholder name. A missing string becomes "" rather than SQL NULL,
	 * and a missing numeric value throws.
	 */
	protected synchronized void setParameter ( Map hash ) throws SQLException {

		if ( log.isDebugEnabled() ) log.debug("INSERT PARAMETER:{}",hash);
		int idx = 1 ;

		Iterator iter = this.PARAMETER_INFOS.iterator();
		while ( iter.hasNext() ) {
			PreparedParameter param = (PreparedParameter)iter.next();
			Object value = hash.get(param.getIndex());

			switch ( param.getType() ) {
				case STRING_TYPE_PARAMETER :
					if ( log.isDebugEnabled() ) log.debug("STRING_TYPE_PARAMETER set:"+param.getIndex() + " => [" + value + "]");
					ps.setString( idx , value == null ? "" : EMS_CONNECTION.encode(value.toString()));
					break;
				case NUMERIC_TYPE_PARAMETER :
					if ( value == null ) throw new RuntimeException("CAN'T SET NUMERIC TO NULL:"+param.getIndex());
					if ( log.isDebugEnabled() ) log.debug("NUMERIC_TYPE_PARAMETER set:"+param.getIndex() + " => [" + value.toString() + "]");
					// Integer.parseInt throws NumberFormatException for non-integer text or values
					// outside int range such as "3000000000"; the Long variants accept those.
					ps.setInt( idx , Integer.parseInt(value.toString()));
					break;
				default:
					throw new RuntimeException("UNKNOWN TYPE:"+String.valueOf(param.getType()));		
			}
			++idx;
		}
	}

	/**
	 * Same binding as setParameter except that numeric values are bound as long.
	 */
	protected synchronized void setParameterLong ( Map hash ) throws SQLException {

		if ( log.isDebugEnabled() ) log.debug("INSERT PARAMETER:"+hash.toString());
		int idx = 1 ;

		Iterator iter = this.PARAMETER_INFOS.iterator();
		while ( iter.hasNext() ) {
			PreparedParameter param = (PreparedParameter)iter.next();
			Object value = hash.get(param.getIndex());

			switch ( param.getType() ) {
				case STRING_TYPE_PARAMETER :
					if ( log.isDebugEnabled() ) log.debug("STRING_TYPE_PARAMETER set:"+param.getIndex() + " => [" + value + "]");
					ps.setString( idx , value == null ? "" : EMS_CONNECTION.encode(value.toString()));
					break;
				case NUMERIC_TYPE_PARAMETER :
					if ( value == null ) throw new RuntimeException("CAN'T SET NUMERIC TO NULL:"+param.getIndex());
					if ( log.isDebugEnabled() ) log.debug("NUMERIC_TYPE_PARAMETER set:"+param.getIndex() + " => [" + value.toString() + "]");
					ps.setLong( idx , Long.parseLong(value.toString()));
					break;
				default:
					throw new RuntimeException("UNKNOWN TYPE:"+String.valueOf(param.getType()));		
			}
			++idx;
		}
	}

	/**
	 * Same as setParameter except that long string values are bound as a character stream.
	 */
	protected synchronized void setParameterMMS ( Map hash ) throws SQLException {

		if ( log.isDebugEnabled() ) log.debug("INSERT  MMS PARAMETER:"+hash.toString());
		int idx = 1 ;

		Iterator iter = this.PARAMETER_INFOS.iterator();
		while ( iter.hasNext() ) {
			PreparedParameter param = (PreparedParameter)iter.next();
			Object value = hash.get(param.getIndex());

			switch ( param.getType() ) {
				case STRING_TYPE_PARAMETER :
					if ( log.isDebugEnabled() ) log.debug("STRING_TYPE_PARAMETER set:"+param.getIndex() + " => [" + value + "]");
					// values over 1024 bytes are bound as a character stream
					if ( value != null && value.toString().getBytes().length > 1024 ){
						// The 1024 limit counts bytes in the platform default charset, so 400
						// three-byte characters (1200 bytes) take this branch.
						ps.setCharacterStream( idx ,  
								value == null ? new StringReader("") : new StringReader(EMS_CONNECTION.encode(value.toString())) , value.toString().length() );
					}else{
						ps.setString( idx , value == null ? "" : EMS_CONNECTION.encode(value.toString()));
					}	
					break;
				case NUMERIC_TYPE_PARAMETER :
					if ( value == null ) throw new RuntimeException("CAN'T SET NUMERIC TO NULL:"+param.getIndex());
					if ( log.isDebugEnabled() ) log.debug("NUMERIC_TYPE_PARAMETER set:"+param.getIndex() + " => [" + value.toString() + "]");
					ps.setInt( idx , Integer.parseInt(value.toString()));
					break;
				default:
					throw new RuntimeException("UNKNOWN TYPE:"+String.valueOf(param.getType()));		
			}
			++idx;
		}
	}

	/**
	 * The finally releases the idle limit whether binding or execution fails or succeeds.
	 */
	public int executeUpdate(Map hash) throws SQLException {
		try{
			EMS_CONNECTION.setIdleLimitTime(600);
			setParameter(hash);
			return ps.executeUpdate();
		}catch( SQLException e ){
			throw e;
		}finally{
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	public int executeUpdateLong(Map hash) throws SQLException {
		try{
			EMS_CONNECTION.setIdleLimitTime(600);
			setParameterLong(hash);
			return ps.executeUpdate();
		}catch( SQLException e ){
			throw e;
		}finally{
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}
	/**
	 * Binds and queues one row; the idle limit is released after each row, and executeBatch then
	 * runs the queue.
	 */
	public void addBatch(Map hash) throws SQLException {

		try{
			EMS_CONNECTION.setIdleLimitTime(600);
			setParameter(hash);
			ps.addBatch();
		}catch( SQLException e ){
			throw e;
		}finally{
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	public void addBatchLong(Map hash) throws SQLException {

		try{
			EMS_CONNECTION.setIdleLimitTime(600);
			setParameterLong(hash);
			ps.addBatch();
		}catch( SQLException e ){
			throw e;
		}finally{
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}
	/**
	 * Releases the idle limit without first setting it.
	 */
	public int[] executeBatch() throws SQLException {

		try{
			return ps.executeBatch();
		}catch( SQLException e ){
			throw e;
		}finally{
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	public int executeUpdateMMS(Map hash) throws SQLException {

		try{
			EMS_CONNECTION.setIdleLimitTime(600);
			setParameterMMS(hash);
			return ps.executeUpdate();
		}catch( SQLException e ){
			throw e;
		}finally{
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	/**
	 * The returned eMsResultSet is still open after the idle limit is released; the caller closes
	 * it.
	 */
	public eMsResultSet executeQuery( Map hash ) throws SQLException {

		try{
			EMS_CONNECTION.setIdleLimitTime(600);
			setParameter(hash);
			return new eMsResultSet ( EMS_CONNECTION , ps.executeQuery());
		}catch( SQLException e ){
			throw e;
		}finally{
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}
	
	/**
	 * dbType is only forwarded to the eMsResultSet constructor.
	 */
	public eMsResultSet executeQuery( Map hash , String dbType ) throws SQLException {

		try{
			EMS_CONNECTION.setIdleLimitTime(600);
			setParameter(hash);
			return new eMsResultSet ( EMS_CONNECTION , ps.executeQuery() ,dbType );
		}catch( SQLException e ){
			throw e;
		}finally{
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	public String toString(){
		return "ORIGINAL=>"+this.ORIGINAL_QUERY+"\r\nCONVERT_QUERY=>"+this.CONVERT_QUERY+"\r\n"+PARAMETER_INFOS.toString();
	}

	/**
	 * Returns true whatever the query.
	 */
	public boolean check ( String query ){
		return true;
	}

	/**
	 * Reports whether at least one row matches, and closes the result set before returning.
	 */
	public boolean checkResultSet( Map map ) throws SQLException {

		ResultSet rs = null;
		try{
			EMS_CONNECTION.setIdleLimitTime(600);
			setParameter(map);
			rs = ps.executeQuery();
			if ( rs.next() ) return true;
			return false;
		}catch( SQLException e ){
			throw e;
		}finally{
			if ( rs != null ){ try{ rs.close(); }catch( Exception e ){} };
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	/**
	 * Pairs a binding type with a placeholder name; index holds the name, not a position.
	 */
	static class PreparedParameter {

		short type;
		String index;

		PreparedParameter ( short type , String index ) {
			this.type = type;
			this.index = index;
		}
		public short getType() { return type; }
		public String getIndex() { return index; }

		public String toString() {

			switch ( type ) {
				case STRING_TYPE_PARAMETER : 
					return "STRING_TYPE_PARAMETER:"+index;
				case NUMERIC_TYPE_PARAMETER : 
					return "NUMERIC_TYPE_PARAMETER:"+index;
				default:
					return "UNKNOWN TYPE";
			}
		}
	}
	/**
	 * Forwards the fetch size to the prepared statement.
	 */
	public void setFetchSize( int bulkSize  ) throws SQLException {
		ps.setFetchSize(bulkSize);
	}
}

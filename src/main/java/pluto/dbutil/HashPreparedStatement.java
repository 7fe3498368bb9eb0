package pluto.dbutil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.util.PlutoLinkedList;
import pluto.util.StringConvertUtil;

/**
 * PreparedStatement 주석에 이름을 기입하여 그 이름의 순서대로 PreparedStatement 파라메터를
 * Casting 하는 클래스
 */
public class HashPreparedStatement {
    private static final Logger log = LoggerFactory.getLogger(HashPreparedStatement.class);
    
	/**
	 * 스트링 파라미터 접두사
	 */
	public static final char STRING_PARAM_INDEX = '\'';

	/**
	 * 문자형 파라메터
	 */
	public static final short STRING_TYPE_PARAMETER = 1;
	
	/**
	 * 숫자형 파라메터
	 */
	public static final short NUMERIC_TYPE_PARAMETER = 2;
	
	/**
	 * 컨넥팅 대상 PreparedStatement 
	 */
	private PreparedStatement ps = null;

	/**
	 * 쿼리 원문
	 */
	private String ORIGINAL_QUERY = null;

	/**
	 * 캐스팅된 쿼리
	 */
	private String CONVERT_QUERY = null;

	/**
	 * 파라메터 정보
	 */
	private PlutoLinkedList PARAMETER_INFOS = null;
	
	/**
	 * 컨버터
	 */
	private CharConvertor convertor = null;
	
	/**
	 * 생성자
	 * 
	 * @param src : 원문
	 * @param START_INDEX : 파라메터 첫글자
	 * @param END_INDEX : 파라메터 마지막  글자
	 * @throws Exception : 에러
	 */
	public HashPreparedStatement(String src, String START_INDEX
			, String END_INDEX) throws Exception {
		// The query is parsed once here, so every later connectTo prepares the same converted
		// text.
		ORIGINAL_QUERY = src;
		StringBuffer buffer = null;
		try{
			buffer = new StringBuffer(512);
			buffer.setLength(0);
				
			convertSql(buffer, START_INDEX, END_INDEX);
			
			CONVERT_QUERY = buffer.toString();
		}catch(Exception e) {
			throw e;
		}finally {
			buffer = null;
		}
	}
	
	/**
	 * PreparedStatement와 연결
	 * @param conn : 연결할 커넥션
	 * @param tcon : 컨버터
	 * @throws SQLException : 에러
	 */
	public void connectTo(Connection conn
			, CharConvertor tcon) throws SQLException {		
		// Closing first lets connectTo be called again without leaving the previous statement
		// open. The execute methods need this to have run once, because ps and convertor are set
		// only here.
		close();
		this.convertor = tcon;
		ps = conn.prepareStatement(CONVERT_QUERY);
	}
	
	/**
	 * PreparedStatement와 분리
	 */
	public void close() {
		// ps is reset to null so close can run any number of times, from connectTo, from callers
		// and from finalize.
		if(ps != null ){
			try{
				ps.close();
			}catch(Exception e){}
			ps = null;
		}
	}
	
	/**
	 * 업데이트 실행
	 * 
	 * @param map : 인풋 파라메터
	 * @return : 리턴값
	 * @throws SQLException : 시스템 에러
	 */
	public int executeUpdate(Map map) throws SQLException {
		try{
			setParameter(map); 
			return ps.executeUpdate();
		}catch(SQLException e) {
			throw e;
		}
	}
	
	/**
	 * 쿼리 실행
	 * 
	 * @param map : 인풋 파라메터
	 * @return : 결과셋
	 * @throws SQLException : 시스템 에러
	 */
	public ResultSet executeQuery(Map map) throws SQLException {
		try{
			setParameter(map);
			// The returned ResultSet belongs to ps and is closed when ps is closed or executed
			// again.
			return ps.executeQuery();
		}catch(SQLException e) {
			throw e;
		}
	}
	
	/**
	 * 인입된 파라메터 셋팅
	 * 
	 * @param map : 인풋 파라메터
	 * @throws SQLException : 시스템 에러
	 */
	private synchronized void setParameter(Map map) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("INSERT PARAMETER {}", map.toString());
		}
		//key 셋팅
		int idx = 1;
		
		// Parameters are bound in the order they appeared in the query, starting at 1. A name used
		// twice is bound twice from the same map key.
		Iterator iter = PARAMETER_INFOS.iterator();
		while(iter.hasNext() ) {
			PreparedParameter param = (PreparedParameter)iter.next();
			
			Object value = map.get(param.getIndex() );
					
			switch(param.getType() ) {
				case STRING_TYPE_PARAMETER :
					if (log.isDebugEnabled()) {
						log.debug("STRING_TYPE_PARAMETER set:" + param.getIndex() + " {}"
								, "[" + String.valueOf(value) + "]");
					}
					// A missing or null value is bound as a single space, not as SQL NULL.
					if(value == null ){
						ps.setString(idx, " ");
					
					}else if(value instanceof  Throwable ) {  
						ps.setString(idx, convertor.encode(
								StringConvertUtil.exToString((Throwable) value
										)));
					}else {
						ps.setString(idx, convertor.encode(value.toString() ) );
					}
					
					break;
				case NUMERIC_TYPE_PARAMETER :
					// Numeric markers have no null form. A missing key stops the bind with an
					// exception, and the parameters before it stay set.
					if(value == null ) {
						throw new RuntimeException("CAN'T SET NUMERIC TO NULL:"
									+ param.getIndex() );
					}
					
					if (log.isDebugEnabled()) {
						log.debug("NUMERIC_TYPE_PARAMETER set:" + param.getIndex() + " {}"
								, "[" + value.toString() + "]");
					}
					
					// The value's text must parse as an int, so "12.5" or a value beyond the int
					// range throws NumberFormatException.
					ps.setInt(idx, Integer.parseInt(value.toString()) );
					
					break;
				default:
					throw new RuntimeException("UNKNOWN TYPE:"
							+ String.valueOf(param.getType() ) );
			}
			idx++;
		}
	}

	/**
	 * 쿼리 컨버팅
	 * 
	 * @param myBuffer : 컨버팅 버퍼
	 * @param START_INDEX : 시작 구역
	 * @param END_INDEX : 끝 구역
	 * @throws Exception : 에러
	 */
	protected void convertSql(StringBuffer myBuffer
								, String START_INDEX
								, String END_INDEX) throws Exception {
		if (ORIGINAL_QUERY == null ) {
			throw new RuntimeException("TARGET QUERY IS NULL" );
		}
		PARAMETER_INFOS = new PlutoLinkedList();
		// The padding keeps the charAt after the end marker in range when a marker closes the
		// query. The spaces stay in the converted text.
		String source = ORIGINAL_QUERY .concat("             ");
		int idx1 = 0, idx2 = 0, idx3 = 0;
		while(true) {
			// idx1 is the start marker, idx2 the end marker, and idx3 the first character not yet
			// copied.
			idx1 = source.indexOf(START_INDEX, idx3);
			if(idx1 < 0 ) {
				myBuffer.append(source.substring(idx3) );
				break;
			}else {
				idx2 = source.indexOf(END_INDEX, idx1);
				if(idx2 < 0 ) {
					throw new RuntimeException("PARSE ERROR NEAR=>"
							+ source.substring(idx1 - 3) );
				}
			}
			
			// A marker with a quote on both sides is a string parameter, one with neither is
			// numeric, and one with a quote on only one side is rejected. With a two-character
			// start marker such as "#{" and the end "}", "a='#{X}' and b=#{Y}" becomes "a=? and
			// b=?", with X as a string and Y as numeric.
			if((source.charAt(idx1 -1) == STRING_PARAM_INDEX) 
				&& (source.charAt(idx2 + END_INDEX.length()) 
						== STRING_PARAM_INDEX ) ) {
				//스트링 타입 (따옴표로 감싼 파라메터)
				PARAMETER_INFOS.addLast(new PreparedParameter(STRING_TYPE_PARAMETER
						, source.substring(idx1 + START_INDEX.length() 
								,idx2 ) ) 
						);
				if (log.isDebugEnabled()) {
					log.debug("STRING_TYPE_PARAMETER {}"
							, source.substring(idx1 + START_INDEX.length(), idx2)
							+ " ADDED"	);
				}
				
				// The opening quote is dropped here and the closing one is skipped by the +1
				// below, so the placeholder does not end up inside a literal.
				myBuffer.append( source.substring(idx3 ,idx1 - 1 ) );
				myBuffer.append("?");
				idx3 = idx2 + END_INDEX.length() + 1;
				
			}else if((source.charAt(idx1 -1) != STRING_PARAM_INDEX) 
					&& (source.charAt(idx2 + END_INDEX.length()) 
							!= STRING_PARAM_INDEX ) ) {
				//숫자 타입 (따옴표 없는 파라메터)
				PARAMETER_INFOS.addLast(new PreparedParameter(NUMERIC_TYPE_PARAMETER
						, source.substring(idx1 + START_INDEX.length() 
								,idx2 ) ) 
						);
				if (log.isDebugEnabled()) {
					log.debug("NUMERIC_TYPE_PARAMETER {}"
						, source.substring(idx1 + START_INDEX.length(), idx2)
							+ " ADDED"	);
				}
				// Unquoted markers keep everything up to the marker, and copying resumes right
				// after the end marker.
				myBuffer.append( source.substring(idx3 ,idx1 ) );
				myBuffer.append("?");
				idx3 = idx2 + END_INDEX.length();
				
			}else {
				//한쪽에만 따옴표가 있는 경우 에러 처리
				throw new RuntimeException("PARSE ERROR NEAR=>"
							+ source.substring(idx1 - 3) );
			} 
		}
	}
	
	/**
	 * 마지막으로 불리는 메소드
	 */
	@Override
	protected void finalize() throws Throwable {
		// Releases the statement if its owner never called close.
		close();
	} 
	
	/**
	 * 이름 인덱스별로 타입을 설정해 주는 클래스
	 */
	static class PreparedParameter {
		/**
		 * index holds the parameter name used as a map key, not a bind position.
		 */
		short type;
		String index;
		
		PreparedParameter(short t, String i) {
			this.type = t;
			this.index = i;
		}
		
		public short getType() { 
			return this.type;
		}
		
		public String getIndex() {
			return this.index;
		}
		
		@Override
		public String toString() {
			switch(type) {
				case STRING_TYPE_PARAMETER : 
					return "STRING_TYPE_PARAMETER:".concat(index);
				case NUMERIC_TYPE_PARAMETER :
					return "NUMERIC_TYPE_PARAMETER:".concat(index);
				default :
					return "UNKNOWN TYPE";
			}
		}
	}
}

package pluto.dbutil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.convert.BASE64;

/**
 * 데이터 파일 저장
 */
public class ResultSetFileStore {
    private static final Logger log = LoggerFactory.getLogger(ResultSetFileStore.class);
    
    /**
	 * 기본 설정 기록 제한 크기
	 */
	public static final long DEFAULT_LIMIT_SIZE
							= 1073741824;

	/**
	 * 파일 베이스명
	 */
	String sBaseFileName = null;
	
	/**
	 * 현재 시퀀스
	 */
	int iMakeSeq = 0;
	
	/**
	 * 파일 캐릭터 셋
	 */
	protected String WRITE_CHARSET = null;
	
	/**
	 * 정수형 변환 변수
	 */
	protected byte[] ENC_INT_SOURCE = new byte[3];

	/**
	 * 정수형 변환 변수
	 */
	protected byte[] ENC_INT_TARGET = new byte[4];
	
	/**
	 * 출력 스트림
	 */
	protected BufferedOutputStream stream = null;
	
	/**
	 * 총 기록 바이트수
	 */
	protected long lTotalWriteCount = 0;
	
	/**
	 * 생성자
	 * 
	 * @param base_name : 베이스명
	 * @param charset : 문자셋
	 * @throws Exception : 에러
	 */
	public ResultSetFileStore(String base_name
							,String charset) throws Exception {
		this.sBaseFileName = base_name;
		this.iMakeSeq = 0;
		this.WRITE_CHARSET = charset;
		
		//문자셋 유효성 확인
		"test".getBytes(WRITE_CHARSET);
		
		this.makeNextFile();
	}
	
	/**
	 * 파일 자동 생성
	 * 
	 * @throws Exception : 에러
	 */
	private final void makeNextFile() throws Exception {
		//기존 파일 클로즈
		close();
		// Each part is its own gzip file named base.N. The counter restarts so the limit applies
		// to each file separately.
		FileOutputStream fos = new FileOutputStream(
				sBaseFileName + "." + String.valueOf(iMakeSeq) );
		GZIPOutputStream gos = new GZIPOutputStream(fos);
		this.stream = new BufferedOutputStream(gos);
		this.iMakeSeq ++;
		this.lTotalWriteCount = 0;
	}
	
	/**
	 * 종료
	 */
	public void close() {
		// Closing the gzip stream writes its trailer, and a file not closed this way cannot be
		// read to its end.
		if(stream != null) {
			try{ stream.close(); }catch(Exception e) {}
		}
	}
	
	/**
	 * 결과셋 기록
	 * 
	 * @param rs : 결과셋
	 * @param convertor : 컨버팅 클래스
	 * @throws Exception
	 */
	public synchronized void writeResultSet(ResultSet rs
					, CharConvertor convertor) throws Exception {
		byte[] byteArrayLineDelim = ResultSetControlConstant.LINE_DELIM;
		int byteArrayLineDelimSize = ResultSetControlConstant.LINE_DELIM_LENGTH;
		
		ResultSetMetaData rsmt = rs.getMetaData();
		
		appendHeader(rsmt);
		
		int count = rsmt.getColumnCount();
		
		byte[] value;
		String sValue;
		while(rs.next() ) {
			//새로 만들어야 하는 경우 처리
			if(this.lTotalWriteCount > ResultSetFileStore.DEFAULT_LIMIT_SIZE ) {
				makeNextFile();
			}
			//지시선
			stream.write(ResultSetControlConstant.TYPE_BODY);
			this.lTotalWriteCount += 1L;
			
			//컬럼수 기록
			writeNumericType(count);
			//for loop 컬럼수만큼
			for(int i = 1; i <= count; i++ ) {
				// The convertor's output is encoded with WRITE_CHARSET, and the length written is
				// a byte count, not a character count.
				sValue = convertor.decode(rs.getString(i) );
				value = sValue.getBytes(this.WRITE_CHARSET);
				
				//컬럼길이 기록
				writeNumericType(value.length);
				
				//데이터 기록
				stream.write(value);
				lTotalWriteCount += (long)value.length;
			}
			stream.write(byteArrayLineDelim);
			this.lTotalWriteCount += (long)byteArrayLineDelimSize;
		}
		// The end marker goes only into the last file, and ResultSetFileReader.next returns false
		// when it reads it.
		stream.write(ResultSetControlConstant.TYPE_END);
	}
	
	/**
	 * 헤더 기록
	 * 
	 * @param rsmt : result set meta data
	 */
	protected void appendHeader(ResultSetMetaData rsmt) throws Exception {
		byte[] byteArrayLineDelim = ResultSetControlConstant.LINE_DELIM;
		int byteArrayLineDelimSize = ResultSetControlConstant.LINE_DELIM_LENGTH;
		
		//지시선
		stream.write(ResultSetControlConstant.TYPE_HEADER);
		this.lTotalWriteCount += 1L;
		
		//컬럼의 개수가 32767개가 넘으면 에러
		int count = rsmt.getColumnCount();
		if(count > 32767) {
			throw new IllegalArgumentException("TOO MANY COLUMNS:"
					+ String.valueOf(count) );
		}
		
		//컬럼수 기록
		writeNumericType(count);
		if (log.isDebugEnabled()) {
			log.debug("HEADER LENGTH : "
				+ count);
		}
		byte[] colname = null;
		//for loop 컬럼수만큼
		for(int i = 1; i <= count; i++ ) {
			// Names are encoded with WRITE_CHARSET, the same charset used for the values.
			if(eMsLocale.DB_TYPE.equals("mysql")) {
				//mysql은 컬럼 라벨을 사용
				colname = rsmt.getColumnLabel(i).getBytes(
						this.WRITE_CHARSET);
			}else {
				colname = rsmt.getColumnName(i).getBytes(this.WRITE_CHARSET);	
			}
			
			//컬럼길이 기록
			writeNumericType(colname.length);
			if (log.isDebugEnabled()) {
				log.debug("WRITE HEADER LENGTH : "
						+ colname.length);
			}
			
			//데이터 기록
			stream.write(colname);
			lTotalWriteCount += (long)colname.length;
		}
		stream.write(byteArrayLineDelim);
		this.lTotalWriteCount += (long)byteArrayLineDelimSize;
	}
	
	/**
	 * 숫자형식 파일에 기록
	 * 
	 * @param val : 값
	 */
	protected void writeNumericType(int val) throws IOException {
		/**
		 *	하위 3바이트를 SEP 방식의 BASE64로 변환한다  
		 */
		ENC_INT_SOURCE[0] = (byte)(val >>> 16);
		ENC_INT_SOURCE[1] = (byte)(val >>> 8);
		ENC_INT_SOURCE[2] = (byte)(val >>> 0);
		// Only the low 24 bits are kept. For example, 258 becomes 0x00 0x01 0x02 and then 4
		// encoded bytes, while 16,777,216 is stored as 0.
		BASE64.encode_sep(ENC_INT_SOURCE, 3, ENC_INT_TARGET);
		stream.write(this.ENC_INT_TARGET[0]);
		stream.write(this.ENC_INT_TARGET[1]);
		stream.write(this.ENC_INT_TARGET[2]);
		stream.write(this.ENC_INT_TARGET[3]);
		
		lTotalWriteCount += 4L;
	}
}

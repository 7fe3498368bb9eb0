/*
 * Reads back the gzip-compressed record files written by ResultSetFileStore, one record per call
 * to next, filling a Properties object with column values keyed by the latest header's column
 * names. Files are named base name plus "." plus a sequence number starting at 0, and hitting the
 * end of one file makes next open the following one. Each record begins with a type byte: a header
 * lists column names, a body lists values, and an end byte closes the set. Counts and lengths are
 * 4-byte fields decoded by readNumericType, and strings go through the shared readByteArray cache.
 */
package pluto.dbutil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.util.PlutoLinkedList;
import pluto.util.convert.BASE64;

/**
 * 데이터 파일 리더
 */
public class ResultSetFileReader {
    private static final Logger log = LoggerFactory.getLogger(ResultSetFileReader.class);
    
	/**
	 * 파일 베이스명
	 */
	private String sBaseFileName = null;
	
	/**
	 * 시퀀스
	 */
	private int iMakeSeq = 0;
	
	/**
	 * 파일 캐릭터 셋
	 */
	protected String READ_CHAR_SET = null;
	
	/**
	 * 입력 스트림
	 */
	protected BufferedInputStream stream = null;
	
	/**
	 * 정수형 변환 변수
	 */
	protected byte[] DEC_INT_SOURCE = new byte[4];
	
	/**
	 * 정수형 변환 변수
	 */
	protected byte[] DEC_INT_TARGET = new byte[3];
	
	/**
	 * 줄바꿈 패딩 변수 
	 */
	protected byte[] LINE_SKIP_DUMMY = null;
	
	/**
	 * 결과셋 헤더 정의 list
	 */
	protected PlutoLinkedList HEADER_LIST = null;
	
	/**
	 * 버퍼 스트림
	 */
	protected eMsByteArrayOutputStream bufferByteStream = null;
	
	/**
	 * 캐쉬 ( multi thread 불가능 )
	 */
	protected byte[] readByteArray = new byte[256];
	
	/**
	 * 생성자
	 * 
	 * @param base_name : 베이스명
	 * @param charset : 문자셋
	 * @throws Exception : 에러
	 */
	public ResultSetFileReader(String base_name
							,String charset) throws Exception {
		this.sBaseFileName = base_name;
		this.iMakeSeq = 0;
		this.READ_CHAR_SET = charset;
		this.HEADER_LIST = new PlutoLinkedList();
		// Sized to LINE_DELIM_LENGTH, two bytes for CR LF, so skipLine consumes exactly one record
		// terminator.
		this.LINE_SKIP_DUMMY 
			= new byte[ResultSetControlConstant.LINE_DELIM_LENGTH];
		
		//문자셋 유효성 확인
		"test".getBytes(READ_CHAR_SET);
		// The first file, base.0, must exist as a regular file, otherwise construction fails.
		if(!openNextFile() ) {
			throw new RuntimeException("MISSING FILE");
		}
	}
	
	/**
	 * 종료
	 */
	public void close() {
		eMsByteArrayOutputStream.recycleInstance(bufferByteStream);
		if(stream != null) {
			try{ stream.close(); }catch(Exception e) {}
		}
	}
	
	/**
	 * 다음 파일 열기
	 * 
	 * @throws Exception : 에러
	 */
	private final boolean openNextFile() throws Exception {
		//기존 파일 클로즈
		close();
		
		// iMakeSeq is incremented only after a successful open, so the name tried is always the
		// next unopened sequence, e.g. after base.0 it tries base.1.
		File f = new File(	sBaseFileName + "." + String.valueOf(iMakeSeq) );
		if(f.exists() && f.isFile() ) {
			FileInputStream fis = new FileInputStream(f);
			GZIPInputStream gis;
			try {
				gis = new GZIPInputStream(fis);
			}catch(Exception e) {
				// If the gzip header cannot be read, the raw file stream is closed before
				// rethrowing so its handle is not left open.
				try{ fis.close(); }catch(Exception ce) {}
				throw e;
			}
			this.stream = new BufferedInputStream(gis);
			this.iMakeSeq ++;
			// A pooled output buffer is taken for each opened file and handed back by close
			// through recycleInstance.
			this.bufferByteStream = eMsByteArrayOutputStream.getInstance();
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 한줄 스킵
	 * 
	 * @throws Exception : 에러
	 */
	private final void skipLine() throws Exception {
		// One read into the 2-byte dummy consumes the CR LF that ends each header or body record.
		stream.read(LINE_SKIP_DUMMY);
	}
	
	/**
	 * 결과셋 한 레코드 추출 
	 * 
	 * @param prop : 프로퍼티
	 * @return : 남은 데이터가 존재하는지의 여부 ( 큰 의미 없음 )
	 * @throws Exception : 에러
	 */
	public boolean next(Properties prop) throws Exception {
		int type;
			
		while(true) {
			type = stream.read();
			switch(type ) {
			case ResultSetControlConstant.TYPE_HEADER :
				if (log.isDebugEnabled()) {
					log.debug("#HEADER");
				}
				// A new header replaces the column names entirely; the loop then continues so the
				// next body is read against these names.
				this.HEADER_LIST.clear();
				//컬럼개수
				int colcount = readNumericType();
				if (log.isDebugEnabled()) {
					log.debug("#HEADER COLUMN COUNT : "
						+ colcount);
				}
				
				int col_length;
				String col_value;
				//헤더 컬럼명 읽기
				for(int i = colcount; i > 0; i--) {
					col_length = readNumericType();
					if (log.isDebugEnabled()) {
						log.debug("#READ byte: " + col_length);
					}
					col_value = readString(col_length);
					if (log.isDebugEnabled()) {
						log.debug("#PRINT : " + col_value);
					}
					this.HEADER_LIST.addLast(col_value);
				}
				
				//한줄 스킵
				skipLine();
				
				break;
			case ResultSetControlConstant.TYPE_BODY :
				if (log.isDebugEnabled()) {
					log.debug("#BODY");
				}
				
				// The body's column count must equal the header's, since values are matched to
				// names by position.
				colcount = readNumericType();
				if (log.isDebugEnabled()) {
					log.debug("#COLUMN COUNT : "
						+ colcount);
				}
				
				//컬럼개수 확인
				if(colcount != HEADER_LIST.size() ) {
					throw new RuntimeException("INVALID COL COUNT"
						+ " HEADER: " + HEADER_LIST.size()
						+ " DATA: " + colcount);
				}
				
				//컬럼값 읽기
				int i = 0;
				Iterator iter = HEADER_LIST.iterator();
				while(iter.hasNext() ) {
					col_length = readNumericType();
					
					if (log.isDebugEnabled()) {
						System.out.print(String.valueOf(col_length) + "/");
					}
					// A zero-length value skips the read and becomes an empty string.
					col_value = (col_length > 0 ? readString(col_length) : "");
					if (log.isDebugEnabled()) {
						System.out.print("\\");
					}
					
					prop.setProperty(iter.next().toString()
								, col_value);
					if (log.isDebugEnabled()) {
						log.debug(String.valueOf(++i) + ".");
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("#SET RESULT : " + prop.toString() );
				}
				
				//한줄 스킵
				skipLine();
				
				return true;
			case ResultSetControlConstant.TYPE_END :
				if (log.isDebugEnabled()) {
					log.debug("#END");
				}
				// TYPE_END follows the last row of a set, so false means no further records.
				return false;
			case ResultSetControlConstant.EOF :
				// The writer splits output across files once its size limit is passed, so a record
				// stream continues in the next sequence file; if that file is absent it is an
				// error.
				if(openNextFile() ) {
					break;
				}else{
					throw new RuntimeException("MISSING NEXT FILE");
				}
			default :
				throw new RuntimeException("INVALID TYPE:" + type);
			}
		}
	}
	
	/**
	 * 문자열 타입 읽기
	 * 
	 * @param size : 컬럼 길이
	 * @return : 읽은 문자열
	 */
	protected synchronized String readString(int size) throws IOException{
		byte[] buffer = this.readByteArray;
		// Short values fit in the 256-byte cache and are read with one call that must return
		// exactly size bytes.
		if( size < 256 ) {
			if( stream.read(buffer, 0, size )
					!= size ) {
				throw new RuntimeException("INVALID LENGTH");
			}
			if (log.isDebugEnabled()) {
				System.out.print("-");
			}
			return new String(buffer, 0, size, this.READ_CHAR_SET);
		}else {
			//버퍼링 사용
			bufferByteStream.reset();
			int i = 0;
			if(size > 10000 ) {
				log.debug("KEK");
			}
			String text;
			// Longer values are copied in chunks of at most 256 bytes, e.g. size 600 reads 256,
			// 256, then 88; a read returning 0 or less ends the loop.
			while(size > 0 ) {
				i = stream.read(buffer, 0, 
						size > 256 ? 256 : size);
				if(i <= 0 ) {
					break;
				}else {
					if (log.isDebugEnabled()) {
					    text = new String(buffer, 0, i, this.READ_CHAR_SET);
					    log.debug(text);
					}
					bufferByteStream.write(buffer, 0, i);
				}
				if (log.isDebugEnabled()) {
					System.out.print("=");
				}
				size -= i;
			}
			if (log.isDebugEnabled()) {
				System.out.print("*:"+String.valueOf(bufferByteStream.size()) );
			}
			return bufferByteStream.toString(this.READ_CHAR_SET);
		}
	}
	
	/**
	 * 숫자형식 파일에서 읽기
	 * 
	 * @return : 값
	 */
	protected synchronized int readNumericType() throws IOException {
		int returnValue = -1;
		if( stream.read(this.DEC_INT_SOURCE)
				!= 4) {
			throw new RuntimeException("INVALID FORMAT");
		}
		// decode_sep turns the 4 encoded bytes back into 3 raw bytes, reversing the store's
		// writeNumericType.
		BASE64.decode_sep(DEC_INT_SOURCE, DEC_INT_TARGET);
		
		// The three bytes form a big-endian unsigned 24-bit value; masking with 0xFF stops sign
		// extension, so bytes 0x00, 0x01, 0x2C give 300.
		returnValue = (int)(
				((DEC_INT_TARGET[0] & 0xFF) << 16)
			  +	((DEC_INT_TARGET[1] & 0xFF) << 8)
			  + ((DEC_INT_TARGET[2] & 0xFF) << 0) );
		return returnValue;
	}
}

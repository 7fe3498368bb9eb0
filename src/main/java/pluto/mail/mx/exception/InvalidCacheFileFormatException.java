package pluto.mail.mx.exception;

/*******************************************************************
 * 캐쉬파일의 데이터 정보가 유효하지 않을때 발생하는 에러 클래스.
 ******************************************************************/
public class InvalidCacheFileFormatException extends Exception {

	/** 에러메세지만을 입력받는 생성자. */
	public InvalidCacheFileFormatException(String msg) {
		super(msg);
	}

	/** 에러메세지 및 입력받은 데이터 길이와 실제 데이터 길이를 입력받는 생성자. */
	public InvalidCacheFileFormatException(String msg, int expect, int readSize) {
		// Example: msg "hdr", expect 8, readSize 3 gives "hdr expect [8]bytes but available is
		// [3]bytes". A null msg prints as "null".
		super(new StringBuilder(String.valueOf(msg)).append(" expect [").append(expect).append("]bytes but available is [").append(readSize)
				.append("]bytes").toString());
	}
}

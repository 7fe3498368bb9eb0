package pluto.mail.mx.exception;

/*******************************************************************
 * 검색 결과에 CNAME 이 있어 MX 목록이 바뀌었음을 알리는 에러 클래스. A 레코드 검색을 처음부터 다시 하게 한다.
 ******************************************************************/
public class CanonicalNameFoundException extends RuntimeException {

	/** 에러메세지만을 입력받는 생성자. */
	public CanonicalNameFoundException(String msg) {
		super(msg);
	}
}

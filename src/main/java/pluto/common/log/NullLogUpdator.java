package pluto.common.log;

/**
 * 아무것도 갱신하지 않는 업데이터. 로그 분석 태스크에 pre.updator.class 가 없을 때 쓰인다.
 */
public class NullLogUpdator extends LogUpdatorImpl {

	public NullLogUpdator() {
		setName("NullLogUpdator");
	}

	public String update(Object obj) throws Exception {
		return OK;
	}
}

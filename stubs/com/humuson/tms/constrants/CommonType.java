// Stand-in for the maker's shared class com.humuson.tms.constrants.CommonType (outside code, not in the tree).
package com.humuson.tms.constrants;

/**
 * 발송 구분 : AUTO(자동), CAMP(캠페인), MASS(대량 통계 구분), TEST(테스트).
 * toString() 은 enum 이름 그대로이며 STYPE 값으로 쓰인다.
 */
public enum CommonType {
	AUTO("AUTO"), CAMP("CAMP"), MASS("MASS"), TEST("TEST");

	private final String code;

	CommonType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

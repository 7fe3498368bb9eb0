// Stand-in for the maker's shared class com.humuson.tms.constrants.ErrorCode (outside code, not in the tree).
package com.humuson.tms.constrants;

/**
 * 발송 리스트 SEND_STATE 에 기록되는 오류 코드.
 */
public enum ErrorCode {
	FATIGUE_FILTER("FF");

	private final String code;

	ErrorCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

// Stand-in for the maker's shared class com.humuson.tms.constrants.AutoSendType (outside code, not in the tree).
package com.humuson.tms.constrants;

/**
 * 자동 발송 주기(CYCLE_TYPE) 코드.
 */
public enum AutoSendType {
	OFTEN_SENDING("04"), SEARCH_OF_REALTIME("05");

	private final String code;

	AutoSendType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

// Stand-in for the maker's shared class com.humuson.tms.constrants.StatusType (outside code, not in the tree).
package com.humuson.tms.constrants;

/**
 * 발송 리스트 SEND_STATE 및 작업 상태 코드.
 */
public enum StatusType {
	SENDING("SD"), PENDDING("PD"), ERROR("49"), FATIGUE_FILTER_RESERVE("47");

	private final String code;

	StatusType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

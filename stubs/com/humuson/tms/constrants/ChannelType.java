// Stand-in for the maker's shared class com.humuson.tms.constrants.ChannelType (outside code, not in the tree).
package com.humuson.tms.constrants;

/**
 * 채널 구분 코드. EM, SM, PU 는 스케줄 CHANNEL_TYPE 값과 같다.
 */
public enum ChannelType {
	EMAIL("EM"), SMS("SM"), SMART_SMS("SS"), LMS("LM"), PUSH("PU");

	private final String code;

	ChannelType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

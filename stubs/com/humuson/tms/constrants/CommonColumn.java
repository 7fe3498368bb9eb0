// Stand-in for the maker's shared class com.humuson.tms.constrants.CommonColumn (outside code, not in the tree).
package com.humuson.tms.constrants;

/**
 * 공통 컬럼명. 코드값은 컬럼명 그대로이다.
 */
public enum CommonColumn {
	TMS_M_TOKEN, TMS_M_EMAIL, TMS_M_PHONE, EMS_M_EMAIL, EMS_M_PHONE, EMS_M_PUSH, EMS_M_TOKEN,
	SEND_STATE, CHANNEL_TYPE, CYCLE_TYPE, FILTER_CNT, FILTER_USE_YN;

	public String getCode() {
		return name();
	}
}

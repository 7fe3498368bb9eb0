// Stand-in for the maker's shared class com.humuson.tms.common.util.FatigueListTableNameUtil (outside code, not in the tree).
package com.humuson.tms.common.util;

import com.humuson.tms.constrants.ChannelType;

public class FatigueListTableNameUtil {

	/** 채널별 피로도 리스트 테이블명 : 이메일(또는 미지정)은 TMS_FATIGUE_LIST, 그 외는 TMS_FATIGUE_LIST_SMS / _PUSH */
	public static String getFatigueListTableName(String channelType) {
		if (ChannelType.PUSH.getCode().equals(channelType)) {
			return "TMS_FATIGUE_LIST_PUSH";
		}
		if (ChannelType.SMS.getCode().equals(channelType) || ChannelType.SMART_SMS.getCode().equals(channelType)
				|| ChannelType.LMS.getCode().equals(channelType)) {
			return "TMS_FATIGUE_LIST_SMS";
		}
		return "TMS_FATIGUE_LIST";
	}
}

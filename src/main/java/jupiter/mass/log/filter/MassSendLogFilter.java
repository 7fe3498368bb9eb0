/*
 * Rewrites a send-log record, held as Properties, before it is logged. `init` keeps a static copy
 * of the configuration. `convert` then adds a compact date and splits resend IDs. It remaps
 * type-54 codes, or uses that configuration to fill an error column for type-55 codes.
 */
package jupiter.mass.log.filter;

import java.util.Properties;

import pluto.log.Log;
import pluto.log.LogFilter;

public class MassSendLogFilter implements LogFilter, Log {

	protected static Properties CODE_COLUMN_CONVERT = null;
	protected static String ERR_COL = null;

	public static synchronized void init(Object obj) throws Exception {
		Properties prop = (Properties) obj;
		ERR_COL = prop.getProperty("TARGET_INFO_COLUMN_INDEX");
		CODE_COLUMN_CONVERT = new Properties();
		CODE_COLUMN_CONVERT.putAll(prop);
	}

	@Override
	public void setFilteringRules(Object obj) throws Exception {
	}

	@Override
	public Object convert(Object obj) throws Exception {
		Properties data = (Properties) obj;
		String date = data.getProperty("T_DATE");
		// Takes characters 0-3, 5-6 and 8-9, so a value such as "abcd-ef-gh" becomes "abcdefgh".
		data.setProperty("T_DATE_YYYYMMDD", new StringBuilder(String.valueOf(date.substring(0, 4))).append(date.substring(5, 7)).append(date.substring(8, 10)).toString());

		String type = data.getProperty("T_TYPE");
		String code = data.getProperty("T_CODE");
		// 재발송인 경우 M_ID 에서 마지막 '^' 뒤의 WORK_SEQ 를 분리
		String stype = data.getProperty("STYPE");
		if (stype.equals("MASSRESEND")) {
			String mid = data.getProperty("M_ID");
			int sep = mid.lastIndexOf("^");
			// Requires `sep > 0`, so an M_ID with no '^', or one only at the start, stays
			// unchanged; for example "A^B^7" gives M_ID "A^B" and WORK_SEQ "7".
			if (sep > 0) {
				data.setProperty("M_ID", mid.substring(0, sep));
				data.setProperty("WORK_SEQ", mid.substring(sep + 1));
			}
		}

		// Type 54 returns early and never reaches the column conversion: code 10 becomes 00, code
		// 00 becomes "--", and other codes stay as they are.
		if (type.equals("54")) {
			if (code.equals("10"))
				data.setProperty("T_CODE", "00");
			else if (code.equals("00"))
				data.setProperty("T_CODE", "--");
			return data;
		}

		if (type.equals("55") && CODE_COLUMN_CONVERT != null) {
			String col = CODE_COLUMN_CONVERT.getProperty(code);
			if (col != null)
				data.setProperty(ERR_COL, col);
		}
		return data;
	}
}

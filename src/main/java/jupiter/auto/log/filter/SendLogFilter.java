/*
 * Normalises one log record held in a Properties map before the updators read it, adding a compact
 * date, splitting POST_ID and M_ID, and rewriting result codes. convert edits the map in place and
 * returns it, or returns a String message for a malformed M_ID; init must run first for the type
 * 55 column mapping, which is skipped while its map is null.
 */
package jupiter.auto.log.filter;

import java.util.Properties;

import pluto.log.LogFilter;

public class SendLogFilter implements LogFilter
{
 public static String ERR_COL = null;
 
 protected static Properties	CODE_COLUMN_CONVERT	= null;
	
 public 
 SendLogFilter()
 {
 }
 
 public static synchronized void 
 init(Object tmp)throws Exception
 {
  Properties prop = (Properties)tmp;
	 ERR_COL = prop.getProperty("TARGET_INFO_COLUMN_INDEX");
  
  CODE_COLUMN_CONVERT = new Properties();
	 CODE_COLUMN_CONVERT.putAll(prop);
 	
 }
 
 public void 
 setFilteringRules(Object target)throws Exception
 {
 }
 
 public Object 
 convert(Object target)throws Exception
 {
  Properties __LOG_DATA__ = (Properties)target;
  
  String __LOG_T_DATE__ = __LOG_DATA__.getProperty("T_DATE");
  
  // Characters 0–3, 5–6 and 8–9 are joined, so "1234-56-78" gives "12345678"; T_DATE needs at
  // least ten characters.
  __LOG_DATA__.setProperty("T_DATE_YYYYMMDD",
		              new StringBuilder(__LOG_T_DATE__.substring(0,4)).append(__LOG_T_DATE__.substring(5,7)).append(__LOG_T_DATE__.substring(8,10)).toString());
  
  String __TEMP__ = __LOG_DATA__.getProperty("POST_ID");
  int __IDX_OF_SEP1__ = __TEMP__.indexOf("_");
  int __IDX_OF_SEP2__  = 0;
  
  // "AB_7" gives WORKDAY "AB" and SEQNO "7"; an underscore at index 0 or 1, or none at all, sets
  // neither.
  if(__IDX_OF_SEP1__ > 1)
  {
   String __WORKDAY__ = __TEMP__.substring(0, __IDX_OF_SEP1__);
   String __SEQNO__   = __TEMP__.substring(__IDX_OF_SEP1__+1);
   
   __LOG_DATA__.setProperty("WORKDAY", __WORKDAY__);
   __LOG_DATA__.setProperty("SEQNO", __SEQNO__);
  }
  
  String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
  String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");
  
  // M_ID 형식: 아이디_M_ID_SEQ 또는 아이디_M_ID_SEQ^WORK_SEQ
  String __MEMBER_ID__ = __LOG_DATA__.getProperty("M_ID");
  // Both separators are searched from the end, so "user_12^3" yields M_ID "user", M_ID_SEQ "12"
  // and WORK_SEQ "3".
  __IDX_OF_SEP1__ = __MEMBER_ID__.lastIndexOf("_");
  __IDX_OF_SEP2__ = __MEMBER_ID__.lastIndexOf("^");
  
  if (__IDX_OF_SEP1__ > 0)
  {
   
   __LOG_DATA__.setProperty("M_ID", __MEMBER_ID__.substring(0,__IDX_OF_SEP1__));
   
   if(__IDX_OF_SEP2__ >0)
   {
    // M_ID has already been trimmed in the map when this message is returned.
    if(__IDX_OF_SEP1__ > __IDX_OF_SEP2__)
    {
     return "INVALID MEMBER_ID SEP : "+__MEMBER_ID__;
    }
    
    __LOG_DATA__.setProperty("M_ID_SEQ", __MEMBER_ID__.substring(__IDX_OF_SEP1__+1, __IDX_OF_SEP2__));
    __LOG_DATA__.setProperty("WORK_SEQ", __MEMBER_ID__.substring(__IDX_OF_SEP2__+1));
   }
   else
   {
    __LOG_DATA__.setProperty("M_ID_SEQ", __MEMBER_ID__.substring(__IDX_OF_SEP1__+1));   
   }
  }
  
  // 발송결과 코드 보정
  if(__T_TYPE__.equals("54"))
  {
   // 10 becomes "00" and 00 becomes "--", the forms the updators test; returning early skips the
   // column mapping below.
   if(__T_CODE__.equals("10"))
   {    
    __LOG_DATA__.setProperty("T_CODE","00");
   }
   else if (__T_CODE__.equals("00"))
   {
    __LOG_DATA__.setProperty("T_CODE","--");
   }
   
   return __LOG_DATA__;
  }
  
  if (__T_TYPE__.equals("55") && CODE_COLUMN_CONVERT != null)
  {
   String __COL_VALUE__ = CODE_COLUMN_CONVERT.getProperty(__T_CODE__);
   if (__COL_VALUE__ != null)
   {
    __LOG_DATA__.setProperty(ERR_COL, __COL_VALUE__);
   }
  }
  
  return __LOG_DATA__;
 }
 
}

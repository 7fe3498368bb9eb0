/*
 * Applies one open or click tracking record, which must be a java.util.Properties, to the
 * database. update builds a cache key from send type, kind and list table. It then picks or
 * creates a prepared-statement group in the shared PreparedStatementGroup.PPS_GRP_MAP: a PC group
 * when MOBILE_CODE is absent, a mobile group when it is present. The first-check statement's row
 * count chooses between the first-OK update chain and the final update chain. After a first-OK
 * result on a send type containing "AUTO", insertFlowPlanData matches the event against cached
 * plan rows and inserts flow data. setUpdateRules must run before update, because new groups copy
 * their query text from this instance's fields; clear_connection closes the static flow
 * statements.
 */
package mars.tracking.updator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import moon.logprocess.db.PreparedStatementGroup;
import moon.logprocess.db.TrackingPreparedStatementGroup;
import moon.logprocess.db.TrackingPreparedStatementGroupMobile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.bean.PlanBean;
import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.log.LogUpdator;
import pluto.util.StringUtil;

public class TargetSecondCheckSwitchUpdatorPps extends LogUpdatorImpl {
    private static final Logger log = LoggerFactory.getLogger(TargetSecondCheckSwitchUpdatorPps.class);

    /**
     * Query text filled by setUpdateRules and copied into each new group by setPpsGrp or
     * setPpsGrpMobile. String fields hold one statement. List fields hold statements that update
     * runs in list order, and a null list is skipped.
     */
    protected String QUERY_FIRST_CHECK = null;
    protected String QUERY_SECOND_CHECK = null;
    protected List QUERY_UPDATE_FIRST_OK_COMMON_INFO = null;
    protected List QUERY_UPDATE_FIRST_OK_LIST_INFO = null;
    protected List QUERY_UPDATE_SECOND_OK_COMMON_INFO = null;
    protected List QUERY_UPDATE_SECOND_OK_LIST_INFO = null;
    protected List QUERY_UPDATE_FINAL_COMMON_INFO = null;
    protected List QUERY_UPDATE_FINAL_LIST_INFO = null;
    protected String QUERY_UPDATE_MEMBER_INFO = null;
    protected List QUERY_INSERT_MEMBER_INFO = null;
	protected List QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO = null;
    protected String QUERY_FIRST_CHECK_MOBILE = null;
    protected String QUERY_SECOND_CHECK_MOBILE = null;
    protected List QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = null;
    protected List QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = null;
    protected List QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = null;
    protected List QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = null;
    protected List QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = null;
    protected List QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = null;

    /**
     * Prepared lazily on first use in insertFlowPlanData and shared by every instance of this
     * class; clear_connection closes and nulls them so the next call prepares them again.
     */
    private static eMsPreparedStatement PPS_SELECT_FLOW_DATA = null;
    private static eMsPreparedStatement PPS_INSERT_FLOW_DATA= null;
	
    /**
     * Loaded once at class load from the FLOW_PLAN group, independent of the query.group property
     * that setUpdateRules reads.
     */
    private static String QUERY_SELECT_PLAN_INFO = SqlManager.getQuery("FLOW_PLAN", "QUERY_SELECT_PLAN_INFO");
    private static String QUERY_INSERT_FLOW_DATA= SqlManager.getQuery("FLOW_PLAN", "QUERY_INSERT_FLOW_DATA");

    public TargetSecondCheckSwitchUpdatorPps() {
        log.isDebugEnabled();
    }

    /**
     * 질의 필드를 SqlManager 의 query.group(기본 JUPITER_OPEN) 그룹에서 같은 이름으로 싣는다. 두 check
     * 질의는 반드시 있어야 하고, 목록 질의와 고객 정보 질의는 없으면 null 로 남아 건너뛴다.
     */
    @Override
    public void setUpdateRules(Object tmp) throws Exception {
        String g = ((Properties) tmp).getProperty("query.group", "JUPITER_OPEN");
        QUERY_FIRST_CHECK = SqlManager.getQuery(g, "QUERY_FIRST_CHECK");
        QUERY_SECOND_CHECK = SqlManager.getQuery(g, "QUERY_SECOND_CHECK");
        QUERY_FIRST_CHECK_MOBILE = SqlManager.getQuery(g, "QUERY_FIRST_CHECK_MOBILE");
        QUERY_SECOND_CHECK_MOBILE = SqlManager.getQuery(g, "QUERY_SECOND_CHECK_MOBILE");
        QUERY_UPDATE_FIRST_OK_COMMON_INFO = multi(g, "QUERY_UPDATE_FIRST_OK_COMMON_INFO");
        QUERY_UPDATE_FIRST_OK_LIST_INFO = multi(g, "QUERY_UPDATE_FIRST_OK_LIST_INFO");
        QUERY_UPDATE_SECOND_OK_COMMON_INFO = multi(g, "QUERY_UPDATE_SECOND_OK_COMMON_INFO");
        QUERY_UPDATE_SECOND_OK_LIST_INFO = multi(g, "QUERY_UPDATE_SECOND_OK_LIST_INFO");
        QUERY_UPDATE_FINAL_COMMON_INFO = multi(g, "QUERY_UPDATE_FINAL_COMMON_INFO");
        QUERY_UPDATE_FINAL_LIST_INFO = multi(g, "QUERY_UPDATE_FINAL_LIST_INFO");
        QUERY_INSERT_MEMBER_INFO = multi(g, "QUERY_INSERT_MEMBER_INFO");
        QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO = multi(g, "QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO");
        QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = multi(g, "QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE");
        QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = multi(g, "QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE");
        QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = multi(g, "QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE");
        QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = multi(g, "QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE");
        QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = multi(g, "QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE");
        QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = multi(g, "QUERY_UPDATE_FINAL_LIST_INFO_MOBILE");
        List member = multi(g, "QUERY_UPDATE_MEMBER_INFO");
        // Only the first statement of the member-update list is kept. A non-null value here is the
        // switch that enables the member-info steps in both the PC and mobile paths of update.
        QUERY_UPDATE_MEMBER_INFO = member == null ? null : (String) member.get(0);
    }

    /**
     * Turns any RuntimeException from the lookup into null, so a query name that cannot be loaded
     * leaves its field null and update skips that step instead of failing setup.
     */
    private static List multi(String group, String name) {
        try {
            return SqlManager.getMultiQuery(group, name);
        } catch (RuntimeException e) {
            return null;
        }
    }
    
    /** tracking log 1건을 PC/MOBILE 구분하여 update 처리함 */
    @Override
    public String update(Object obj) throws Exception {
    	// Becomes one of "PC-1st OK", "PC-final OK", "MOBILE-1st OK" or "MOBILE-final OK"; the
    	// flow-plan result never changes it.
    	String msg = "";

        Map map = (Map) obj;
        
        String POST_ID = (String) map.get("POST_ID");
        String __SEND_TYPE__ = (String) map.get("STYPE");
        String __KIND__ = (String) map.get("KIND");
        String __LIST_TABLE__ = (String) map.get("LIST_TABLE");
        // Stays empty on the PC path and is passed as such to the group's create call.
        String __MOBILE_TYPE__ = "";
        /* LIST_TABLE 값이 없거나 형식이 다르면 POST_ID로 테이블명을 만든다 */
        if (__LIST_TABLE__ == null || __LIST_TABLE__.length() != 17) {
        	// Only CAMP and MASS records get a derived table name, taken from characters 4 and 5
        	// of POST_ID: POST_ID "ABCD07XYZ" gives "TMS_CAMP_SEND_LIST_07". The value is written
        	// back into the map so statements binding LIST_TABLE see it. Other send types keep the
        	// original value, even a null one.
        	if(__SEND_TYPE__.equals("CAMP") || __SEND_TYPE__.equals("MASS")) {
                __LIST_TABLE__ = "TMS_CAMP_SEND_LIST_" + POST_ID.substring(4, 6);
                map.put("LIST_TABLE", __LIST_TABLE__);
        	}
        }

        // Each distinct send type, kind and table combination gets its own statement group,
        // because create prepares statements against that one table; for example
        // "CAMP_O_TMS_CAMP_SEND_LIST_07".
        String key = __SEND_TYPE__+"_"+__KIND__+"_"+__LIST_TABLE__;
        
        // The cast to Properties here, and again before insertFlowPlanData, means the argument
        // must be a Properties and not just any Map.
        log.info("[key]"+key+"[mobile_code]"+((Properties)map).getProperty("MOBILE_CODE", "NONE"));
        
        TrackingPreparedStatementGroup ppsGrp = null;
        TrackingPreparedStatementGroupMobile ppsGrpMobile = null;
        // Set only on a successful first check; it gates the flow-plan insert after both paths.
        boolean firstFlag = false; // 1ST CHECK 성공시

        // Only the presence of the MOBILE_CODE key chooses the path; its value is inspected later.
        if ( !map.containsKey("MOBILE_CODE") ) {	//PC
        	
        	//==========PC===================
            ppsGrp = (TrackingPreparedStatementGroup) PreparedStatementGroup.PPS_GRP_MAP.get(key);
            // The first record for a key builds the group, prepares its statements on
            // EMS_CONNECTION and caches it in the shared static map. Later records with the same
            // key reuse it until the map is cleaned.
            if (ppsGrp == null) {
                ppsGrp = this.setPpsGrp();
                ppsGrp.setGRP_NAME(key);
                ppsGrp.create(EMS_CONNECTION, __LIST_TABLE__, __MOBILE_TYPE__);
                PreparedStatementGroup.PPS_GRP_MAP.put(key, ppsGrp);
            }
            
            List ppslist = null;
            eMsPreparedStatement pps = null;
            
            /** COMMON 1st_check */
            int count = ppsGrp.PPS_FIRST_CHECK.executeUpdate(map);
            // 1ST CHECK 성공시
            if (count > 0) {
            	ppslist = ppsGrp.LIST_UPDATE_FIRST_OK_COMMON_INFO;
                if (ppslist != null) {
                    for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
                        pps = (eMsPreparedStatement) iter.next();
                        pps.executeUpdate(map);
                    }
                }
            
                /** List 1st_check */
                ppslist = ppsGrp.LIST_UPDATE_FIRST_OK_LIST_INFO;
                if (ppslist != null) {
                    for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
                        pps = (eMsPreparedStatement) iter.next();
                        pps.executeUpdate(map);
                    }
                }

                /** List 1st_check OPOINT */
                ppslist = ppsGrp.LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO;
                if (ppslist != null) {
                    for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
                        pps = (eMsPreparedStatement) iter.next();
                        pps.executeUpdate(map);
                    }
                }
                
                /** 고객DB 정보 update */
                if (QUERY_UPDATE_MEMBER_INFO != null) {
                    int mem_count = ppsGrp.PPS_UPDATE_MEMBER_INFO.executeUpdate(map);
                    // 없으면 insert
                    if (mem_count <= 0) {
                        ppslist = ppsGrp.LIST_INSERT_MEMBER_INFO;
                        if (ppslist != null) {
                            for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
                                pps = (eMsPreparedStatement) iter.next();
                                pps.executeUpdate(map);
                            }
                        }
                    }
                }
                // update flag
                firstFlag = true;
                
                msg = "PC-1st OK";
            } else
            //==========PC===================
            // 1ST CHECK 실패시
			{
                /** COMMON 1st_check FINAL : 실패 */
				ppslist = ppsGrp.LIST_UPDATE_FINAL_COMMON_INFO;
	            if (ppslist != null) {
	                for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
	                    pps = (eMsPreparedStatement) iter.next();
	                    pps.executeUpdate(map);
	                }
	            }
                /** List 1st_check FINAL : 실패 */
				ppslist = ppsGrp.LIST_UPDATE_FINAL_LIST_INFO;
	            if (ppslist != null) {
	                for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
	                    pps = (eMsPreparedStatement) iter.next();
	                    pps.executeUpdate(map);
	                }
	            }
	            
	            /** 고객DB 정보 update */
                if (QUERY_UPDATE_MEMBER_INFO != null) {
                    ppsGrp.PPS_UPDATE_MEMBER_INFO.executeUpdate(map);
                }

				msg = "PC-final OK";
			}
        } else {

        	//==========MOBILE===================
        	if( map.get("MOBILE_CODE").equals("Android") ){
        		__MOBILE_TYPE__ = "ANDROID";
                map.put("OPEN_CNT_ANDROID", "1");
                map.put("CLICK_CNT_ANDROID", "1");
                map.put("OPEN_CNT_IOS", "0");
                map.put("CLICK_CNT_IOS", "0");
        	}else if( map.get("MOBILE_CODE").equals("iPhone") 
        		|| map.get("MOBILE_CODE").equals("iPod") 
        		|| map.get("MOBILE_CODE").equals("iPad") 		
        		|| map.get("MOBILE_CODE").equals("Macintosh") ){
        		__MOBILE_TYPE__ = "IOS";
                map.put("OPEN_CNT_ANDROID", "0");
                map.put("CLICK_CNT_ANDROID", "0");
                map.put("OPEN_CNT_IOS", "1");
                map.put("CLICK_CNT_IOS", "1");
        	}else {
        		__MOBILE_TYPE__ = "ETC";
                map.put("OPEN_CNT_ANDROID", "0");
                map.put("CLICK_CNT_ANDROID", "0");
                map.put("OPEN_CNT_IOS", "0");
                map.put("CLICK_CNT_IOS", "0");
        	}

        	// The suffix, appended without a separator, keeps mobile groups apart from PC groups
        	// for the same send type, kind and table in the shared map.
        	key =key + "MOBILE";
        	
            ppsGrpMobile = (TrackingPreparedStatementGroupMobile) PreparedStatementGroup.PPS_GRP_MAP.get(key);
            if (ppsGrpMobile == null) {
                ppsGrpMobile = this.setPpsGrpMobile();
                ppsGrpMobile.setGRP_NAME(key);
                ppsGrpMobile.create(EMS_CONNECTION, __LIST_TABLE__,__MOBILE_TYPE__);
                PreparedStatementGroup.PPS_GRP_MAP.put(key, ppsGrpMobile);
            }        	
            
            List ppslist = null;
            eMsPreparedStatement pps = null;
            
            /** COMMON 1st_check MOBILE */
            int count = ppsGrpMobile.PPS_FIRST_CHECK_MOBILE.executeUpdate(map);
            // 1ST CHECK 성공시
            if (count > 0) {
            	ppslist = ppsGrpMobile.LIST_UPDATE_FIRST_OK_COMMON_INFO_MOBILE;
                if (ppslist != null) {
                    for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
                        pps = (eMsPreparedStatement) iter.next();
                        pps.executeUpdate(map);
                    }
                }
            
                /** List 1st_check MOBILE */
                ppslist = ppsGrpMobile.LIST_UPDATE_FIRST_OK_LIST_INFO_MOBILE;
                if (ppslist != null) {
                    for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
                        pps = (eMsPreparedStatement) iter.next();
                        pps.executeUpdate(map);
                    }
                }

                /** List 1st_check OPOINT */
                ppslist = ppsGrpMobile.LIST_UPDATE_FIRST_OK_LIST_OPOINT_INFO;
                if (ppslist != null) {
                    for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
                        pps = (eMsPreparedStatement) iter.next();
                        pps.executeUpdate(map);
                    }
                }
                
                /** 고객DB 정보 update */
                if (QUERY_UPDATE_MEMBER_INFO != null) {
                    int mem_count = ppsGrpMobile.PPS_UPDATE_MEMBER_INFO.executeUpdate(map);
                    // 없으면 insert
                    if (mem_count <= 0) {
                        ppslist = ppsGrpMobile.LIST_INSERT_MEMBER_INFO;
                        if (ppslist != null) {
                            for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
                                pps = (eMsPreparedStatement) iter.next();
                                pps.executeUpdate(map);
                            }
                        }
                    }
                }
                // update flag
                firstFlag = true;
                msg = "MOBILE-1st OK";
            } else
            //================MOBILE===============
            // 1ST CHECK 실패시
			{
                /** COMMON 1st_check FINAL : 실패 */
				ppslist = ppsGrpMobile.LIST_UPDATE_FINAL_COMMON_INFO_MOBILE;
	            if (ppslist != null) {
	                for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
	                    pps = (eMsPreparedStatement) iter.next();
	                    pps.executeUpdate(map);
	                }
	            }
                /** List 1st_check FINAL : 실패 */
				ppslist = ppsGrpMobile.LIST_UPDATE_FINAL_LIST_INFO_MOBILE;
	            if (ppslist != null) {
	                for (Iterator iter = ppslist.iterator(); iter.hasNext();) {
	                    pps = (eMsPreparedStatement) iter.next();
	                    pps.executeUpdate(map);
	                }
	            }
	            
                /** 고객DB 정보 update */
                if (QUERY_UPDATE_MEMBER_INFO != null) {
                    ppsGrpMobile.PPS_UPDATE_MEMBER_INFO.executeUpdate(map);
                }

                msg = "MOBILE-final OK";
			}
        }

        if(log.isDebugEnabled()) {
        	log.debug("[SEND_TYPE]"+__SEND_TYPE__+"[firstFlag]"+firstFlag);
        }
        
        /** inserting Flow-Plan data */
        if( (firstFlag) && (__SEND_TYPE__.indexOf("AUTO") > -1) ){
            String flowResult = insertFlowPlanData((Properties)map);
            if(log.isDebugEnabled()) {
            	log.debug("[flowResult]"+flowResult);
            }
        }else{	//skip
            if(log.isDebugEnabled()) {
            	log.debug("[no flow action] msg :"+msg);
            }
        }

        return msg;
    }
    
    
    /**
     *  Tracking log 정보로 목표(plan)에 맞는 flow data를 insert
     */
    protected String insertFlowPlanData(Object target) throws Exception {
        // Reads from and writes back into the same Properties that update received, so the
        // caller's record is changed by the plan values set below.
        Properties propLogData = (Properties)target;
        
        String trKind = propLogData.getProperty("KIND");
        String postId = propLogData.getProperty("POST_ID");
        String actType = "SKIP";
        
        // Only kinds "O" and "C" can match a plan; any other kind returns "SKIP" before any plan
        // lookup or database access.
        if( trKind.equals("O") ){
        	actType = "OPEN";
        }else if( trKind.equals("C") ){
        	actType = "CLICK";
        }else{
        	return actType;
        }
        
        /* 목표정보를 가져온다 (캐시에 없으면 DB에서 조회) */
        PlanBean bean = PlanBean.getPlanBean(postId);
        if (bean == null) {
    		bean = new PlanBean();

            // The ${ and } delimiters mark named parameters that executeQuery binds from the
            // record's properties.
            if (PPS_SELECT_FLOW_DATA == null) {
            	PPS_SELECT_FLOW_DATA = EMS_CONNECTION.prepareStatement(QUERY_SELECT_PLAN_INFO, "${", "}");
            }
            eMsResultSet rsFlowData = PPS_SELECT_FLOW_DATA.executeQuery(propLogData);

            ArrayList<Properties> arrTarget = new ArrayList<Properties>();
            Properties prop = null;
            // Copies each result row into its own Properties with the five plan columns, so the
            // cached bean does not depend on the result set after this loop.
            while( rsFlowData.next() ) {
            	prop = new Properties();
            	
            	prop.setProperty("MSG_TYPE", rsFlowData.getString("MSG_TYPE"));
            	prop.setProperty("MSG_TYPE_SEQ", rsFlowData.getString("MSG_TYPE_SEQ"));
            	prop.setProperty("PLAN_DAY", rsFlowData.getString("PLAN_DAY"));
            	prop.setProperty("PLAN_HOUR", rsFlowData.getString("PLAN_HOUR"));
            	prop.setProperty("PLAN_STATUS", rsFlowData.getString("PLAN_STATUS"));
            	
            	arrTarget.add(prop);
            }
    		bean.setPostId(postId);
    		bean.setArrTarget(arrTarget);

    		// Registering the bean lets later records for the same post ID take the cached branch
    		// above and skip the select.
    		PlanBean.setPlanBean(bean);
        }

        // Covers both freshly loaded and cached beans; the loop below runs only when the bean
        // reports a plan.
        if( !bean.isPlanYn() ) {
            if(log.isDebugEnabled()) {
            	log.debug("[SKIP] no Plan");
            }
            actType = "SKIP";
            return actType;
        }
    	
        /* 이벤트 발생시 목표에 도달하였는가를 확인한다 */
        
        ArrayList<Properties> dataList = bean.getArrTarget();
        int dataCnt = dataList.size();
        
        Properties propPlanData = null;
        String msgType = "";
        String msgTypeSeq = "";
        String planStatus = "";
        String planDay = "";
        String planHour = "";

        boolean actFlag = false;

        // Each plan row is checked on its own, and every matching row gets its own insert. A row
        // matches when its PLAN_STATUS "O" meets an OPEN event or "C" meets a CLICK event; any
        // other status is skipped. For a CLICK event with rows of status O then C, only the second
        // row is inserted.
        for(int i=0; i< dataCnt; i++) {
        	propPlanData = dataList.get(i);
        	msgType = propPlanData.getProperty("MSG_TYPE");
        	msgTypeSeq = propPlanData.getProperty("MSG_TYPE_SEQ");
        	planStatus = propPlanData.getProperty("PLAN_STATUS");
        	planDay = propPlanData.getProperty("PLAN_DAY");
        	planHour = propPlanData.getProperty("PLAN_HOUR");
            if(log.isDebugEnabled()) {
            	log.debug("[planStatus]"+planStatus+"[actType]"+actType);
            }
        	
            if( "O".equals(planStatus) ) {
            	if(!"OPEN".equals(actType)) {
            		if(log.isDebugEnabled()) {
            			log.debug("[TARGET_AREA]<Type:OPEN> SKIP: no OPEN type");
            		}
            		continue;
            	}
    			if(log.isDebugEnabled()) {
    				log.debug("[TARGET_AREA]<Type:OPEN> OPEN");
    			}
            } else if( "C".equals(planStatus) ) {
            	if(!"CLICK".equals(actType)) {
            		if(log.isDebugEnabled()) {
            			log.debug("[TARGET_AREA]<Type:CLICK> SKIP: no CLICK type");
            		}
            		continue;
            	}
    			if(log.isDebugEnabled()) {
    				log.debug("[TARGET_AREA]<Type:CLICK> CLICK");
    			}
            } else {
    			if(log.isDebugEnabled()) {
    				log.debug("[TARGET_AREA]<no Type> SKIP");
    			}
    			continue;
            }
            
            // These values overwrite the record's fields. After several matches the record holds
            // the last matched row's values.
            propLogData.setProperty("MSG_TYPE", msgType);
            propLogData.setProperty("MSG_TYPE_SEQ", msgTypeSeq);
            propLogData.setProperty("PLAN_STATUS", planStatus);
            // A day or hour that StringUtil.isNull reports as null is bound as "0", so the insert
            // always gets a value.
            propLogData.setProperty("PLAN_DAY", StringUtil.isNull(planDay) ? "0" : planDay);
            propLogData.setProperty("PLAN_HOUR", StringUtil.isNull(planHour) ? "0" : planHour);
            
            if (PPS_INSERT_FLOW_DATA == null) {
            	PPS_INSERT_FLOW_DATA = EMS_CONNECTION.prepareStatement(QUERY_INSERT_FLOW_DATA, "${", "}");
            }
            int cnt_insert = PPS_INSERT_FLOW_DATA.executeUpdate(propLogData);
            // Only an insert that affects exactly one row counts as a match. A failed insert is
            // logged at debug level and the loop moves on to the next plan row.
            if( cnt_insert != 1 ) {
            	log.debug("[ERROR] insert fail <FLOW_DATA> "+propLogData.toString());
            } else {
            	actFlag = true;
            }
        }

        // Returns "OPEN" or "CLICK" when at least one insert succeeded, and "no Match" when none
        // did, including when no plan row had a matching status.
        if(!actFlag) {
        	actType = "no Match";
        }
        return actType;
    }


    /**
     * Builds an unprepared PC group holding this instance's query text; update then calls create
     * to prepare it. If it runs before setUpdateRules, every copied field is still null.
     */
    protected TrackingPreparedStatementGroup setPpsGrp() throws Exception {
        TrackingPreparedStatementGroup ppsGrp = new TrackingPreparedStatementGroup();

        ppsGrp.QUERY_FIRST_CHECK = QUERY_FIRST_CHECK;
        ppsGrp.QUERY_SECOND_CHECK = QUERY_SECOND_CHECK;
        ppsGrp.QUERY_UPDATE_FIRST_OK_COMMON_INFO = QUERY_UPDATE_FIRST_OK_COMMON_INFO;
        ppsGrp.QUERY_UPDATE_FIRST_OK_LIST_INFO = QUERY_UPDATE_FIRST_OK_LIST_INFO;
        ppsGrp.QUERY_UPDATE_SECOND_OK_COMMON_INFO = QUERY_UPDATE_SECOND_OK_COMMON_INFO;
        ppsGrp.QUERY_UPDATE_SECOND_OK_LIST_INFO = QUERY_UPDATE_SECOND_OK_LIST_INFO;
        ppsGrp.QUERY_UPDATE_FINAL_COMMON_INFO = QUERY_UPDATE_FINAL_COMMON_INFO;
        ppsGrp.QUERY_UPDATE_FINAL_LIST_INFO = QUERY_UPDATE_FINAL_LIST_INFO;
        ppsGrp.QUERY_UPDATE_MEMBER_INFO = QUERY_UPDATE_MEMBER_INFO;
        ppsGrp.QUERY_INSERT_MEMBER_INFO = QUERY_INSERT_MEMBER_INFO;
        ppsGrp.QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO = QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO;
        return ppsGrp;
    }    

    /**
     * Same as setPpsGrp for the mobile group, which also receives the shared member-info and
     * opoint queries. At debug level it logs the eight mobile query texts in field order, numbered
     * 1 to 8.
     */
    protected TrackingPreparedStatementGroupMobile setPpsGrpMobile() throws Exception {
        TrackingPreparedStatementGroupMobile ppsGrpMobile = new TrackingPreparedStatementGroupMobile();

        ppsGrpMobile.QUERY_FIRST_CHECK_MOBILE = QUERY_FIRST_CHECK_MOBILE;
        ppsGrpMobile.QUERY_SECOND_CHECK_MOBILE = QUERY_SECOND_CHECK_MOBILE;
        ppsGrpMobile.QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE;
        ppsGrpMobile.QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE;
        ppsGrpMobile.QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE;
        ppsGrpMobile.QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE;
        ppsGrpMobile.QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE;
        ppsGrpMobile.QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = QUERY_UPDATE_FINAL_LIST_INFO_MOBILE;
        ppsGrpMobile.QUERY_UPDATE_MEMBER_INFO = QUERY_UPDATE_MEMBER_INFO;
        ppsGrpMobile.QUERY_INSERT_MEMBER_INFO = QUERY_INSERT_MEMBER_INFO;
        ppsGrpMobile.QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO = QUERY_UPDATE_FIRST_OK_LIST_OPOINT_INFO;
        
        if(log.isDebugEnabled()) {
        	log.debug("1:"+ppsGrpMobile.QUERY_FIRST_CHECK_MOBILE);
        	log.debug("2:"+ppsGrpMobile.QUERY_SECOND_CHECK_MOBILE);
        	log.debug("3:"+ppsGrpMobile.QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE);
        	log.debug("4:"+ppsGrpMobile.QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE);
        	log.debug("5:"+ppsGrpMobile.QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE);
        	log.debug("6:"+ppsGrpMobile.QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE);
        	log.debug("7:"+ppsGrpMobile.QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE);
        	log.debug("8:"+ppsGrpMobile.QUERY_UPDATE_FINAL_LIST_INFO_MOBILE);
        }
        
        return ppsGrpMobile;
    }    


    @Override
    public void clear_connection() {
        // Clears any chained updators first, then drops the list so they are not cleared a second
        // time.
        if (ADDITIONAL_MODULES != null) {
            for (Iterator iterator = ADDITIONAL_MODULES.iterator(); iterator.hasNext();) {
                ((LogUpdator) iterator.next()).clear_connection();
            }

            ADDITIONAL_MODULES = null;
        }

        // The flow statements are static, so closing them here affects every instance; nulling
        // them makes insertFlowPlanData prepare them again on the next use.
        if (PPS_SELECT_FLOW_DATA != null) {
        	PPS_SELECT_FLOW_DATA.close();
        	PPS_SELECT_FLOW_DATA = null;
        }

        if (PPS_INSERT_FLOW_DATA != null) {
        	PPS_INSERT_FLOW_DATA.close();
        	PPS_INSERT_FLOW_DATA = null;
        }
        // map clear
        PreparedStatementGroup.map_clean();
    }
    
}

package venus.spool.common.parser;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.log.Log;
import pluto.util.Cal;
import pluto.util.StringUtil;

public abstract class SpoolAnalyzer extends Properties implements Log
{
	private static final Logger log = LoggerFactory.getLogger(SpoolAnalyzer.class);
	public static final String DEFAULT_ANALYZER_CLASS_NAME = "venus.spool.common.parser.StandardSpoolAnalyzer";					//디폴트의 Analyzer Class Name
	public static int DEFAULT_RECYCLE = 3;																						//디폴트의 재시도 횟수
	static
	{
		try
		{
			// A non-numeric recycle.limit stops the whole JVM while the class is loading, rather
			// than falling back to 3.
			DEFAULT_RECYCLE = Integer.parseInt(eMsSystem.getProperty("recycle.limit","3"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	protected static Class TARGET_CLASS = null;																					//대상 Spool Analyzer 클래스
	protected static String TARGET_CLASS_NAME = null;																			//대상 Analyzer`s Class Name

	/** Creates new SpoolAnalyzer */
	protected SpoolAnalyzer() { log.isDebugEnabled(); }											//외부 클래스에서 생성하지 못하도록 선언

	/**
	 * <pre>
	 * Spool Analyzer초기화
	 * </pre>
	 * @param tmp Spool Analyzer초기화시 설정 Properties
	 * @throws Exception Spool Analyzer초기화 오류
	 */
	public synchronized static final void init(Object tmp) throws Exception
	{
		Properties prop = (Properties)tmp;
		// A missing target.class leaves the name null, and Class.forName then throws
		// NullPointerException. TARGET_CLASS is also left unchanged in that case.
		TARGET_CLASS_NAME = prop.getProperty("target.class");							//Analyzer class name 얻기
		TARGET_CLASS = Class.forName(TARGET_CLASS_NAME);								//디폴트의 SpoolAnalyzer 얻기
	}

	/**
	 * <pre>
	 * Spool Analyzer를 얻음.
	 * </pre>
	 * @return Spool Analyzer
	 * @throws Exception 실제 Spool Parser 동적으로 생성할때의 오류
	 */
	public static final SpoolAnalyzer getSpoolAnalyzer() throws Exception
	{
		// When init was never called, the standard analyzer class is used. Each call returns a new
		// instance, so the parsed fields are never shared between spools. The target class needs
		// an accessible no-argument constructor.
		if(TARGET_CLASS == null)TARGET_CLASS = Class.forName(DEFAULT_ANALYZER_CLASS_NAME);
		return (SpoolAnalyzer)TARGET_CLASS.newInstance();
	}

	/**
	 * <pre>
	 * null 체크하는 property setting
	 * </pre>
	 * @param key key명
	 * @param value key에해당하는 값
	 * @return 이전값
	 */
	@Override
	public Object setProperty(String key,String value)
	{
		// Properties, being a Hashtable, rejects null values, so null is stored as "". This means
		// a set-but-null field reads back as "", not as the getter's default.
		return super.setProperty(key,((value == null) ? "":value));
	}

	/**
	 * <pre>
	 * 스풀 유효기간 설정
	 * </pre>
	 * @param value 스풀 유효기간 스트링
	 */
	public void setLimitDate(String value){ setProperty("LIMIT_DATE",value); }

	/**
	 * <pre>
	 * 스풀 유효기간 문자열 얻기
	 * </pre>
	 * @return 유효기간 스트링
	 */
	public String getLimitDate() { return getProperty("LIMIT_DATE"); }

	/**
	 * <pre>
	 * 다음스풀 생성여부 설정
	 * </pre>
	 * @param value 생성하면 "Y"고 아니면 "N"
	 */
	public void setNextSpoolGenerate(String value) { setProperty("NEXT_GEN",value); }

	/**
	 * <pre>
	 * 다음스풀 생성여부 얻기
	 * </pre>
	 * @return 다음스풀 생성여부 문자열
	 */
	public String getNextSpoolGenerate() { return getProperty("NEXT_GEN"); }

	/**
	 * <pre>
	 * 발송타입 설정
	 * </pre>
	 * @param value 발송타입
	 */
	public void setSendType(String value)
	{
		setProperty("STYPE",value);
	}

	/**
	 * <pre>
	 * 발송타입 얻기
	 * </pre>
	 * @return 발송타입
	 */
	public String getSendType() { return getProperty("STYPE"); }

	/**
	 * <pre>
	 * post id 설정
	 * </pre>
	 * @param value post id
	 */
	public void setPostID(String value) { setProperty("POST_ID",value); }	

	/**
	 * <pre>
	 * post id 얻기
	 * </pre>
	 * @return post id
	 */
	public String getPostID() { return getProperty("POST_ID","no post id"); }	

	/**
	 * <pre>
	 * 토큰발송시 토큰값이 담겨 있는 리스트 테이블이름 설정
	 * </pre>
	 * @param value 리스트 테이블이름
	 */
	public void setListTable(String value)
	{
		setProperty("LIST_TABLE",value);
	}

	/**
	 * <pre>
	 * 토큰발송시 토큰값이 담겨 있는 리스트 테이블이름 얻기
	 * </pre>
	 * @return 리스트 테이블이름
	 */
	public String getListTable() { return getProperty("LIST_TABLE"); }

	/**
	 * <pre>
	 * default member id 값 설정
	 * </pre>
	 * @param value member id
	 */
	public void setMemberID(String value)
	{
		setProperty("M_ID",value);
	}

	/**
	 * <pre>
	 * default member id 값 얻기
	 * </pre>
	 * @return member id
	 */
	public String getMemberID() { return getProperty("M_ID","no member id"); }

	/**
	 * <pre>
	 * default member name 값 설정
	 * </pre>
	 * @param value member name
	 */
	public void setMemberName(String value)
	{
		setProperty("M_NAME",value);
	}

	/**
	 * <pre>
	 * default member name 값 얻기
	 * </pre>
	 * @return member name
	 */
	public String getMemberName() { return getProperty("M_NAME","no member name"); }

	/**
	 * <pre>
	 * 토큰 아이디 설정하기, 단 토큰아이디 설정시 자동적으로 도메인값을 설정한다.
	 * </pre>
	 * @param value 토큰 아이디
	 */
	public void setTokenID(String value)
	{
		setProperty("TOKEN_ID",value);
		// DOMAIN is always derived from the token here, so the two keys stay in step. There is no
		// separate setter for DOMAIN.
		setProperty("DOMAIN",StringUtil.getDomain(value));
	}

	/**
	 * <pre>
	 * 토큰아이디 얻기
	 * </pre>
	 * @return 토큰아이디
	 */
	public String getTokenID() { return getProperty("TOKEN_ID"); }

	/**
	 * <pre>
	 * 토큰아이디 도메인 얻기
	 * </pre>
	 * @return 토큰아이디 도메인
	 */
	public String getDomain() { return getProperty("DOMAIN"); }

	/**
	 * <pre>
	 * 스풀의 카피가 설정된 경우의 발송할 대상 설정
	 * </pre>
	 * @param value 대상정보
	 */
	public void setMapping(String value) { setProperty("MAPPING",value); }

	/**
	 * <pre>
	 * 스풀의 카피가 설정된 경우의 발송할 대상 정보 추출
	 * </pre>
	 * @return 대상 정보
	 */
	public String getMapping() { return getProperty("MAPPING"); }

	/**
	 * <pre>
	 * 해당스풀의 반복회수를 설정
	 * </pre>
	 * @param value 해당스풀의 반복회수
	 */
	public void setStep(String value) { setProperty("STEP",value); }

	/**
	 * <pre>
	 * 해당스풀의 반복회수를 설정
	 * </pre>
	 * @param value 해당스풀의 반복회수
	 */
	public void setStep(int value) { setProperty("STEP",String.valueOf(value)); }

	/**
	 * <pre>
	 * 해당스풀의 반복회수 얻기
	 * </pre>
	 * @return 해당스풀의 반복회수
	 */
	public String getStep() { return getProperty("STEP"); }

	/**
	 * <pre>
	 * 해당 스풀의 반복회수를 숫자로 얻기
	 * </pre>
	 * @return 해당 스풀의 반복회수 숫자형으로
	 */
	public int getIntStep()
	{
		// Throws NumberFormatException if STEP was never set or is not numeric.
		return Integer.parseInt(getProperty("STEP"));
	}

	/**
	 * <pre>
	 * 보안플래그 설정
	 * </pre>
	 * @param value 보안플래그
	 */
	public void setSecureFlag(String value) { setProperty("SECURE_FLAG",value); }

	/**
	 * <pre>
	 * 보안플래그 얻기
	 * </pre>
	 * @return 보안플래그
	 */
	public String getSecureFlag() { return getProperty("SECURE_FLAG"); }

	/**
	 * <pre>
	 * 추가정보 설정
	 * </pre>
	 * @param value 추가정보
	 */
	public void setAdditionalValue(String value)
	{
		setProperty("ADDITIONAL_INFO",value);
	}

	/**
	 * <pre>
	 * 추가정보 얻기
	 * </pre>
	 * @return 추가정보
	 */
	public String getAdditionalValue() { return getProperty("ADDITIONAL_INFO"); }

	/**
	 * <pre>
	 * row-id 설정
	 * </pre>
	 * @param _rowid row-id
	 */
	public void setRowid(String _rowid)
	{
		setProperty("ROW_ID",_rowid);
	}

	/**
	 * <pre>
	 * row-id 얻기
	 * </pre>
	 * @return rowid
	 */
	public String getRowid() { return getProperty("ROW_ID"); }

	/**
	 * <pre>
	 * os 설정
	 * </pre>
	 * @param os os
	 */
	public void setOs(String os)
	{
		setProperty("OS",os);
	}

	/**
	 * <pre>
	 * os 얻기
	 * </pre>
	 * @return os
	 */
	public String getOs() { return getProperty("OS"); }
	
	
	/**
	 * <pre>
	 * noti flag 설정
	 * </pre>
	 * @param noti_flag noti flag
	 */
	public void setNotiflag(String noti_flag)
	{
		setProperty("NOTI_FLAG",noti_flag);
	}

	/**
	 * <pre>
	 * noti flag 얻기
	 * </pre>
	 * @return noti flag
	 */
	public String getNotiflag() { return getProperty("NOTI_FLAG"); }

	/**
	 * <pre>
	 * 다음 스풀이 있는지를 리턴
	 * </pre>
	 * @return 다음 스풀이 있으면 true 아니면 false
	 */
	public synchronized boolean isNextSpoolValid()
	{
		// Uses the recycle.limit value read when the class was loaded, 3 by default.
		return isNextSpoolValid(DEFAULT_RECYCLE);
	}

	/**
	 * <pre>
	 * 다음 스풀이 있는지를 리턴
	 * </pre>
	 * @param step 재시도 한계 횟수
	 * @return 다음 스풀이 있으면 true 아니면 false
	 */
	public boolean isNextSpoolValid(int step)
	{
		// NEXT_GEN must have been set before this call, because a missing key gives null here.
		// Only the exact value "N" stops the check early; anything else, including "", goes on to
		// the date and step tests.
		if(getNextSpoolGenerate().equals("N"))return false;										//다음스풀 생성여부를 검사
		// Dates are compared as plain integers, so LIMIT_DATE must use the same digit layout as
		// Cal.getDayDate(). An unset limit falls back to 19001010, which any later current date
		// exceeds, so the result is false.
		int limitDate = Integer.parseInt(getProperty("LIMIT_DATE","19001010"));					//유효기간 추출
		int nowDate = Integer.parseInt(Cal.getDayDate());										//현제 날짜 추출
		// The spool stays valid only while STEP is below the limit. With step 3, STEP "2" gives
		// true and STEP "3" gives false. STEP must be numeric here.
		if ((nowDate > limitDate) || (step <= getIntStep()))return false;						//유효기간이 지났거나 재시도 횟수가 넘었으면..
		else return true;
	}

	/**
	 * <pre>
	 * 정송포맷에 데이터를 분석
	 * </pre>
	 * @param src 파싱데이터
	 * @return 발송스풀객체
	 * @throws Exception 파싱중의 오류
	 */
	public abstract SpoolAnalyzer parse(String src) throws Exception;

	/** 
	 * @param src 도메인 분석을 위한 파라메터
	 * @return 도메인
	 * @throws Exception 도메인 분석 오류
	 */
	public abstract String pickupDomain(String src) throws Exception;

	/**
	 * 파싱된 데이터를 이용해서 데이터를 스트링으로 변환하는 함수
	 * @return 파싱된 데이터로부터 무한분석요청 데이터를 만듬
	 * @throws Exception 분석데이터 생성시 오류
	 */
	public abstract String compose() throws Exception;

	/**
	 * <pre>
	 * 단일발송시에 파싱한 데이터에 대해 파라메터셋트 생성
	 * </pre>
	 * @return 단일발송 파라메터셋트
	 * @throws Exception 단일발송 파라메터셋 생성시 오류 발생
	 */
	public abstract String composeSingleRcptSend() throws Exception;

	/**
	 * <pre>
	 * 다중발송시에 파싱한 데이터에 대해 파라메터셋트 생성
	 * </pre>
	 * @return 다중발송 파라메터셋트
	 * @throws Exception 다중발송 파라메터셋 생성시 오류 발생
	 */
	public abstract String composeMultiRcptSend() throws Exception;
}

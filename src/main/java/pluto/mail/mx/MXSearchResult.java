package pluto.mail.mx;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.lang.eMsStringBuffer;
import pluto.log.DisabledMXLogger;
import pluto.util.Cal;
import pluto.util.eMsStringTokenizer;

public class MXSearchResult
{
	private static final Logger log = LoggerFactory.getLogger(MXSearchResult.class);
	
	public String		TARGET_DOMAIN = null; // 대상 DOMAIN
	public String		TARGET_NS_DOMAIN = null; // 권한 DNS Server 
	public long			SEARCH_TIME = Long.MIN_VALUE;
	public Throwable 			SEARCH_ERROR = null;
	public transient MXDomain[] mxDomain = null; //변경 가능한 1레벨 배열변수
	
	protected int 		INDEX_OF_FIRST_REFERENCE_SEQUENCE = 0;; // 1레벨 결과중 REFERENCE synchronize 시작되는 시퀀스 
	
	protected int		domainIndex= 0;
	protected int		size =0;
	int countErrorRaise = 0;
	
	int ERROR_TYPE = Integer.MIN_VALUE;   /* 에러타입 */

	Throwable ERROR = null;  /* 에러거리나 */
	
	String fullName = null;
	
	public MXSearchResult(String domain)
	{
		TARGET_DOMAIN = domain;
	}
	
	
	/**
	 * MX 정보를 다시 조회하여 갱신한다.
	 */
	public final synchronized void touch() 
	{
		MXLookup lookup = null;
		try{
			lookup = MXLookup.getInstance();
			// Failures are recorded as error type -2 instead of being thrown. The pooled lookup is
			// returned in every case.
			lookup.refesh(this);
			if(log.isDebugEnabled())log.debug(new StringBuilder("[touch_in]").append(toString()).toString());
		}catch(Throwable thw){
			setError(-2, thw);
		}
		finally{
			MXLookup.recycleInstance(lookup); //반환
		}
			
	}
	
	

	
	/**
	 * DISK CACHE 용 파일경로와 파일명을 결정하는 루틴
	 * ex) foo.example.com을 조사한다면 
	 *  최하위 도메인명을 뺀 example.com 을 역순으로 뒤집어 com, example 순서로 디렉토리를 만든다.
	 *  
	 *  DISKCACHE_DIR/com/example (dir check) DISKCACHE_DIR/com/example/foo.example.com (filename) 
	 * @return 
	 * @throws IOException
	 */
	public String getDiskCacheFileName() throws IOException
	{
		String domain = TARGET_DOMAIN;
		String cacheFileName= null;
		String reverseDomain = null;
		eMsStringTokenizer tokenDomainString = null;
		eMsStringBuffer buffer = null;
		
		try{
			// The domain must contain a dot. Example: mx.a.example.com becomes
			// base/com/example/a/mx.a.example.com.
			int i = domain.indexOf(".");
			if(i < 0) throw new RuntimeException(new StringBuilder(domain).append(" has no '.'").toString());
			
			buffer = eMsStringBuffer.getInstance();
			
			buffer.setLength(0);
			buffer.append(domain.substring(i+1));   //최하위 도메인명은 뺀다.
			reverseDomain = buffer.reverseString(); // 도메인 역정렬
			
			buffer.setLength(0);
			buffer.append(DiskCacheController.sBaseDirectory);  //DISKCACHE_DIR 붙인다.
			//거꾸로 된 문자열을 가지고 TLD 에서 부터 
			//DISKCACHING DIRECTORY 를 생성해 나간다.
			tokenDomainString = eMsStringTokenizer.getInstance();
			tokenDomainString.parse(reverseDomain,".");
			while(tokenDomainString.hasMoreTokens()){
				buffer.append("/");
				buffer.appendReverse(tokenDomainString.nextToken());
				File checkFile = new File(buffer.toString());
				if(checkFile.exists() && checkFile.isDirectory()) continue;
				// A plain file standing where a directory is needed is deleted so mkdir can create
				// the directory.
				if(checkFile.exists() && checkFile.isFile()) checkFile.delete();
				checkFile.mkdir();
			}
			buffer.append("/");
			buffer.append(domain);
			
			cacheFileName=buffer.toString();
		}catch(Throwable thw){
			log.error("error",thw);
			// Every failure, including a missing dot, is logged and rethrown unchecked. The pooled
			// buffer and tokenizer are still recycled.
			throw new RuntimeException(thw);
		}finally{
			eMsStringTokenizer.recycleInstance(tokenDomainString);
			tokenDomainString = null;
			
			eMsStringBuffer.recycleInstance(buffer);
			buffer = null;
			
		}
		return cacheFileName;
	}
	
	
	/**
	 * 공통에라처리
	 * @param type
	 * @param thw
	 */
	public void setError(int type, Throwable thw)
	{
    	// The error TTL in isValidTime() counts from this timestamp. countErrorRaise is cleared
    	// only by init() or by that TTL expiring.
    	SEARCH_TIME = System.currentTimeMillis();
		ERROR = thw;
		ERROR_TYPE = type;
		countErrorRaise++;
	}
	
	public int getError_type()
	{
		return ERROR_TYPE;
	}  
	
	public int getCountErrorRaise()
	{
		return countErrorRaise;  //발생 횟수 연속적에라 발생한다면 
	}
	
	public Throwable getError()
	{
		return ERROR;
	}
	
	public boolean isError()
	{
		if(ERROR != null) return true; 
		return false;
	}
	
	
	public boolean isValidTime() 
	{
		// Expiry rules: an error result expires SEARCH_ERROR_DOMAIN_TTL after setError(). A
		// success result expires SEARCH_SUCCESS_DOMAIN_TTL after SEARCH_TIME. When LOOKUP_DAY_FLAG
		// is set, an expired success result gets a grace period tied to the LOOKUP_DAY_HH24 hour.
		if(log.isDebugEnabled())log.debug(new StringBuilder("[MXSearchResult_isValidTime]").append(toString()).append("[term_ttl]").append(SEARCH_TIME).append("[isError]").append(isError()).toString());
		if(isError()){//에러 timeout 일때는 fixed 
			if(log.isDebugEnabled()) log.debug(new StringBuilder("[isValidTime]... isError! [").append(Cal.getDate()).append("][LOOKUP_DAY_HH24=>").append(LookupCacheManager.LOOKUP_DAY_HH24).append("][").append(Cal.getDate(SEARCH_TIME+LookupCacheManager.SEARCH_ERROR_DOMAIN_TTL)).append("]").toString());
			// When the error TTL has run out, countErrorRaise starts again from zero. Errors after
			// this point are then counted as a new run.
			boolean re_flag =(SEARCH_TIME+LookupCacheManager.SEARCH_ERROR_DOMAIN_TTL) > System.currentTimeMillis() ;
			if(re_flag == false) countErrorRaise = 0;
			return re_flag;
		}//에러할때는 
		// After clear(), SEARCH_TIME is Long.MIN_VALUE. Adding a positive TTL still leaves a value
		// far below the current time, so the result reads as expired.
		long term_ttl = SEARCH_TIME + LookupCacheManager.SEARCH_SUCCESS_DOMAIN_TTL;
		
		if(term_ttl > System.currentTimeMillis()){
			
			if(log.isDebugEnabled())log.debug(new StringBuilder("[isValidTime]... use ok! [").append(Cal.getDate()).append("][LOOKUP_DAY_HH24=>").append(LookupCacheManager.LOOKUP_DAY_HH24).append("][").append(Cal.getDate(term_ttl)).append("]").toString());
			return true;				
			
		}else if(LookupCacheManager.LOOKUP_DAY_FLAG){
			
			int now_hh = 0;
			int now_day = 0;
			int term_hh = 0;
			int term_day = 0;
			 
			//1. 만들어진 일시가 HH24라면... 그 다음날 HH24 전이면 완전 사용.
			term_hh = Integer.parseInt(Cal.getHour(term_ttl));
			// Grace rule 1: the expiry time's hour is past LOOKUP_DAY_HH24 and the expiry falls on
			// today's day-of-month. Example: HH24 = 6, expiry at 22:00 today, so the result is
			// still valid.
			if(term_hh > LookupCacheManager.LOOKUP_DAY_HH24){
	 
				now_day = Integer.parseInt(Cal.getDay());
				term_day= Integer.parseInt(Cal.getDay(term_ttl));
				if(term_day == now_day){
					if(log.isDebugEnabled())log.debug(new StringBuilder("[isValidTime_do_next_day]... use ok! [").append(Cal.getDate()).append("][LOOKUP_DAY_HH24=>").append(LookupCacheManager.LOOKUP_DAY_HH24).append("][").append(Cal.getDate(term_ttl)).append("]").toString());
					return true;
				}
			}
			
			//2. 만들어진 일시일이 digeste 주기가 아닐경우 한번 이상 사용된 domain 에 대해서 HH24 전에 적용
			now_hh = Integer.parseInt(Cal.getHour());
			if(log.isDebugEnabled())log.debug(new StringBuilder("[isValidTime_do__today]...[").append(Cal.getDate()).append("][LOOKUP_DAY_HH24=>").append(LookupCacheManager.LOOKUP_DAY_HH24).append("][").append(Cal.getDate(term_ttl)).append("]").append(now_hh < LookupCacheManager.LOOKUP_DAY_HH24).toString());
			// Grace rule 2: any expired result stays valid while the current hour is before
			// LOOKUP_DAY_HH24.
			if(now_hh < LookupCacheManager.LOOKUP_DAY_HH24 )return true;  
			
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * Success domain 인경우만 사용되는것이므로 success 만 체크함
	 * @return
	 */
	public boolean isValidTimeSucc(long search_time) 
	{
		
		// This uses the same rules as the success branch of isValidTime(). The search time is
		// passed in and the error state is ignored.
		long term_ttl = search_time + LookupCacheManager.SEARCH_SUCCESS_DOMAIN_TTL;
		if(log.isDebugEnabled())log.debug(new StringBuilder("[MXSearchResult_isValidTimeSucc]").append(toString()).append("[term_ttl]").append(term_ttl).append("[isError]").append(isError()).toString());
		if(term_ttl > System.currentTimeMillis()){ 
			
			return true;	
			
		}else if(LookupCacheManager.LOOKUP_DAY_FLAG){
			
			int now_hh = 0;
			int now_day = 0;
			int term_hh = 0;
			int term_day = 0;
			
			//1. 만들어진 일시가 HH24라면... 그 다음날 HH24 전이면 완전 사용.
			term_hh = Integer.parseInt(Cal.getHour(term_ttl));
			if(term_hh > LookupCacheManager.LOOKUP_DAY_HH24){
	
				now_day = Integer.parseInt(Cal.getDay());
				term_day= Integer.parseInt(Cal.getDay(term_ttl));
				if(term_day == now_day){
					if(log.isDebugEnabled())log.debug(new StringBuilder("[isValidTimeSucc_do_next_day]... use ok! [").append(Cal.getDate()).append("][LOOKUP_DAY_HH24=>").append(LookupCacheManager.LOOKUP_DAY_HH24).append("][").append(Cal.getDate(term_ttl)).append("]").toString());
					return true;
				}
			}
			
			//2. 만들어진 일시일이 digeste 주기가 아닐경우 한번 이상 사용된 domain 에 대해서 HH24 전에 적용
			now_hh = Integer.parseInt(Cal.getHour());
			if(log.isDebugEnabled())log.debug(new StringBuilder("[isValidTimeSucc_do__today]...[").append(Cal.getDate()).append("][LOOKUP_DAY_HH24=>").append(LookupCacheManager.LOOKUP_DAY_HH24).append("][").append(Cal.getDate(term_ttl)).append("]").append(now_hh < LookupCacheManager.LOOKUP_DAY_HH24).toString());
			if(now_hh < LookupCacheManager.LOOKUP_DAY_HH24 )return true;  
			
			return false;
		}else{
			return false;
		}
	}


	public void init(int initialCapacity)
	{
		// Existing entries are reset before the array is replaced. SEARCH_TIME is not set here.
		if(mxDomain != null) clear();
		
		mxDomain = new MXDomain[initialCapacity];
		for(int i = 0; i < initialCapacity; i++ ) mxDomain[i] = new MXDomain();
		size = initialCapacity; ///실제 사이즈로 
		
		// This clears the cached toString() text and any previous error.
		fullName=null;
		ERROR =null;
		ERROR_TYPE= Integer.MIN_VALUE;;
		countErrorRaise=0; //다시 제로
	}


	public void clear()
	{
		for(int i = 0 ; i < size ; i++)
			mxDomain[i].reset();
		
		fullName = null;
		SEARCH_TIME = Long.MIN_VALUE;
	}
	
	
	public synchronized void set(int idx, String domain, int ip)
	{
		mxDomain[idx].setHost(domain);
		mxDomain[idx].setIp(ip);
	}
	
	public long getErrorTime(int idx)
	{
		return mxDomain[idx].getErrorTime();
	}
	
	public synchronized void setMXError(int idx, long errorTime)
	{
		// The count and timestamp recorded here drive the skip and re-enable rules in
		// getTargetIndex().
		mxDomain[idx].setErrorCnt(mxDomain[idx].getErrorCnt() + 1);
		mxDomain[idx].setErrorTime(errorTime);
	}
	public synchronized void resetMXError(int idx)
	{
		mxDomain[idx].setErrorTime(-1L);
		mxDomain[idx].setErrorCnt(0);
	}
	
	public synchronized int getMXErrorCnt(int idx)
	{
		return mxDomain[idx].getErrorCnt();
	}
	
	
	/**
	 * 처리 대상 SERVER의 index값을 얻는다. 대상이 없으면 -1을 반환한다.
	 * 
	 * 2검색 리스트중 1레벨에서 에러가 발생하면 2레벨로 이동 
	 * @param AGENT_INDEX QUERY 처리를 요청한 AGENT의 index값
	 * @param SERVER_INDEX 검색된 결과중 그 어떤 1레벨에서도 없을 경우 2레벨로 이동된다. rotation이며 reference synchronize된다.
	 * 
	 */
	public int getTargetIndex(int AGENT_INDEX, int SERVER_INDEX)
	{
		// Only a SERVER_INDEX larger than size yields -1. A value equal to size goes on and is
		// clamped below.
		if(size < SERVER_INDEX) return -1;  //데이타가 없을경우
		int TARGET_INDEX = 0;  //지정대상
		
		// Indexes past the first level map straight to SERVER_INDEX - 1. Example: with 3
		// first-level entries, SERVER_INDEX 4 targets entry 3.
		if(SERVER_INDEX > INDEX_OF_FIRST_REFERENCE_SEQUENCE) {  //1레벨에서 에러가 난 번호의 2레벨이라면 1을 감소하여 직접 지정
			if(log.isDebugEnabled())LookupCacheManager.log(new StringBuilder("DNSList - TARGET direct IDX:").append(String.valueOf(SERVER_INDEX -1)).toString());
			TARGET_INDEX = SERVER_INDEX -1;
		}else {
			if(log.isDebugEnabled())LookupCacheManager.log(new StringBuilder("DNSList - TARGET rotate IDX:").append((AGENT_INDEX + SERVER_INDEX) % INDEX_OF_FIRST_REFERENCE_SEQUENCE).toString());
			// Spreads agents across the first level. Example: agent 5, server 1, 3 entries gives
			// (5+1)%3 = 0. This needs INDEX_OF_FIRST_REFERENCE_SEQUENCE > 0, since a zero divisor
			// throws ArithmeticException.
			TARGET_INDEX = (AGENT_INDEX + SERVER_INDEX) % INDEX_OF_FIRST_REFERENCE_SEQUENCE;
		}
		
		// Clamp to 0..size-1. With size 0 the result is 0.
		TARGET_INDEX = TARGET_INDEX < size ? TARGET_INDEX: size-1;
		TARGET_INDEX = TARGET_INDEX < 0 ? 0 : TARGET_INDEX;
		
		return TARGET_INDEX;
		
	}
	
	public synchronized int getTargetIndex()
	{
		int TARGET_INDEX = -1;
		//보유한 mx서버 도메인 중에 에러가 발생하지 않은 도메인을 선택한다.
		//에러가 있는 도메인은 DISABLED_TIME_OF_MX가 경과되기 전까지는 선택하지 않는다.
		
		//INDEX_OF_FIRST_REFERENCE_SEQUENCE만큼 검색하여 선택
		for(int i = 0; i < INDEX_OF_FIRST_REFERENCE_SEQUENCE; i++)
		{
			// Wrap before use so the rotation stays inside the first-level range. Each first-level
			// entry is tried at most once per call.
			domainIndex %= INDEX_OF_FIRST_REFERENCE_SEQUENCE; 
			TARGET_INDEX = domainIndex++;
			
    		// An entry with 100 errors or fewer is chosen at once. The disabled window is checked
    		// only above that count.
    		if(getMXErrorCnt(TARGET_INDEX) <= 100)
    			break;
    		
    		// Once DISABLED_TIME_OF_MX has passed since the last error, the counters are cleared
    		// and the entry is used again.
    		if((getErrorTime(TARGET_INDEX) + eMsLocale.DISABLED_TIME_OF_MX) <= System.currentTimeMillis()){
    			resetMXError(TARGET_INDEX);
    			break;
    		}
    		
    		//1레벨의 도메인 중 선택할 수 있는 도메인이 없는 경우
    		if(INDEX_OF_FIRST_REFERENCE_SEQUENCE > 0){
				// The disabled entry is logged and the loop moves on. If every entry is disabled,
				// or there are no first-level entries, the method returns -1.
				DisabledMXLogger.put(new StringBuilder(String.valueOf(mxDomain[TARGET_INDEX].getHost())).append(" is disabled. Use Next mxDomain. ErrorCount : ").append(mxDomain[TARGET_INDEX].getErrorCnt()).append(", ErrorTime : ").append(mxDomain[TARGET_INDEX].getErrorTime()).toString());
				TARGET_INDEX = -1;
			} 
    		//reserved
    		else if (INDEX_OF_FIRST_REFERENCE_SEQUENCE == 1){
    			DisabledMXLogger.put(new StringBuilder(String.valueOf(mxDomain[TARGET_INDEX].getHost())).append(" is disabled. ErrorCount : ").append(mxDomain[TARGET_INDEX].getErrorCnt()).append(", ErrorTime : ").append(mxDomain[TARGET_INDEX].getErrorTime()).toString());
    			TARGET_INDEX = -1;
    			return TARGET_INDEX;
    		} 
		}
		return TARGET_INDEX;
	}
	
	public int getDomainSize()
	{
		return mxDomain.length;
	}
	
	/**
	 * index에 해당하는 도메인값을 반환한다.
	 * @param idx
	 * @return
	 */
	public synchronized String getDomain(int idx)
	{
		return mxDomain[idx].getHost();
	}
	
	/**
	 * index에 해당하는 아이피값을 반환한다.
	 * @param idx
	 * @return
	 */
	public synchronized int getIP(int idx)
	{
		return mxDomain[idx].getIp();
	}
	
	/**
	 * domain:(mx1/ip1)(mx2/ip2)(mx3/ip3)
	 * 형태로 출력한다.
	 * @return
	 */
	public synchronized String toString()
	{
		// The text is cached until clear() or init(). It shows either every entry or the error,
		// never both.
		if(fullName != null) return fullName;
		
		StringBuffer buffer = null;
		try{
			buffer = new StringBuffer();
			buffer.append(TARGET_DOMAIN);
			buffer.append(":");
			
			if(isError() == false){
				for(int i = 0 ; i < this.size ; i++)
				{
					buffer.append("(");
					buffer.append(mxDomain[i].getHost());
					buffer.append("/");
					buffer.append(LookupUtil.getIntIPToString(mxDomain[i].getIp()));
					buffer.append(")");
				}
			}else{
				buffer.append(ERROR.toString());
			}
			
			fullName = buffer.toString();
		}finally{
			buffer = null;
		}
		
		return fullName;
	}
}

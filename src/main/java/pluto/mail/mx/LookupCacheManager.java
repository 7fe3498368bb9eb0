/*
 * Holds process-wide MX lookup settings and the per-domain result map as static state, filled by
 * init from a Properties object. init starts one scheduled monitor instance and reads the optional
 * relay server, the resolver list, the TTLs and an optional hosts file. It then calls
 * DiskCacheController.init, and every other method relies on init having run. getMXSearchResult
 * hands out one shared MXSearchResult per domain, isInvalidDomain reads those entries to report
 * repeated errors, and log sends text to a LogChannel or to slf4j.
 */
package pluto.mail.mx;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.net.NetAddress;
import pluto.schedule.ScheduledMonitor;
import pluto.util.eMsStringTokenizer;

public class LookupCacheManager extends ScheduledMonitor
{
	private static final Logger			log = LoggerFactory.getLogger(LookupCacheManager.class);

	/**
	 * Created and started by the first init call only; later calls reuse it, and unload closes it.
	 */
	static LookupCacheManager 					instance = null;
	private static LogChannel 					LOG_CHANNEL = null;

	/**
	 * The number of recorded errors a domain needs before isInvalidDomain returns its cached
	 * error.
	 */
	public static int SEARCH_ERROR_DIRECT_SEARCH_COUNT = 3;
	/**
	 * Defaults are 600000 ms (10 minutes) for errors and 6*3600000 = 21600000 ms (6 hours) for
	 * successes. init replaces them when the properties parse as longs.
	 */
	protected static long SEARCH_ERROR_DOMAIN_TTL = 600000L;
	protected static long SEARCH_SUCCESS_DOMAIN_TTL = 6*3600000L;
	protected static boolean LOOKUP_DAY_FLAG = false;
	protected static int LOOKUP_DAY_HH24 = 1;

	private static boolean RELAY_SERVER_PRESENT = false;
	private static MXSearchResult RELAY_MX_SEARCH_RESULT = null;
	public static InetAddress[]	DNS_RESOLVER_LIST = null;
	public static String RELAY_HOST_AFTER_DNS = null;
	/**
	 * The dns.relay.server address packed by LookupUtil.getIntIPToInetInt; it stays 0 while that
	 * property is absent.
	 */
	public static int RELAY_HOST_AFTER_DNS_IP = 0;
	protected static final String RELAY_TEST_DNS = "test.relay.example";

	//hosts파일 정보
	public static Properties RELAY_DNS_HOSTS = new Properties();		
	protected static String HOSTS_PATH = "/etc/hosts";
	public static boolean RELAY_DNS_HOSTS_ACTIVE = false;

	/**
	 * Per-domain results; every init call replaces this with an empty ConcurrentHashMap.
	 */
	static Map<String, MXSearchResult> HASH_MX_SEARCH_RESULT = null;

	/**
	 * Reapplies every setting on each call. Because the result map is recreated, results cached
	 * before a repeated init are dropped. A missing server.list or a non-numeric lookup.day.hh24
	 * stops init with an exception.
	 */
	public static final synchronized void init(Object tmp) throws Exception
	{
		if(instance==null)
		{
			instance = new LookupCacheManager();
			instance.start();
		}
		Properties prop = (Properties)tmp;
		//log
		String sChannelID = prop.getProperty("logger");
		if(sChannelID != null) LOG_CHANNEL = LogChannelContainer.get(sChannelID);		
		String RELAY_SERVER_IP = prop.getProperty("relay.server");
		// When eMsLocale.MGS_FLAG is set, eMsLocale.MGS_SERVER takes the place of relay.server.
		if(eMsLocale.MGS_FLAG) RELAY_SERVER_IP = eMsLocale.MGS_SERVER;
		RELAY_HOST_AFTER_DNS = prop.getProperty("dns.relay.server",null);
		if(RELAY_HOST_AFTER_DNS!=null)
		{
			int[] ips = NetAddress.getIntArray(RELAY_HOST_AFTER_DNS);
			RELAY_HOST_AFTER_DNS_IP = LookupUtil.getIntIPToInetInt(ips[0],ips[1],ips[2],ips[3]);
			// Once the address is packed, the configured host is replaced by the fixed
			// RELAY_TEST_DNS name.
			RELAY_HOST_AFTER_DNS = RELAY_TEST_DNS;
		}
		RELAY_SERVER_PRESENT = RELAY_SERVER_IP!=null;
		if(RELAY_SERVER_PRESENT)
		{
			int[] ips = NetAddress.getIntArray(RELAY_SERVER_IP);
			int iIP = LookupUtil.getIntIPToInetInt(ips[0],ips[1],ips[2],ips[3]);
			RELAY_MX_SEARCH_RESULT = new MXSearchResult(RELAY_SERVER_IP);
			// Both slots hold the same relay address.
			RELAY_MX_SEARCH_RESULT.init(2);//min max 
			RELAY_MX_SEARCH_RESULT.set(0,RELAY_SERVER_IP,iIP);
			RELAY_MX_SEARCH_RESULT.set(1,RELAY_SERVER_IP,iIP);
		}
		String tmplist = prop.getProperty("server.list");
		if(tmplist==null)
		{
			throw new RuntimeException("server.list parameter is not set");
		}
		eMsStringTokenizer TOKEN = new eMsStringTokenizer(tmplist,",");
		List<String> list = new LinkedList<>();
		while(TOKEN.hasMoreTokens())
		{
			list.add(TOKEN.nextToken());
		}
		DNS_RESOLVER_LIST = new InetAddress[list.size()];
		for(int i=0;i<list.size();i++)
		{
			// Each comma-separated token of server.list becomes one resolver address, kept in the
			// order given.
			DNS_RESOLVER_LIST[i] = NetAddress.getInetAddress(list.get(i).toString());
		}
		String tmpLookupSuccessTTL = prop.getProperty("lookup.success.ttl");
		try
		{
			// A missing property makes Long.parseLong(null) throw NumberFormatException. The
			// exception is logged and the current value is kept.
			SEARCH_SUCCESS_DOMAIN_TTL = Long.parseLong(tmpLookupSuccessTTL);
		}
		catch(Exception e)
		{
			log.error("LookupContainer {}", "default value setting error", e);
		}

		String tmpLookupFailTTL		  = prop.getProperty("lookup.error.ttl");
		try
		{
			SEARCH_ERROR_DOMAIN_TTL = Long.parseLong(tmpLookupFailTTL);
		}
		catch(Exception e)
		{
			log.error("LookupContainer {}", "default value setting error", e);
		}

		LOOKUP_DAY_FLAG				  = "Y".equals(prop.getProperty("lookup.day.flag","N"));
		LOOKUP_DAY_HH24				  = Integer.parseInt(prop.getProperty("lookup.day.hh24","01"));
		HASH_MX_SEARCH_RESULT = new ConcurrentHashMap<>();
		
		//hosts파일 정보 load
		HOSTS_PATH = prop.getProperty("hosts.path",null);
		// Without hosts.path the field becomes null and no hosts file is read, even though it
		// starts as /etc/hosts.
		if(HOSTS_PATH!=null)
		{
			FileReader oFileReader = null;
			BufferedReader oReader = null;
			String sLine = "";
			String sIP = "";
			try
			{
				//파일을 오픈
				oFileReader = new FileReader(HOSTS_PATH);
				oReader = new BufferedReader(oFileReader);
				
				//파일 내용중 #이하거 까지는 제거
				while((sLine=oReader.readLine())!=null)
				{
					if(sLine.indexOf("#") > -1) sLine = sLine.substring(0,sLine.indexOf("#"));

					//문자열의 앞 뒤 공백제거
					sLine = sLine.trim();

					//문자열의 탭을 공백으로 변환
					sLine=sLine.replace('\t',' ');

					int idx1 = -1;
					int idx2 = -1;
					int status = 0;
					String sTmp = "";
					int nIP = -1;
					
					//문자열의 길이가 7이하면 의미 없음
					if(sLine.length() > 7)
					{

						// 문자열 총길이 내에서 파싱한다
						while ( (idx1 = sLine.indexOf(" ",idx2+1)) != -1 ) {
							// 시작위치 (idx2+1) 부터 빈칸를 발견한 위치인 idx1 까지 토큰 값 저장
							sTmp = sLine.substring(idx2+1, idx1);
							
							// 토큰 길이가 2 미만이면 건너뛴다
							if (sTmp.length() < 2)
							{
								idx2 = idx1;
								continue;
							}
					
							// 현재 상태 판단
							if ((status == 0))
							{
								sIP = sTmp;
								
								// IP를 int 형으로 변환.
								int[] ips = NetAddress.getIntArray(sIP);
								nIP = LookupUtil.getIntIPToInetInt(ips[0],ips[1],ips[2],ips[3]);			
								status = 1;
							}
							else
							{
								RELAY_DNS_HOSTS.setProperty(sTmp,String.valueOf(nIP));
							}
					
							idx2 = idx1;
						}
				
						// 마지막 토큰 추출.
						if (idx2 < sLine.length()) {
							sTmp  = sLine.substring(idx2+1,sLine.length());	
							RELAY_DNS_HOSTS.setProperty(sTmp, String.valueOf(nIP));
						}
					}
				}
				// Set only when the whole file was read without an exception; a failure is logged
				// and does not set it.
				RELAY_DNS_HOSTS_ACTIVE = true;
			}
			catch (Exception e)
			{
				log.error(" Hosts File Is Not Found ", e);				
			}
			finally
			{
				if ( oReader != null )
				{
					try { oReader.close(); } catch(Exception e) { }
				}

				if ( oFileReader != null )
				{
					try { oFileReader.close(); } catch ( Exception e ) {  }
				}
			}
		}
		// Runs last, so disk-cache directory errors appear only after all lookup settings have
		// been applied.
		DiskCacheController.init(tmp);
	}



	public int getDnsResolverSize()
	{
		return DNS_RESOLVER_LIST.length;
	}
	public static synchronized void unload()
	{
		instance.close();
	}

	public static synchronized void setLogChannel(LogChannel channel)
	{
		LOG_CHANNEL = channel;
	}
	/**
	 * Synchronized so that writes from different threads reach the channel one at a time. Without
	 * a channel, the text goes to slf4j at info level behind a notice.
	 */
	public static synchronized void log(String logStr)
	{
		if(LOG_CHANNEL ==null)
		{
			log.info(new StringBuilder("log channel is null").append(logStr).toString());
		}
		else
		{
			try
			{
				LOG_CHANNEL.write(logStr);
			}
			catch(Exception e)
			{
				log.error("log write error", e);
			}
		}
	}
	public static synchronized void log(Throwable thr)
	{
		if(LOG_CHANNEL ==null)
		{
			log.info("log channel is null", thr);
		}
		else
		{
			try
			{
				LOG_CHANNEL.write(thr);
			}
			catch(Exception e)
			{
				log.error("LookupContainer {}", "log write error", e);
			}
		}
	}
	/**
	 * Returns the fixed two-entry relay result when relay.server or the MGS override was
	 * configured; otherwise it returns null.
	 */
	public static final synchronized MXSearchResult getMXrelayInfo()
	{
		if(RELAY_SERVER_PRESENT) return RELAY_MX_SEARCH_RESULT;
		return null;
	}


	/**
	 * Synchronized, so the lookup and insert create at most one MXSearchResult per domain, and
	 * callers share that instance. A null domain throws NullPointerException from
	 * ConcurrentHashMap.
	 */
	public static final synchronized MXSearchResult getMXSearchResult(String domain)
	{

		MXSearchResult result = HASH_MX_SEARCH_RESULT.get(domain);
		if(result==null)
		{
			result = new MXSearchResult(domain);
			HASH_MX_SEARCH_RESULT.put(domain,result);
		}
		return result;
	}


	/**
	 * With a relay configured, this always returns null. Otherwise it returns the cached error
	 * only when the entry is in error, isValidTime holds and the error count has reached
	 * SEARCH_ERROR_DIRECT_SEARCH_COUNT. With the default of 3, a count of 2 gives null and a count
	 * of 3 gives the error.
	 */
	public static Throwable isInvalidDomain(String domain)
	{
		//NOT CHECK FOR RELAY INFO
		if(RELAY_SERVER_PRESENT) return null;
		
		Object dummy = HASH_MX_SEARCH_RESULT.get(domain);
		if(dummy==null) 
		{
			return null;
		}
		
		//오류 상태가 유효하면 오류를 돌려준다
		MXSearchResult tmpList = (MXSearchResult)dummy;
		if(tmpList.isError()&& tmpList.isValidTime())
		{			
			if(tmpList.getCountErrorRaise() >= SEARCH_ERROR_DIRECT_SEARCH_COUNT)
			{
				return tmpList.getError();
			}
		}
		return null;
	}
	
	public void touch(String domain)
	{
	}
	
	LookupCacheManager()
	{
		// Runs the monitor check every DEFAULT_INTERVAL (60000 ms).
		super(DEFAULT_INTERVAL);
	}
	@Override
	protected void check() throws Exception
	{
	}
}

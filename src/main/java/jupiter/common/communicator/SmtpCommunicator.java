/*
 * An abstract SMTP client that sends one message through numbered protocol steps over the socket
 * it inherits from SocketReaderAgent, and records each outcome in a shared SendState instead of
 * throwing. connect resolves and refreshes the cached MX list for a domain, may swap in relay
 * hosts or IPs, opens a socket and reads the greeting. Callers then issue step for HELO, MAIL
 * FROM, RCPT, DATA, the body and QUIT, checking sendState after each call. CURR_STEP keeps the
 * last step tried, which closeConnection and resultLog read; resultLog writes the result into a
 * shared Composer under its lock and may queue the spool entry for retry.
 */
package jupiter.common.communicator;

import freemarker20.template.SimpleHash;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.CodeAnalizer;
import pluto.lang.eMsLocale;
import pluto.log.Composer;
import pluto.log.FailedMailLogger;
import pluto.log.Log;
import pluto.log.SmtpLogger;
import pluto.mail.SendState;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.LookupUtil;
import pluto.mail.mx.MXSearchResult;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.mgs.util.TimeBasedSequenceIdFactory;
import pluto.net.SocketReaderAgent;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;

import venus.spool.common.basic.SpoolingManager;

/**
 * Subclasses supply log(String); every outcome of connect and step is read from sendState, since
 * neither reports failure by exception except for a non-numeric step string or a null extra passed
 * to MAIL FROM, RCPT or the body step.
 */
public abstract class SmtpCommunicator extends SocketReaderAgent implements Log {
	
	private static final Logger log = LoggerFactory.getLogger(SmtpCommunicator.class);
	
	/**
	 * Reset at the start of each connect and step. Codes set here: "00" success, "20" unknown
	 * host, "80" no host connected, "90" DNS, network or system error, "95" unrecognised reply,
	 * "99" unknown step, or the analyzer's own code.
	 */
	protected SendState      sendState = new SendState();
	
	protected String domain        = null;

	protected Object RCPT_TO       = null;
	
	/* 에러발생시 중단된 단계까지를 기록하는 필드 */
	protected short CURR_STEP      = -1;
	/**
	 * One shared instance from getComposerInstance; resultLog holds its lock while filling and
	 * handing it off.
	 */
	protected Composer composer      =null;
	protected int AGENT_IDX          = 0;
	
	/* 각 단계별 타임아웃 시간을 개별적으로 관리하기 위하여 */
	public int INSTANCE_TIMEOUT_CONNECT  = eMsLocale.TIMEOUT_CONNECT;
	public int INSTANCE_TIMEOUT_INIT     = eMsLocale.TIMEOUT_INIT;
	public int INSTANCE_TIMEOUT_HELO     = eMsLocale.TIMEOUT_HELO;
	public int INSTANCE_TIMEOUT_MAILFROM = eMsLocale.TIMEOUT_MAILFROM;
	public int INSTANCE_TIMEOUT_RCPT     = eMsLocale.TIMEOUT_RCPT;
	public int INSTANCE_TIMEOUT_DATAINIT = eMsLocale.TIMEOUT_DATAINIT;
	public int INSTANCE_TIMEOUT_DATABLOCK= eMsLocale.TIMEOUT_DATABLOCK;
	public int INSTANCE_TIMEOUT_RSET     = eMsLocale.TIMEOUT_RSET;
	
	/**
	 * Reused scratch space: connect gathers connection failures in it and resultLog encodes the
	 * member id in it; both clear it first.
	 */
	protected StringBuffer TMP_BUFFER = null;
	
	protected static final boolean STEP_DEBUG = false;
	
	/**
	 * Supplies POST_ID for the sequence step and MAIL_BASE_CHAR_SET for encoding commands, falling
	 * back to eMsLocale.MAIL_BASE_CHAR_SET.
	 */
	protected SimpleHash _MEMBER_HASH_ = new SimpleHash();

	public SmtpCommunicator() throws Exception { this(false); }
	
	public SmtpCommunicator(boolean regist) throws Exception {
		super(regist);
		TMP_BUFFER = new StringBuffer(256);
		composer = Composer.getComposerInstance();
	}
	
/*************************************************************
 * 개별단계에 대한 타임아웃 속성 변경 메소드
 *************************************************************/
	public void setTIMEOUT_CONNECT(int timeout)  { INSTANCE_TIMEOUT_CONNECT=timeout; }
	public void setTIMEOUT_INIT(int timeout) { INSTANCE_TIMEOUT_INIT=timeout;       }
	public void setTIMEOUT_HELO(int timeout) { INSTANCE_TIMEOUT_HELO=timeout;       }
	public void setTIMEOUT_MAILFROM(int timeout) { INSTANCE_TIMEOUT_MAILFROM=timeout; }
	public void setTIMEOUT_RCPT(int timeout) { INSTANCE_TIMEOUT_RCPT=timeout;       }
	public void setTIMEOUT_DATAINIT(int timeout) { INSTANCE_TIMEOUT_DATAINIT=timeout; }
	public void setTIMEOUT_DATABLOCK(int timeout) { INSTANCE_TIMEOUT_DATABLOCK=timeout; }
	public void setTIMEOUT_RSET(int timeout) { INSTANCE_TIMEOUT_RSET=timeout;        }

	protected void step ( short step , String extra , String domain , String que_step ) {
		step(step, extra, domain, Integer.parseInt(que_step));
	}
	/**
	 * que_step is not read in the body shown; domain is passed on to the reply analyzer.
	 */
	protected void step ( short step , String extra , String domain , int que_step ) {
 		CURR_STEP = step;
		sendState.reset();    
 		
		int               amountTimeout;
		String  send_string    = null;
		String  initial        = null;
		switch ( step ) {
			case 2:
				initial        = "INIT";
				amountTimeout  = INSTANCE_TIMEOUT_INIT;
				break;
			case 3:
				initial        = "HELO";
				amountTimeout  = INSTANCE_TIMEOUT_HELO;
				send_string    = new StringBuilder("HELO ").append(extra).toString();
				break;		
			case 4:
				initial        = "MAILFROM";	
				amountTimeout  = INSTANCE_TIMEOUT_MAILFROM;
				send_string    = "MAIL FROM: <".concat(extra).concat(">");
				break;		
			case 5:
				initial        = "RCPT";	
				amountTimeout  = INSTANCE_TIMEOUT_RCPT;
				send_string    = "RCPT TO: <".concat(extra).concat(">");
		    			
				break;		
			case 6:
				initial        = "DATAINIT";	
				amountTimeout  = INSTANCE_TIMEOUT_DATAINIT;
				send_string    = "DATA";;
				break;		
			case 7:
				initial        = "DATABODY";	
				amountTimeout  = INSTANCE_TIMEOUT_DATABLOCK;
				// extra must hold the whole message; the appended CRLF and dot form the SMTP
				// end-of-data line.
				send_string    = extra.concat("\r\n.");
				break;		
			case 8:
				initial        = "QUIT";
				send_string    = "QUIT";
				amountTimeout  = INSTANCE_TIMEOUT_RSET;
				break;		
			case 97:
				// The sequence is stored in sendState so it survives until the next reset and can
				// be handed to resultLog as mgsSeq.
				String mgs_seq = TimeBasedSequenceIdFactory.seq(_MEMBER_HASH_.getAsString("POST_ID"));
				sendState.setMGS_SEQ(mgs_seq);
				initial        = "SEQ";
				amountTimeout  = INSTANCE_TIMEOUT_HELO;
				send_string = new StringBuilder(String.valueOf(eMsLocale.MGS_SEQ_HEADER)).append(mgs_seq).toString();
				break;
			case 98:
				initial        = "INIT";
				amountTimeout  = INSTANCE_TIMEOUT_INIT;
				send_string    = new StringBuilder(String.valueOf(domain)).append(":").append(25).toString();
				break;		
			case 99:
				initial        = "RSET";
				send_string = "RSET";
				amountTimeout  = INSTANCE_TIMEOUT_RSET;
				break;
			default:
				sendState.set("UNKNOWN COMMAND","99");
	    			return;
		}
		
		String returnCode = null;
		String receiveString = null;
		try {
			// Step 2 has no command: after connect it only reads the server greeting.
			if (step != 2) {
				send(send_string.getBytes(_MEMBER_HASH_.getAsString("MAIL_BASE_CHAR_SET" , eMsLocale.MAIL_BASE_CHAR_SET)));
			}
			
			// The sequence header gets no reply, so step 97 returns without setting a result or a
			// timeout.
			if(step == 97) return;
			
			// Applied before each read, so the per-step setters control how long each phase may
			// wait.
			CONNECTED_SOCKET.setSoTimeout(amountTimeout);
			
			// Reads lines until the analyzer stops answering "continue", which covers multi-line
			// replies; a null read becomes "000 SEND NULL" so the analyzer always gets text.
			do{
				receiveString = receive();
				
				if (receiveString == null) receiveString = "000 SEND NULL";
				// OK인경우 00을 반환한다.
				// continue인 경우 continue를 반환한다.
				// 그외 에러는 에러코드를 반환한다.
				returnCode = CodeAnalizer.searchReturnCode(initial.toLowerCase(), receiveString , domain);
			} while(returnCode != null && returnCode.equals("continue"));
	    		if (returnCode == null) {
	    			sendState.set(new StringBuilder(String.valueOf(initial)).append(" Receive Unknown response => ").append(receiveString).toString(), "95");
	    			return;
	    		}
			if (!returnCode.equals("00")) {
		    sendState.set(new StringBuilder(String.valueOf(initial)).append(" receive[").append(returnCode).append("]").append("=>").append(receiveString).toString(), returnCode);
				return;
			}
	    }
	    catch ( Exception ex ) {
		// A socket timeout is an IOException, so it is reported as NetworkError; both branches
		// give code "90".
		FailedMailLogger.put((new StringBuilder(String.valueOf(Thread.currentThread().getName()))).append(", ").append(getConnectHost()).append(", step : ").append(step).append(", time : ").append(getElapsedTime()).toString());
		if (ex instanceof IOException) {
			sendState.set(new StringBuilder(String.valueOf(initial)).append(" receive[").append(ex.toString()).append("]=>550  NetworkError").toString(), "90");
		} else {
			sendState.set(new StringBuilder(String.valueOf(initial)).append(" receive[").append(ex.toString()).append("]=>550  SystemError").toString(), "90");
		}
		return;
	    }

	    // On success the server's last reply line is kept as the message.
	    sendState.set(receiveString, "00");
	}

	/**
	 * The step string is passed as que_step to step and parsed there, so a non-numeric value
	 * throws NumberFormatException out of connect.
	 */
	protected void connect(String domain, String step) {
		
		 
		this.domain = domain;
		CURR_STEP = 1;
		sendState.reset();

		MXSearchResult __TARGET_DNS_LIST__ = LookupCacheManager.getMXSearchResult(domain);
		MXSearchResult RELAY_SERVER_LIST   = null;
		if ( eMsLocale.MGS_FLAG ) {
			RELAY_SERVER_LIST = LookupCacheManager.getMXrelayInfo();
		}
		
		// The cached result is shared across threads, so the refresh check and touch run under its
		// monitor.
		synchronized( __TARGET_DNS_LIST__ ) {
			if(log.isDebugEnabled()) log.debug(new StringBuilder("[__TARGET_DNS_LIST__]").append(__TARGET_DNS_LIST__.toString()).append("/").append(__TARGET_DNS_LIST__.isError()).append("/").append(__TARGET_DNS_LIST__.mxDomain == null).toString());
			if(log.isDebugEnabled()) log.debug(new StringBuilder("[CountErrorRaise]").append(__TARGET_DNS_LIST__.getCountErrorRaise()).toString());
			
			// touch is called when the entry was never resolved, has failed fewer than
			// SEARCH_ERROR_DIRECT_SEARCH_COUNT times, or has outlived its valid time.
			boolean isFirst          = __TARGET_DNS_LIST__.getError_type() == Integer.MIN_VALUE && __TARGET_DNS_LIST__.mxDomain == null;
			boolean isNotOverErrCnt  = __TARGET_DNS_LIST__.isError() && __TARGET_DNS_LIST__.getCountErrorRaise() < LookupCacheManager.SEARCH_ERROR_DIRECT_SEARCH_COUNT;
			boolean isOverValidTime  = !__TARGET_DNS_LIST__.isValidTime();
			if ( isFirst || isNotOverErrCnt || isOverValidTime ) {
				if(log.isDebugEnabled()) log.debug(new StringBuilder("[touch]").append(__TARGET_DNS_LIST__.toString()).toString());
				__TARGET_DNS_LIST__.touch();
			}
		}

		// NameNotKnownException or EOFException gives code "20"; any other lookup error gives
		// "90". CONNECT_HOST is set so logs name the domain.
		if (__TARGET_DNS_LIST__.isError()) {
			Throwable e = __TARGET_DNS_LIST__.getError();
			if ( (e instanceof NameNotKnownException) || (e instanceof EOFException) )  {
				CONNECT_HOST = domain;
				sendState.set(new StringBuilder("550 HostUnknown:").append(e.toString()).toString(), "20");
			} else {
				CONNECT_HOST = domain;
				sendState.set(new StringBuilder("550 DNS Search Error:").append(e.toString()).toString(), "90");
			}
			return;
		}
		
		if(log.isDebugEnabled()) log("try connect");
		
		int TRY_CONNECT_COUNT = 0;
		int TRY_INIT_COUNT = 0;
		int iConnectIndex = -1;
		String __CONNECT_HOST__ = null;
		int __CONNECT_HOST_IP__ = -1;
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append("Connect Fail => ");

		// Connection failures and greeting failures are counted apart; with a limit of 2, up to
		// three of each are tried. The loop also ends when getTargetIndex returns -1.
		while (TRY_CONNECT_COUNT <= eMsLocale.SMTP_CONNECT_TRY_LIMIT &&
		          TRY_INIT_COUNT <= eMsLocale.SMTP_INIT_TRY_LIMIT) {
			/**
			 * MX 호스트 검색에서 가져온 어레이 중에 커넥션이 가능한 호스트가
			 * 있는지를 검색함.
			 */
			iConnectIndex = __TARGET_DNS_LIST__.getTargetIndex();
			if (iConnectIndex == -1) break;
			__CONNECT_HOST__ = __TARGET_DNS_LIST__.getDomain(iConnectIndex);
			__CONNECT_HOST_IP__ = __TARGET_DNS_LIST__.getIP(iConnectIndex);

			if ( LookupCacheManager.RELAY_HOST_AFTER_DNS != null ) {
				__CONNECT_HOST__    = LookupCacheManager.RELAY_HOST_AFTER_DNS;
				__CONNECT_HOST_IP__ = LookupCacheManager.RELAY_HOST_AFTER_DNS_IP;
			}
			
			// Looks up an override IP by the full host, then the last two labels, then the last
			// three; for "mx1.mail.example.org" the keys are the host, "example.org" and
			// "mail.example.org". Values must parse as int, otherwise the resolved IP stays.
			if ( LookupCacheManager.RELAY_DNS_HOSTS_ACTIVE ) {
				String sDomain = "";
				String sIP = "";
				
				sIP = LookupCacheManager.RELAY_DNS_HOSTS.getProperty(__CONNECT_HOST__, "");
				if ( !"".equals(sIP) ) {
					try {
						__CONNECT_HOST_IP__ = Integer.parseInt(sIP);
					} catch (Exception e) {}
				}
				else {
					int idx = __CONNECT_HOST__.lastIndexOf('.');					
					try {sDomain =__CONNECT_HOST__.substring(__CONNECT_HOST__.lastIndexOf('.', idx-1)+1);	sIP = LookupCacheManager.RELAY_DNS_HOSTS.getProperty(sDomain, "");} catch (Exception e) {sIP ="";} 
					if ( !"".equals(sIP) ) {
						try {
							__CONNECT_HOST_IP__ = Integer.parseInt(sIP);
						} catch (Exception e) {}
					}
					else {
						try {
							idx = __CONNECT_HOST__.lastIndexOf('.');
							idx = __CONNECT_HOST__.lastIndexOf('.', idx-1);
							sDomain =__CONNECT_HOST__.substring(__CONNECT_HOST__.lastIndexOf('.', idx-1)+1);	
							sIP = LookupCacheManager.RELAY_DNS_HOSTS.getProperty(sDomain, "");
						} catch (Exception e) {sIP ="";}  
						if ( !"".equals(sIP) ) {
							try {
								__CONNECT_HOST_IP__ = Integer.parseInt(sIP);
							} catch (Exception e) {}
						}
					}
				}
			}			
			long longConnectStartTime = System.currentTimeMillis();
			/**
			 * 접속이 되는 호스트가 있을 경우 커넥션을 시도함.
			 */

			try {
				// With MGS_FLAG the socket goes to the relay's first IP on MGS_PORT, otherwise to
				// the MX IP on port 25.
				if(eMsLocale.MGS_FLAG) {
					connect(__CONNECT_HOST__ , RELAY_SERVER_LIST.getIP(0) ,
							Integer.parseInt(eMsLocale.MGS_PORT) , eMsLocale.TIMEOUT_CONNECT);
				} else {
					connect(__CONNECT_HOST__ , __CONNECT_HOST_IP__ ,
							25, eMsLocale.TIMEOUT_CONNECT);
				}
			} catch ( Exception e ) {
				//메일서버에서 어떠한 에러가 발생할 경우 해당 메일서버에 error 기록
				__TARGET_DNS_LIST__.setMXError(iConnectIndex , System.currentTimeMillis());
				TMP_BUFFER.append(__CONNECT_HOST__);
				TMP_BUFFER.append(":");
				TMP_BUFFER.append(e.toString());
				TMP_BUFFER.append(",");

				if (true) {
				  StringBuilder buffer = new StringBuilder(256);
				  buffer.setLength(0);
				  buffer.append("550 Error:[");
				  buffer.append(__CONNECT_HOST__);
				  buffer.append("#");
				  buffer.append( String.valueOf(TRY_CONNECT_COUNT) );
				  buffer.append("] [");
				  buffer.append( String.valueOf(System.currentTimeMillis() - longConnectStartTime) );
				  buffer.append("] ");
				  buffer.append(e.toString());
				  log(buffer.toString());
				}
				FailedMailLogger.put((new StringBuilder(String.valueOf(Thread.currentThread().getName()))).append(", ").append(getConnectHost()).append(", step : ").append(step).append(", time : ").append(getElapsedTime()).toString());
				// processBlanListHost does nothing here; subclasses may override it to react to
				// refused connections.
				if (e instanceof ConnectException)  processBlanListHost(__CONNECT_HOST__);
				TRY_CONNECT_COUNT++;
				continue;
			}

			// Through the relay the greeting is step 98, which names the real target IP; direct
			// connections just read the greeting.
			if (eMsLocale.MGS_FLAG) {
				step((short)98, null, LookupUtil.getIntIPToString(__CONNECT_HOST_IP__) , step);
			} else {
				step((short)2, null, domain , step);
			}

			// A failed greeting marks the MX and tries again; success leaves the loop.
			if ( sendState.isError() ) {
				__TARGET_DNS_LIST__.setMXError(iConnectIndex , System.currentTimeMillis());
				TRY_INIT_COUNT++;
			} else { break; }
		}

		// Trimming drops the trailing comma of the last "host:error," entry; if no host was tried,
		// it removes the space after "=>".
		if (!isConnect()) {
			// 에러 문자열중 마지막 콤마(",")를 제거하기 위해
			TMP_BUFFER.setLength(TMP_BUFFER.length()-1);
			sendState.set(TMP_BUFFER.toString(),"80");
			return;
		} else if (sendState.isError()) {
			return;
		}

		// Clears the error mark so this MX stays first in line for later sends.
		__TARGET_DNS_LIST__.resetMXError(iConnectIndex);
		sendState.set(null, "00");
	}
	
	protected void processBlanListHost(String hostname) {}
	
	protected void closeConnection() {
		// QUIT is sent only after a step past the greeting, including 97, 98 and 99; its result
		// overwrites sendState.
		if (CURR_STEP > 2) {
			step((short)8, null, domain , 0);
		}

		close();
	}

	public short getErrorType() {
		return sendState.getLogLevel();
	}
	
	protected void resultLog(String[] agentArray, String type, String code , String msg , short logLevel) {
		resultLog(agentArray, type, code , msg , logLevel, null);
	}

	/**
	 * Fills the shared composer from agentArray while holding its lock, so results of concurrent
	 * senders don't mix, then hands it to SmtpLogger.
	 */
	protected void resultLog(String[] agentArray, String type, String code , String msg , short logLevel, String mgsSeq) {
		synchronized(composer.getLock()) {
			composer.setProperty("STYPE"   , agentArray[INDEX_OF_SEND_KIND]);
			composer.setProperty("T_TYPE"  , type);
			composer.setProperty("T_CODE"  , code);
			composer.setProperty("POST_ID" , agentArray[INDEX_OF_POST_ID]);
			TMP_BUFFER.setLength(0);
			DelimConvertor.encodeToBuffer(TMP_BUFFER, agentArray[INDEX_OF_MEMBER_ID]);
			
			composer.setProperty("M_ID"    , TMP_BUFFER.toString());
			composer.setProperty("ROW_ID"  , agentArray[INDEX_OF_ROWID]);
			composer.setProperty("OS"      , agentArray[INDEX_OF_OS]);
			composer.setProperty("NOTI_FLAG", agentArray[INDEX_OF_NOTI_FLAG]);
			composer.setProperty("STEP"    , agentArray[INDEX_OF_STEP]);
			composer.setProperty("T_DATE"  , Cal.getDate());
			composer.setProperty("MX_RECORD" , getConnectHost());
			composer.setProperty("DELAY" , String.valueOf(super.getElapsedTime()));
			composer.setProperty("TOKEN_ID", agentArray[INDEX_OF_EMAIL_ENCRYPT]);
			composer.setProperty("DOMAIN"  , agentArray[INDEX_OF_DOMAIN]);
			composer.setProperty("WORKER"  , getName());
			composer.setProperty("LIST_TABLE"  , agentArray[INDEX_OF_LIST_TABLE]);
			
			
			// Queues the spool entry again only for failures before the body (or on the relay
			// step), at LOG_LEVEL_N_ERROR, when the spool value is longer than one character;
			// steps 97 and 99 never qualify.
			if ((CURR_STEP < 7 || CURR_STEP == 98) && logLevel == LOG_LEVEL_N_ERROR && agentArray[INDEX_OF_SPOOL] != null && agentArray[INDEX_OF_SPOOL].length() > 1) { 
				try { 
					SpoolingManager.registSpool(agentArray[INDEX_OF_SPOOL]); 
					composer.setProperty("ETC_LOG"  , msg.concat("=> Que"));
				} catch ( Exception e ) {  
					log.error( "{} {}", getName() , new StringBuilder("SpoolRegistError:").append( e.toString() ).toString() );  
					composer.setProperty("ETC_LOG"  , msg.concat("=> Que err:").concat( e.toString() ));
				}
			} else {
				composer.setProperty("ETC_LOG"  , msg);
			}
			// MGS_SEQ is set only in relay mode; mgsSeq may be null from the five-argument
			// overload.
			if ( eMsLocale.MGS_FLAG ) {
				composer.setProperty("MGS_SEQ", mgsSeq);
			}
			SmtpLogger.put(composer);
		}
	}
	
	
  
	/**
	 * connect calls this for each failed connection attempt and once before the first attempt when
	 * debug logging is on.
	 */
	@Override
	public abstract void log(String msg) ;

}

/*
 * Resolves one domain's mail exchangers and their addresses and caches them for selection. The
 * constructor parses the domain into an MX/IN Lookup, and refreshMXRecored queries it through a
 * pooled DNSGroupResolver. setMXList normalizes the answers into sorted, priority-prefixed host
 * strings, and setAList resolves each host into SERVER_LIST as ip=host entries. getList then picks
 * an entry, rotating among the addresses of the lowest-priority hosts, while failures are kept in
 * error and error_msg rather than thrown.
 */
package pluto.mail;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.DNS.Lookup;
import org.xbill.DNS.TextParseException;
import pluto.lang.Name;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.PlutoLinkedList;

public class DNSList extends Name {
    private static final Logger log = LoggerFactory.getLogger(DNSList.class);

    private String TARGET_DOMAIN = null;

    public final static int MX_REFERENCE_MAX_SIZE = 4;
    
    /**
     * Set only by the constructor, and true when the domain text cannot be parsed; isError then
     * reports true for the life of the object.
     */
    private boolean PERMANENT_ERROR_FLAG = false;
    
    /**
     * Holds the latest refresh outcome. setMXList clears it only when handed a list, and error_msg
     * is not cleared along with it.
     */
    private boolean error = false;
    private Throwable error_msg = null;
        
    /**
     * Number of SERVER_LIST addresses that belong to hosts sharing the smallest priority. Because
     * MX_LIST is sorted, those addresses come first, and getList rotates over exactly this prefix.
     */
    private int INDEX_OF_FIRST_REFERENCE_SEQUENCE = 0;
    
    /**
     * Holds ip=host strings in MX priority order. It stays null until setAList has run, and
     * getList depends on it.
     */
    private DNSSearchResult SERVER_LIST = null;

    /**
     * Millisecond timestamps of the last refresh. A value of -1 lets the first cycle check pass,
     * and a positive MX value means an MX refresh has completed before.
     */
    private long MX_REFRESH_TIME = 0;
    private long A_REFRESH_TIME = 0;

	/**
	 * Entries look like 0010 mx.host, with the priority zero-padded to four digits so that the
	 * lexical sort matches numeric order.
	 */
	private LinkedList MX_LIST = null; //* string list(ordered)

	private Lookup SEARCH_LOOKUP = null;

	protected DNSList() {
    }

	public DNSList(String domain) {
		super();
		super.setName("DNSList-" + domain);

		log(super.getName() + " create");
		
		if(log.isDebugEnabled()) {
			log.debug("DNSList {}","Start create Instance");
		}

		MX_REFRESH_TIME = -1;
		A_REFRESH_TIME = -1;
		MX_LIST = new LinkedList(); //reference list
		
		/*** DEFAULT SETTING ***/
		TARGET_DOMAIN = domain;

		/*** LOOKUP ***/
		try {			
			SEARCH_LOOKUP = new Lookup(org.xbill.DNS.Name.fromString(domain),15,1); //MX, IN
			PERMANENT_ERROR_FLAG = false;
		} catch(TextParseException te) {
			PERMANENT_ERROR_FLAG = true;
			error_msg = new DomainNotFoundException(te);
			// On a parse failure the constructor stops here, leaving SEARCH_LOOKUP and SERVER_LIST
			// null.
			return;
		}

		if(log.isDebugEnabled()) {
			log.debug("DNSList {}","pass Create Lookup Instance");
		}

		StringBuffer tmpBuffer = null;
		try {
			tmpBuffer = new StringBuffer(128);
			// The buffer receives resolver error text and is shared by the MX lookup and the A
			// lookups of this refresh.
			refreshMXRecored(tmpBuffer);
		} finally {
			tmpBuffer = null;
		}
				
		if(log.isDebugEnabled()) {
			log.debug("DNSList {}","Start create Instance ... [OK]");
		}		
	}

	/**
	 * SERVER_INDEX is 1-based. Indexes above the top-priority count map directly to SERVER_INDEX -
	 * 1, and the rest rotate by agent. Example: with count 2 and AGENT_INDEX 7, SERVER_INDEX 1
	 * gives (7 + 1) % 2 = 0, while SERVER_INDEX 3 gives 2. The rotate branch divides by the count,
	 * so it needs at least one top-priority address.
	 */
	public synchronized String getList(int AGENT_INDEX,int SERVER_INDEX) {
		// Only an index beyond the size returns null; an index equal to the size passes and is
		// clamped to the last entry.
		if(SERVER_LIST.size() < SERVER_INDEX) {
			return null;
		}
		
		int TARGET_INDEX = 0;

		//주소를 순환적으로 사용
		if(SERVER_INDEX > INDEX_OF_FIRST_REFERENCE_SEQUENCE) {

			if(log.isDebugEnabled()) {
				log.debug("DNSList {}","TARGET direct IDX:" + String.valueOf(SERVER_INDEX - 1));
			}			
			TARGET_INDEX = (SERVER_INDEX - 1);
		} else {
			if(log.isDebugEnabled()) {
				log.debug("DNSList {}","TARGET rotate IDX:" + String.valueOf((AGENT_INDEX + SERVER_INDEX) % INDEX_OF_FIRST_REFERENCE_SEQUENCE));
			}		
			TARGET_INDEX = ((AGENT_INDEX + SERVER_INDEX) % INDEX_OF_FIRST_REFERENCE_SEQUENCE);
		}

		// An index past the end becomes size - 1, and for an empty list that -1 is raised to 0.
		TARGET_INDEX = (TARGET_INDEX < SERVER_LIST.size()) ? TARGET_INDEX : SERVER_LIST.size() - 1;
		TARGET_INDEX = (TARGET_INDEX < 0) ? 0 : TARGET_INDEX;
		
		return SERVER_LIST.get(TARGET_INDEX);
	}

	/**
	 * MX RECORD REFRESH
	 */
	void refreshMXRecored(StringBuffer TMP_BUFFER) {
		if(log.isDebugEnabled()) {
			log.debug("DNSList {}","MX REFESH TIME:" + Cal.getDate(MX_REFRESH_TIME));
		}
		
		//Refresh Cycle
		if((MX_REFRESH_TIME + LookupContainer.MX_REFRESH_CYCLE) > System.currentTimeMillis()) {
			if(log.isDebugEnabled()) {
				log.debug("DNSList {}","REFESH SKIP");
			}
			return;
		}
		
		/*** MX RECORD SEARCH ***/
		DNSGroupResolver __RESOLVE_SERVERS = null;
		List answers = null;
		int answer_result = -1;			
		String answer_msg = null;

		try {
			__RESOLVE_SERVERS = LookupContainer.getInstance(); 

			// The timestamp is left unchanged here, so the next call retries at once.
			if(__RESOLVE_SERVERS == null) {
				log.error("{}: {}", "DNSList", "getting DNS Resolver error");

				//Create ResolverError
				setMXList(new ResolverCreationException("Resover Creation error"));
				return;
			}
			
			// process appends to this buffer, so it is emptied first.
			TMP_BUFFER.setLength(0);
			answer_result = __RESOLVE_SERVERS.process(SEARCH_LOOKUP,TMP_BUFFER);				
			
			if(answer_result == 0) {
				answers = SEARCH_LOOKUP.getResultMxList();
			} else  {
				answer_msg = SEARCH_LOOKUP.getErrorString();
			}				
		} catch (Throwable thw) {
			log(thw);
			// If an MX refresh has completed before, an exception only postpones the next attempt
			// by a cycle and keeps the old list. On the first attempt it becomes the recorded
			// error.
			if(MX_REFRESH_TIME > 0) {
				MX_REFRESH_TIME = System.currentTimeMillis();
				return;
			}
			setMXList(new DNSSearchFailException(thw));
			return;
		} finally {
			// Runs on every exit path, including the early returns above.
			LookupContainer.recycleInstance(__RESOLVE_SERVERS);
		}
		
		switch(answer_result) {				
			case 0: { //SUCCESSFUL
				setMXList(answers);
				break;
			}
			case 3: { //HOST_NOT_FOUND
				if(log.isDebugEnabled()) {
					log.info("LokupContainer {}","HOST_NOT_FOUND:" + answer_msg);
				}
				setMXList(new DomainNotFoundException(TARGET_DOMAIN + ":" + answer_msg));
				break;
			}
			case 4: { //TYPE_NOT_FOUND
				if(log.isDebugEnabled()) {
					log.info("LookupContainer {}","TYPE_NOT_FOUND:" + answer_msg);
				}

				// With the reject flag off, the domain itself becomes the only mail host, at
				// priority 10, and goes through setMXList like a real answer.
				if(eMsLocale.NO_MX_RECORED_REJECT_FLAG) {
					setMXList(new DomainNotFoundException(TARGET_DOMAIN + ":HAS NO MX RECORD"));
				} else {
					answers = new PlutoLinkedList();
					answers.add("10 " + TARGET_DOMAIN);
					setMXList(answers);
				}

				break;
			}
			default: {
				// Other codes, such as 99 when all servers failed, follow the exception path and
				// return before the timestamp is set, so a first-time failure is retried on the
				// next call.
				if(MX_REFRESH_TIME > 0) {
					MX_REFRESH_TIME = System.currentTimeMillis();
				} else {
					setMXList(new DNSSearchFailException(TARGET_DOMAIN + ":" + answer_msg));
				}
				return;
			}							
		}			

		// Reached for codes 0, 3 and 4, so not-found results are also cached for a full cycle.
		MX_REFRESH_TIME = System.currentTimeMillis();
		
		/*** A RECORD - REFERENCE SEGMENT ***/
		A_REFRESH_TIME = -1;
		// A_REFRESH_TIME was just reset to -1, so addresses are always re-resolved after an MX
		// refresh reaches this point.
		refreshARecord(TMP_BUFFER);
	}

	void refreshARecord(StringBuffer TMP_BUFFER) {
		if(log.isDebugEnabled()) {
			log.debug("DNSList {}","A REFESH TIME:" + Cal.getDate(A_REFRESH_TIME));
		}
		
		//Refresh Cycle
		if((A_REFRESH_TIME + LookupContainer.A_REFRESH_CYCLE) > System.currentTimeMillis()) {
			if(log.isDebugEnabled()) {
				log.debug("DNSList {}","A RECORD REFESH SKIP");
			}
			return;
		}
		
		setAList(TMP_BUFFER);

		A_REFRESH_TIME = System.currentTimeMillis();
	}
	
	/**
	 * SET MX RECORED FROM LOOKUP RESULT LIST
	 * @param __SERVER_LIST
	 */
	void setMXList(Object __SERVER_LIST) {

		// Accepts either a Throwable, recorded as the error while MX_LIST keeps its old entries,
		// or a PlutoLinkedList of priority host answers. Any other type fails the cast below.
		PlutoLinkedList listServers = null;
		String sServer = null;
		
		//DOMAIN 예외 처리
		if(__SERVER_LIST instanceof Throwable) {
			error = true;
			error_msg = (Throwable )__SERVER_LIST;
			return;
		}

		listServers = (PlutoLinkedList )__SERVER_LIST;
		
		/* MX Record List */
		error = false;
		MX_LIST.clear();
		for(Iterator iter = listServers.iterator();iter.hasNext();) {
			sServer = iter.next().toString();
			// idx is the width of the priority field, and 4 - idx zeros are prepended. Example: 10
			// mx.host. has idx 2, so it becomes 0010 mx.host. and then loses its trailing dot.
			// Priorities wider than four digits get no padding.
			int idx = sServer.indexOf(" ");
			if(idx < 0) {
				log.info("DNSList {}","Search Result Domain Invalid:" + sServer);
				continue;
			}
			
			//우선순위를 4자리로 맞춤
			for(int plus = 4-idx; plus > 0; plus--) {
				sServer = "0".concat(sServer);
			}

			//끝의 "." 제거
			if(sServer.endsWith(".")) {
				MX_LIST.add(sServer.substring(0,sServer.length()-1));
			} else {
				MX_LIST.add(sServer);
			}
		} //domains
						
		// If no answer contained a space, MX_LIST stays empty and a zero-result error is recorded.
		if(MX_LIST.size() < 1) {
			error = true;
			error_msg = new DNSSerarchResultZeroException("VALID DOMAIN IS NOT PRESENT");
			return;
		}

		// Sorting puts the lowest priority first, which setAList relies on.
		Collections.sort(MX_LIST);				
	}


	/**
	 *  ADDR RECORED LIST
	 * Has Internal CALLED
	 */	
	void setAList(StringBuffer TMP_BUFFER) {
		// An empty MX_LIST only sets the flag and leaves SERVER_LIST as it was.
		if(MX_LIST.size() < 1) {
			error = true;
			return;
		}

		String sServer = MX_LIST.get(0).toString();	//MIN ID
		// ID is the priority prefix of the first, lowest entry, for example 0010.
		String ID = sServer.substring(0,sServer.indexOf(" "));
				
		/*** ACTIVE MX RECORD LIST ***/
		if(log.isDebugEnabled()) {
			log.debug("DNSList {}","MX LIST:" + MX_LIST.toString());
		}

		/*** RESOLVE SERVER - LOOKUP ***/
		SERVER_LIST = new DNSSearchResult(MX_LIST.size() + 1);
		DNSGroupResolver __RESOLVE_SERVERS = LookupContainer.getInstance(); 
		if(__RESOLVE_SERVERS == null) {
			error = true;
			error_msg = new ResolverCreationException("Resover Creation error");
			return;
		}
		
		/*** A RECORD - REFERENCE SEGMENT ***/
		for(Iterator iter = MX_LIST.iterator();iter.hasNext();) {
			sServer = (String )iter.next();
			String __TMP_ID__ = sServer.substring(0,sServer.indexOf(" "));
			String sServerDomain = sServer.substring(sServer.indexOf(" ") + 1).trim();

			/*** PROCESS ADDR SEARCH ***/
			List answers = getArecoredList(__RESOLVE_SERVERS,sServerDomain,TMP_BUFFER);
			
			// A host whose addresses cannot be resolved is logged and skipped, so SERVER_LIST may
			// cover fewer hosts than MX_LIST.
			if(answers == null) {
				if(log.isDebugEnabled()) {
					log.debug("DNSList {}","lookup error:" + TMP_BUFFER.toString());
				}
				//Top Level info log
				LookupContainer.log(TMP_BUFFER.toString());
				continue;
			}

			/* Destination SereverList */
			String sIP = null;
			for(Iterator iter2 = answers.iterator();iter2.hasNext();) {
				sIP = iter2.next().toString();
				SERVER_LIST.add(sIP + "=" + sServerDomain);

				//PRIORIT INDEXING
				if(__TMP_ID__.equals(ID)) {
					INDEX_OF_FIRST_REFERENCE_SEQUENCE++;
				}
			}			
		}//destination

        LookupContainer.recycleInstance(__RESOLVE_SERVERS);
        SERVER_LIST.trimToSize();

	}

    /**
     * Resolves one host's records of type 1, class IN, through the given resolver group. It
     * returns the answer list on success; otherwise it returns null with a failure description in
     * TMP_BUFFER, emptied first so the text covers only this host.
     */
    List getArecoredList(DNSGroupResolver __RESOLVE_SERVERS,String sServerDomain,StringBuffer TMP_BUFFER) {
        TMP_BUFFER.setLength(0);
        
        //1. LOOKUP CREATE
        Lookup SEARCH_LOOKUP = null;
        try {			
            SEARCH_LOOKUP = new Lookup(org.xbill.DNS.Name.fromString(sServerDomain),1,1); //A, IN
        } catch(Throwable e) {
            TMP_BUFFER.append("[");
            TMP_BUFFER.append(sServerDomain);
            TMP_BUFFER.append("]LookupCreationError-");
            TMP_BUFFER.append(e.toString());
            return null;
        }
        
        //2. SEARCH
        synchronized(SEARCH_LOOKUP) {		
            int answer_result = __RESOLVE_SERVERS.process(SEARCH_LOOKUP ,TMP_BUFFER);
            
            if(answer_result == 0) {
                return SEARCH_LOOKUP.getResultMxList();
            } else {
                TMP_BUFFER.append("[");
                TMP_BUFFER.append(sServerDomain);
                TMP_BUFFER.append("]error-");
                TMP_BUFFER.append(SEARCH_LOOKUP.getErrorString());
                return null;
            }
        }
    }
	
	/**
	 * @return Returns the error.
	 */
	public boolean isError() {
		// True after an unparsable domain, or when the latest refresh recorded an error.
		if(error || PERMANENT_ERROR_FLAG) {
			return true;
		} else {			
			return false;
		}
	}
		
	/**
	 * @return Returns the error_msg.
	 */
	public Throwable getErrorMsg() {
		// May still hold an earlier error after a later success, so check isError first. It is
		// null if nothing has been recorded.
		return error_msg;
	}
	
	/**
	 * TO STRING
	 */
	public String toString() {		
		// Yields the text null before any address lookup has run.
		return String.valueOf(SERVER_LIST);
	}
   
    /**
     * Both log overloads forward to LookupContainer.
     */
    public void log(String log) {
        LookupContainer.log(log);
    }
    
    public void log(Throwable thw) {
        LookupContainer.log(thw);
    }
}

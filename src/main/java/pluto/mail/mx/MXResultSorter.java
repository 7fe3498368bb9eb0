/*
 * Gathers the records of one DNS mail-exchanger answer into a circular doubly linked list of hosts
 * kept in ascending preference order, each with its distinct IPv4 addresses. MX, A and CNAME
 * records enter through the put and add methods, which insert, fill, rename or merge entries; SOA
 * and name-server data feed getSOAInetAddress. calculateMxCounts must then drop hosts without
 * addresses and count the primary ones before setResult copies the list into an MXSearchResult.
 * clear readies the instance for reuse; destroy ends it.
 */
package pluto.mail.mx;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.mail.mx.exception.CanonicalNameFoundException;
import pluto.mail.mx.exception.NoMXRecordFoundException;
import pluto.net.NetAddress;

public class MXResultSorter
{
	private static final Logger log = LoggerFactory.getLogger(MXResultSorter.class);

	/**
	 * A single shared instance is thrown whenever addCanonicalName merges two existing entries.
	 */
	final static CanonicalNameFoundException CANONICAL_NAME_FOUND_EXCEPTION = new CanonicalNameFoundException ("final");


	/**  
	  *  queried from SOA 
	  */
	long serial = -1;
	
	/**
	 * Holds the last field of the SOA record, read by putStartOfAuth; clear leaves it untouched.
	 */
	long ttl = -1;
	
	/**
	 * Lowest preference left after calculateMxCounts, Integer.MAX_VALUE if no host remains, -1
	 * after clear.
	 */
	int minref = -1;

	String SOA_MASTER_DNS = null;

	/**
	  *   the server that is used to resolve SOA ip.
	  */
	String NORMAL_DNS = null;


	/**
	  *   SOA IP Cache....!
	  */
	int SOA_MASTER_DNS_IP = 0;
	/**
	 * True when addNameServer saw the SOA master's own name; getSOAInetAddress then resolves that
	 * name rather than NORMAL_DNS.
	 */
	boolean exactSOA = false;


	/**
	 * Sentinel that is never removed: when the list is empty its next and previous point to
	 * itself, and every walk stops on returning to it.
	 */
	protected Entry header = new Entry ("header", -1, null, null);

	public MXResultSorter() 
	{
		header.next = header.previous = header;
	}
	
	public synchronized void putMailExchanger (DNSInputStream dnsIn) throws IOException
	{
		// The preference is read before the host name, matching the MX record layout, which leaves
		// the stream after the record.
		int preference = dnsIn.readShort ();
		String mx = dnsIn.readDomainName ();

		addMailExchanger (mx, preference);
	}

	public synchronized void putAddress (String domain, DNSInputStream dnsIn) throws IOException
	{
		// The four A-record bytes are packed into one int by LookupUtil, the form every address
		// list here stores.
		int octet1 = dnsIn.readByte ();
		int octet2 = dnsIn.readByte ();
		int octet3 = dnsIn.readByte ();
		int octet4 = dnsIn.readByte ();

		addAddress (domain, LookupUtil.getIntIPToInetInt (octet1, octet2, octet3, octet4));
	}

	public synchronized void putStartOfAuth (DNSInputStream dnsIn) throws IOException
	{
		if (log.isDebugEnabled())
		{
			log.debug("MXResultSorter put SOA");
		}
	
		// SOA fields are read in wire order: master, mailbox, serial, refresh, retry, expire,
		// minimum. Each is consumed even when not logged, or later reads would start mid-record.
		SOA_MASTER_DNS = dnsIn.readDomainName ();
		if (log.isDebugEnabled())
		{
			log.debug("origin:" + SOA_MASTER_DNS);
		}

		if (log.isDebugEnabled())
		{
			String mailAddress = dnsIn.readDomainName ();
			log.debug("mailAddress:" + mailAddress);
		}
		else
		{
			dnsIn.readDomainName ();
		}

		serial = dnsIn.readInt ();
		if (log.isDebugEnabled())
		{
			log.debug("serial:" + serial);
		}

		if (log.isDebugEnabled())
		{
			long refresh = dnsIn.readInt ();
			log.debug("refresh:" + refresh);
		}
		else
		{
			dnsIn.readInt ();
		}

		if (log.isDebugEnabled())
		{
			long retry = dnsIn.readInt ();
			log.debug("retry:" + retry);
		}
		else
		{
			dnsIn.readInt ();
		}

		if (log.isDebugEnabled())
		{
			long expire = dnsIn.readInt ();
			log.debug("expire:" + expire);
		}
		else
		{
			dnsIn.readInt ();
		}

		ttl = dnsIn.readInt ();
		if (log.isDebugEnabled())
		{
			log.debug("ttl:" + ttl);
		}
	}


	/**
	  *  for SOA IP get.
	  */
	public synchronized void addNameServer (String domain)
	{
		NORMAL_DNS = domain;
		// Matches only if putStartOfAuth already ran; only clear resets the flag.
		if (NORMAL_DNS.equalsIgnoreCase(SOA_MASTER_DNS))
		{
			exactSOA = true;
		}
	}

	public synchronized void addAddress (String domain, int iIP)
	{

		// An address for the SOA master is cached for getSOAInetAddress even if no MX entry
		// carries that name.
		if (SOA_MASTER_DNS != null)
		{	
			if (domain.equalsIgnoreCase(SOA_MASTER_DNS))
			{
				SOA_MASTER_DNS_IP = iIP;
			}
		}

		if (domain == null)
		{
			if (log.isDebugEnabled())
			{
				throw new RuntimeException("DOMAIN IS NULL");
			}
			return;
		}

		// The address joins the first host that matches by name, ignoring case; addresses of
		// unknown hosts are dropped, and repeats are ignored by AddressArrayList.add.
		for (Entry nextEntry = header.next; nextEntry != header; nextEntry = nextEntry.next)
		{
			if (domain.equalsIgnoreCase(nextEntry.domain))
			{
				nextEntry.listArecord.add(iIP);
				return;
			}
		}
	}

	boolean hasCanonicalName = false;

	public boolean hasCanonical()
	{
		return hasCanonicalName;
	}

	public void clearCanonical()
	{
		hasCanonicalName = false;
	}

	public synchronized void addCanonicalName (String fromDomain, String toDomain)
	{

		if (fromDomain.equalsIgnoreCase(toDomain))
		{
			return;
		}

		hasCanonicalName = true;

		Entry targetEntry = null;
		Entry sourceEntry = null;

		for (Entry nextEntry = header.next; nextEntry != header; nextEntry = nextEntry.next)
		{
			if (nextEntry.domain.equalsIgnoreCase(toDomain))
			{
				targetEntry = nextEntry;
			}
			if (nextEntry.domain.equalsIgnoreCase(fromDomain))
			{
				sourceEntry = nextEntry;
			}
		}

		// A missing alias entry is only logged; with no canonical entry the alias entry is renamed
		// in place; with both, the lower preference survives under the canonical name. Example:
		// alias 10 and canonical 20 unlink the canonical entry and rename the alias, and a tie
		// also unlinks the canonical entry.
		if (sourceEntry == null)
		{
			log("HAS CANONICAL BUT SOURCE ENTRY IS NULL");
			return;
		}
		else if (targetEntry == null)
		{
			sourceEntry.domain = toDomain;
			return;
		}
		else
		{
			if (targetEntry.preference < sourceEntry.preference)
			{
				sourceEntry.next.previous = sourceEntry.previous;
				sourceEntry.previous.next = sourceEntry.next;
				sourceEntry.destroy();
			}
			else
			{
				targetEntry.next.previous = targetEntry.previous;
				targetEntry.previous.next = targetEntry.next;
				targetEntry.destroy();
				sourceEntry.domain = toDomain;
			}
		}
		
		// Thrown only in the merge case, telling the caller an entry was removed.
		throw CANONICAL_NAME_FOUND_EXCEPTION;
	}

	public synchronized void addMailExchanger (String domain, int preference)
	{
		if (domain == null)
		{
			if (log.isDebugEnabled())
			{
				throw new RuntimeException("DOMAIN IS NULL");
			}
			return;
		}

		Entry nextEntry = header.next;

		// Stops at the first strictly larger preference, so equal preferences keep arrival order:
		// with 10 and 20 present, a second 20 ends up last.
		for (;nextEntry != header; nextEntry = nextEntry.next)
		{
			if (preference < nextEntry.preference)
			{	
				break;
			}
		}

		// Linked just before nextEntry, which is the header, meaning the tail, when no larger
		// preference exists.
		Entry newEntry = new Entry (domain, preference, nextEntry, nextEntry.previous);

		newEntry.previous.next = newEntry;
		newEntry.next.previous = newEntry;
	}

	/**
	  *  allways header is exist...
	  *  clean domain entry.
	  */
	public void clear()
	{
		serial = -1;
		minref = -1;
		SOA_MASTER_DNS = null;
		NORMAL_DNS = null;
		SOA_MASTER_DNS_IP = 0;
		exactSOA = false;

		// Unlinking each entry leaves header pointing to itself at the end; address arrays are
		// emptied but kept. ttl and hasCanonicalName are not reset.
		for (Entry nextEntry = header.next;nextEntry != header;)
		{
			Entry targetEntry = nextEntry;
			nextEntry = targetEntry.next;
			targetEntry.next.previous = targetEntry.previous;
			targetEntry.previous.next = targetEntry.next;
			targetEntry.clear();
		}
	}

	public void destroy()
	{
		clear();
        header = null;
	}

	
	public void printResult()
	{
		log.debug("min:" + String.valueOf(minref));
		log.debug("serial:" + String.valueOf(serial));
		for (Entry nextEntry = header.next; nextEntry != header; nextEntry = nextEntry.next)
		{
			log.debug ((nextEntry.preference<0?"ETC:":"MailExchanger:") + nextEntry.domain + "/" + String.valueOf(nextEntry.preference));

			for (int iIPs=nextEntry.listArecord.size;iIPs > 0;)
			{
				int iIP = nextEntry.listArecord.get(--iIPs);
				byte [] byteIP = LookupUtil.getIntToInetByteArray(iIP);
				log.debug("Address:" + (byteIP[0]&0xff) + "." + (byteIP[1]&0xff) + "." + (byteIP[2]&0xff) + "." + (byteIP[3]&0xff));
			}
		}
	}

	public int minMxCount = 0;
	public int etcMxCount = 0;

	public void calculateMxCounts() throws NoMXRecordFoundException
	{
		minMxCount = 0;
		etcMxCount = 0;
		minref = Integer.MAX_VALUE;
		
		for (Entry nextEntry = header.next; nextEntry != header;)
		{
			if (nextEntry.listArecord.size == 0)
			{
				nextEntry.previous.next = nextEntry.next;
				nextEntry.next.previous = nextEntry.previous;
				nextEntry.destroy();
				
				// entry without A records removed: restart the scan from the head
				minref = Integer.MAX_VALUE;
				// Unlinking clears nextEntry's links, so the scan restarts at the head with minref
				// reset; each restart removes one entry, so the loop ends.
				nextEntry = header.next;
				continue;
			}

			if (nextEntry.preference < minref)
			{	
				minref = nextEntry.preference;
			}
			
			nextEntry = nextEntry.next;
		}

		// Addresses of hosts at minref count as primary, and those of other non-negative
		// preferences as fallbacks: host A at 10 with two addresses and B at 20 with one give
		// minMxCount 2 and etcMxCount 1.
		for (Entry nextEntry = header.next; nextEntry != header; nextEntry = nextEntry.next)
		{
			if (nextEntry.preference == minref)
			{
				minMxCount += nextEntry.listArecord.size;
			}
			else if (nextEntry.preference >= 0)
			{
				etcMxCount += nextEntry.listArecord.size;
			}
		}
		
		if (minMxCount == 0)
		{
			throw new NoMXRecordFoundException("NO MX Record or MX Record has no A Record");
		}
	}
	
	public int getMXDomainCount()
	{
		int returnValue = 0;

		for (Entry nextEntry = header.next; nextEntry != header; nextEntry = nextEntry.next)
		{
			if (nextEntry.preference >= 0) //etc excluded....!
			{
				returnValue++;
			}
		}

		return returnValue;
	}

	/**
	  *  copies the addresses of all mail exchangers, in list order, into the result.
	  */  
	public void setResult (MXSearchResult result)
	{
		int idx = 0;
		Entry nextEntry = header.next;
		// With ascending order and negative preferences skipped, slots 0 to minMxCount-1 hold the
		// primary addresses when minref is not negative; in the example above A fills slots 0 and
		// 1 and B slot 2.
		result.INDEX_OF_FIRST_REFERENCE_SEQUENCE = minMxCount;
		result.SEARCH_TIME = System.currentTimeMillis();
		result.setError (0, null);

		for (; nextEntry != header; nextEntry = nextEntry.next)
		{
			if (log.isDebugEnabled())
			{
				log.debug ((nextEntry.preference<0?"ETC:":"MailExchanger:") + nextEntry.domain + "/" + String.valueOf(nextEntry.preference));
			}

			if (nextEntry.preference >= 0)
			{
				for (int iIPs=nextEntry.listArecord.size;iIPs > 0;)
				{
					int iIP = nextEntry.listArecord.get(--iIPs);

					if (log.isDebugEnabled())
					{
						byte [] byteIP = LookupUtil.getIntToInetByteArray(iIP);
						log.debug("Address:" + (byteIP[0]&0xff) + "." + (byteIP[1]&0xff) + "." + (byteIP[2]&0xff) + "." + (byteIP[3]&0xff));
					}

					result.set(idx, nextEntry.domain, iIP);
					idx++;
				}
			}
		}
	}


	/**
	  *   get soa for the issuer info. 
	  */
	public InetAddress getSOAInetAddress() throws UnknownHostException
	{
		// With no cached address, the system resolver looks up the SOA master when exactSOA holds,
		// otherwise NORMAL_DNS, and caches the packed result; UnknownHostException reaches the
		// caller.
		if (SOA_MASTER_DNS_IP == 0 && SOA_MASTER_DNS != null)
		{
			if (log.isDebugEnabled())
			{
				log("no soa contain ip:" + SOA_MASTER_DNS);
			}
			InetAddress inet = InetAddress.getByName(SOA_MASTER_DNS);
			if (exactSOA)
			{
				inet = InetAddress.getByName(SOA_MASTER_DNS);
			}
			else
			{
				inet = InetAddress.getByName(NORMAL_DNS);
			}

			String hostip = inet.getHostAddress();
			int [] address = NetAddress.getIntArray(hostip);

			SOA_MASTER_DNS_IP = LookupUtil.getIntIPToInetInt(address[0], address[1], address[2], address[3]);
		}

		// Zero means no address is known, so null is returned.
		if (SOA_MASTER_DNS_IP == 0)
		{
			return null;
		}
		else
		{
			byte [] address = LookupUtil.getIntToInetByteArray(SOA_MASTER_DNS_IP);

			return InetAddress.getByAddress(address);
		}
	}

	static final void log (String log)
	{
		LookupCacheManager.log(log);
	}

	static final void log (Throwable log)
	{
		LookupCacheManager.log(log);
	}

	/**
	 * One host: its name, MX preference, neighbours and distinct addresses; clear keeps the
	 * address array for reuse, destroy drops it.
	 */
	protected static class Entry
	{
		protected String domain;
		protected int preference = -1;
		protected Entry next;
		protected Entry previous;

		protected AddressArrayList listArecord = null;

		Entry (String d, int pref, Entry n, Entry p)
		{
			domain = d;
			next = n;
			previous = p;
			preference = pref;

			listArecord = new AddressArrayList ();
		}

		protected void putARecord (int aRecord)
		{
			listArecord.add (aRecord);
		}

		void setPreference (int pref)
		{
			preference = pref;
		}

		void clear()
		{
			domain = null;
			next = null;
			previous = null;
			listArecord.clear();
		}
		void destroy()
		{
			domain = null;
			next = null;
			previous = null;
			listArecord.destroy();
		}
	}

	/**
	 * Growable int array holding each value at most once; the outer class reads size directly.
	 */
	static class AddressArrayList
	{
		private int[] elementData;
		private int size;

		/**
		 * Constructs an empty list with the specified initial capacity.
		 *
		 * @param   initialCapacity   the initial capacity of the list.
		 */
		AddressArrayList(int initialCapacity) 
		{
			elementData = new int[initialCapacity];
		}

		/**
		 * Constructs an empty list with an initial capacity of ten.
		 */
		AddressArrayList() 
		{
			this(10);
		}

		/**
		 * Increases the capacity of this list, if
		 * necessary, to ensure  that it can hold at least the number of elements
		 * specified by the minimum capacity argument. 
		 *
		 * @param   minCapacity   the desired minimum capacity.
		 */
		void ensureCapacity(int minCapacity) 
		{
			int oldCapacity = elementData.length;
			if (minCapacity > oldCapacity) 
			{
				int[] oldData = elementData;
				// Grows by half plus one, 10 to 16 to 25, or to minCapacity if that is larger.
				int newCapacity = (oldCapacity * 3)/2 + 1;
		   		if (newCapacity < minCapacity)
				{
					newCapacity = minCapacity;
				}

				elementData = new int [newCapacity];
				System.arraycopy(oldData, 0, elementData, 0, size);
			}
		}

		/**
		 * Returns the number of elements in this list.
		 *
		 * @return  the number of elements in this list.
		 */
		int size() 
		{ 
			return size; 
		}

// Positional Access Operations

		int get(int index) 
		{
			return elementData[index];
		}

		void add(int o) 
		{
			// A linear scan skips values already present, so size is unchanged on a repeat.
			for (int i=0; i<size; i++)
			{
				if (elementData[i] == o)
				{
					return;
				}
			}

			ensureCapacity(size + 1);
			elementData[size++] = o;
		}

		void clear() 
		{
			size = 0;
		}

		void destroy()
		{
			size = -1;
			elementData = null;
		}
	}

}

/*
 * Groups recipient records by domain in a chained hash table. Each domain entry holds a circular,
 * doubly linked list of records up to a per-domain limit. init loads these limits from Properties:
 * "s." keys apply when a mapping is given and "m." keys when it is null, with defaults for other
 * domains. put appends a record and reports through its return value. EMPTY_DOMAIN_ENTRY means
 * stored, a real entry means a full batch already unlinked from the table, and null means a null
 * domain or a table past its threshold. HashListIterator drains the table by unlinking entries
 * bucket by bucket. The table itself never grows.
 */
package venus.spool.common.parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RcptInfoHashList {

	private static final Logger log = LoggerFactory.getLogger(RcptInfoHashList.class);

	static final int DEFAULT_INITIAL_CAPACITY = 100;

	static final int MAXIMUM_CAPACITY = 1 << 30;

	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * Map domain names to Integer limits. They stay null until init runs.
	 */
	private static Hashtable __INNER_SINGLE_INFORM__ = null;
	private static Hashtable __INNER_MULTI_INFORM__ = null;

	private static int __SINGLE_DEFAULT_SIZE__ = 10;
	private static int __MULTI_DEFAULT_SIZE__ = 20;
	
	public static final DomainEntry EMPTY_DOMAIN_ENTRY = new DomainEntry();

	/**
	 * A property such as "s.example.com=5" stores example.com → 5 in the single map. Values that
	 * fail to parse are logged and skipped. A bad default.single or default.multi throws.
	 */
	public static synchronized void init(Object tmp) throws Exception
	{
		Properties prop = (Properties)tmp;

		__INNER_SINGLE_INFORM__ = new Hashtable();
		__INNER_MULTI_INFORM__ = new Hashtable();

		Enumeration keys = prop.propertyNames();
		while ( keys.hasMoreElements() ) {

			String key = keys.nextElement().toString();
			String value = prop.getProperty(key);
			
			try {

				if ( key.startsWith("s.") ) {
					__INNER_SINGLE_INFORM__.put(key.substring(2), Integer.valueOf(value));
				}
				else if ( key.startsWith("m.") ) {
					__INNER_MULTI_INFORM__.put(key.substring(2), Integer.valueOf(value));
				}
			}
			catch ( Exception e ) {
				log.error("DOMAIN KEY SETTING ERROR", e);
			}
		}

		__SINGLE_DEFAULT_SIZE__ = Integer.parseInt(prop.getProperty("default.single", "10"));
		__MULTI_DEFAULT_SIZE__ = Integer.parseInt(prop.getProperty("default.multi", "10"));

		log.error("SINGLE SETTING"+__INNER_SINGLE_INFORM__.toString());
		log.error("MULTI SETTING"+__INNER_MULTI_INFORM__.toString());
	}
	
	/**
	 * Returns -1 for a null domain. Otherwise it returns the configured limit or the single
	 * default.
	 */
	static final int getSingleSize(String domain)
	{
		if ( domain == null ) {
			return -1;
		}

		Integer ReturnValue = (Integer)__INNER_SINGLE_INFORM__.get(domain);
		if ( ReturnValue != null ) {
			return ReturnValue.intValue();
		}
		return __SINGLE_DEFAULT_SIZE__;
	}

	static final int getMultipleSize(String domain)
	{
		if ( domain == null ) {
			return -1;
		}

		Integer ReturnValue = (Integer)__INNER_MULTI_INFORM__.get(domain);
		if ( ReturnValue != null ) {
			return ReturnValue.intValue();
		}
		return __MULTI_DEFAULT_SIZE__;
	}

	 /**
	  * Rounds the capacity up to a power of two so indexFor can mask. For example, 100 becomes
	  * 128, giving a threshold of 96 at 0.75.
	  */
	 public RcptInfoHashList(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal initial capacity: " +
                                               initialCapacity);
        if (loadFactor <= 0 || Float.isNaN(loadFactor))
            throw new IllegalArgumentException("Illegal load factor: " +
                                               loadFactor);
        if (initialCapacity > MAXIMUM_CAPACITY)
            initialCapacity = MAXIMUM_CAPACITY;

        // round the capacity up to a power of two
        int capacity = 1;
        while (capacity < initialCapacity)
            capacity <<= 1;

        this.loadFactor = loadFactor;
        threshold = (int)(capacity * loadFactor);
        table = new DomainEntry[capacity];
    }

    public RcptInfoHashList(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    public RcptInfoHashList() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
		table = new DomainEntry[DEFAULT_INITIAL_CAPACITY];
    }

	/**
	 * Mixes the bits of hashCode so that the low bits kept by indexFor also depend on the higher
	 * bits.
	 */
	static int hash(Object x)
	{
		int h = x.hashCode();

        h += ~(h << 9);
        h ^=  (h >>> 14);
        h +=  (h << 4);
        h ^=  (h >>> 10);
        return h;
    }

	/**
	 * x must not be null, because its equals method is called.
	 */
	static boolean eq(Object x, Object y)
	{
		if (x == y || x.equals(y)) {
            return true;
        }
		return false;
    }

	/**
	 * Equal to h modulo length only when length is a power of two. For example, h & 127 keeps the
	 * low seven bits.
	 */
	static int indexFor(int h, int length)
	{
        return h & (length-1);
    }

	transient DomainEntry[] table;

	transient int size;

	int threshold;

	final float loadFactor;

	public int size()
	{
		return size;
	}
	
	public boolean isEmpty()
	{
		if ( size == 0 ) {
			return true;
		}
		return false;
	}

	void minusSize()
	{
		size--;
	}

	/**
	 * Returns null for a null domain. Otherwise the record is stored before put returns, even when
	 * put returns null.
	 */
	public DomainEntry put(String domain, int step, String mid, String email, String mapping, String etc)
	{
		if ( domain == null ) {

			if ( log.isDebugEnabled() ) {
				log.debug("Domain Is Null");
				Exception e = new Exception("DEBUG");
				e.printStackTrace();
			}

			return null;
		}

		int hash = hash(domain);
		int i = indexFor(hash, table.length);

		DomainEntry checkEntry = table[i];
		DomainEntry prevEntry = checkEntry;

		while ( checkEntry != null ) {

			if ( checkEntry.hash == hash && eq(domain, checkEntry.domain) ) {
				// a full domain entry is unlinked from the table and handed back
				if ( checkEntry.addListEntry(step, mid, email, mapping, etc) ) {

					if ( prevEntry == checkEntry ) {
						table[i] = checkEntry.next;
					}
					else {
						prevEntry.next = checkEntry.next;
					}
					size--;
					return checkEntry;
				}
				else {
					return EMPTY_DOMAIN_ENTRY;
				}
			}
			prevEntry = checkEntry;
			checkEntry = checkEntry.next;
		}

		// A null mapping selects the multi limit; a non-null mapping selects the single limit.
		int newLimit = ( mapping == null ) ? getMultipleSize(domain) : getSingleSize(domain);

		// The new domain entry is pushed onto the front of its bucket chain.
		DomainEntry newEntry = new DomainEntry(hash, domain, table[i], newLimit);

		table[i] = newEntry;

		newEntry.addListEntry(step, mid, email, mapping, etc);

		size++;

		// Returning null here signals that size passed the threshold. At capacity 128, the 97th
		// domain entry triggers it.
		if (size > threshold) {
			return null;
		}
		return EMPTY_DOMAIN_ENTRY;
    }
	
	public HashListIterator getIterator()
	{
		return new HashListIterator(this);
	}

	public static class HashListIterator {

		private int current_check_index = -1;

		RcptInfoHashList owner = null;

		HashListIterator(RcptInfoHashList list) {
			this.owner = list;
			this.current_check_index = 0;
		}

		/**
		 * Returns the head of the first non-empty bucket and unlinks it. The index is not
		 * advanced, so the rest of that chain comes on later calls. Returns null once every bucket
		 * is empty.
		 */
		public DomainEntry nextEntry()
		{
			DomainEntry[] table = owner.table;

			DomainEntry target = null;

			while ( this.current_check_index < table.length ) {
				target = table[current_check_index];
				
				if ( target != null ) {
					break;
				}
				this.current_check_index++;
			}
			
			if ( target == null ) {
				return null;
			}
			else {
				table[current_check_index] = target.next;
				owner.minusSize();

				return target;
			}

		}
	}
	
	public static class DomainEntry {

		public String POST_ID = null;
		public String SEND_KIND = null;
		public String MAIL_FROM = null;
		public String LIST_TABLE = null;

		final String domain;
		final int hash;

		/**
		 * A sentinel node whose next is the oldest record and whose previous is the newest.
		 */
		ListEntry headOfList;

		DomainEntry next;
		
		int size;
		int limit;

		/**
		 * Used only for the shared EMPTY_DOMAIN_ENTRY, which has no domain and no list.
		 */
		DomainEntry()
		{
			this.domain = null;
			this.hash = -1;
		}
		
		DomainEntry(int hash, String domain, DomainEntry next, int limit) {

			this.domain = domain;
			this.next = next;
			this.hash = hash;
			headOfList = new ListEntry();
			this.size = 0;
			this.limit = limit;
		}

		public void setPOST_ID(String tmp)
		{
			this.POST_ID = tmp;
		}

		public void setSEND_KIND(String tmp)
		{
			this.SEND_KIND = tmp;
		}

		public void setMAIL_FROM(String tmp)
		{
			this.MAIL_FROM = tmp;
		}

		public void setLIST_TABLE(String tmp)
		{
			this.LIST_TABLE = tmp;
		}
		
        public String getDomain() {
			return domain;
        }

        public ListEntry getListEntry() {
			return headOfList;
		}

		/**
		 * Links the record just before the sentinel, at the tail. The post-increment compares the
		 * old size, so with limit 10 the twelfth record returns true and a handed-back entry holds
		 * limit + 2 records.
		 */
		public synchronized boolean addListEntry(int step, String mid, String email, String mapping, String etc) {
			ListEntry newEntry = new ListEntry(step, mid, email, mapping, etc, headOfList, headOfList.previous);
			headOfList.previous.next = newEntry;
			headOfList.previous = newEntry;
			if ( this.size++ > this.limit ) {
				return true;
			}
			else {
				return false;
			}
		}

		public int hashCode() {
			return domain.hashCode() ^ headOfList.hashCode();
		}

		public String toString() {
			return domain+" entry";
		}
	}

    public static class ListEntry {
		public ListEntry next;
		public ListEntry previous;

		public String TMS_M_ID;
		public String TMS_M_TOKEN;

		public String MAPPING;

		public String  ETC_INFOS;


		public int   step;
		public short status;

		/**
		 * put passes its email argument here, so the address is stored in TMS_M_TOKEN. Status
		 * starts at -1.
		 */
		ListEntry(int step, String mid, String token, String mapping, String etc, ListEntry next, ListEntry previous) {

			this.TMS_M_ID = mid;
			this.TMS_M_TOKEN = token;
			this.MAPPING = mapping;
			this.ETC_INFOS = etc;
			this.step = step;
			this.next = next;
			this.previous = previous;
			this.status = -1;
		}
		/**
		 * Builds the sentinel, which points to itself so an empty list needs no null checks.
		 */
		ListEntry() {
			this.next = this;
			this.previous = this;
		}
    }
}

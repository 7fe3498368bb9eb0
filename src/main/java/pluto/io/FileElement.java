/*
 * Reads file contents addressed by a URL-like string, and offers static helpers that pick a
 * concrete reader, copy its bytes, write text out and create dated directories. getFileElement
 * treats the text before the first ':' as a protocol and looks it up in the map that init fills.
 * If the protocol is not registered, it falls back to the local-file class, but only when the path
 * exists. It then creates the instance reflectively and calls parse to set the name fields.
 * Subclasses supply getStream, and getFileBody and putStream drain that stream through pooled byte
 * arrays, optionally through an encoder. Call init before looking up a registered protocol,
 * because map starts empty.
 */
package pluto.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.ByteArrayContainer;
import pluto.lang.eMsLocale;
import pluto.util.Cal;

public abstract class FileElement {
	private final static Logger log = LoggerFactory.getLogger(FileElement.class);
	
	
	protected String Name     = null;
	protected String Extension = null;
	protected String FileUrl  = null;
	/**
	 * FileSize is never assigned in this class, so it stays 0 unless a subclass sets it.
	 */
	protected int FileSize    = 0;
	
	/**
	 * Resolved by name when the class loads; if that fails, the JVM exits, so later code can rely
	 * on it being non-null.
	 */
	protected static Class __DEFAULT_CLASS__   = null;
	protected static Hashtable map             = new Hashtable();
	
	static {
		try {
			__DEFAULT_CLASS__ = Class.forName("pluto.io.LocalFileElement");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	
	/**
	 * tmp must be a Properties, or the cast throws. Only keys starting with "index." are used; the
	 * text after the first dot becomes the protocol. For example,
	 * "index.https=pluto.io.HttpsFileElement" maps "https" to that class. map is replaced before
	 * loading, so an unknown class name aborts with only some entries registered.
	 */
	public static synchronized void init(Object tmp) throws Exception {
		Properties prop = (Properties)tmp;
		
		map = new Hashtable();
		
		Enumeration eNum = prop.propertyNames();
		
		while (eNum.hasMoreElements()) {
			String name = (String)eNum.nextElement();			
			if (name.startsWith("index.")) {
				map.put(name.substring(name.indexOf(".") + 1), Class.forName(prop.getProperty(name)));
			}
		}
	}
	
	protected FileElement() throws Exception {}
	
	/**
	 * Backslashes become '/', so "C:\d\a.tar.gz" gives Name "a.tar.gz". When an '=' comes after
	 * the last '/', the name starts after it: ".../get?f=x.txt" gives Name "x.txt". A URL with no
	 * '/', or one ending in '/', throws.
	 */
	public void parse(String url) throws Exception {
		url = url.replace('\\','/');

		FileUrl  = url;
		int idx  = FileUrl.lastIndexOf("/");
		if (idx < 0) throw new Exception("Invalid File Name " + FileUrl);
		
		int idx_tmp = FileUrl.lastIndexOf("=");
		
		Name = FileUrl.substring((idx_tmp > idx ? idx_tmp+1 : idx + 1));
		
		if (Name.trim().length() < 1) throw new Exception("Invalid File Name " + FileUrl);

		// The extension starts at the first dot, so "a.tar.gz" gives "tar.gz". A name with no dot
		// gives null.
		idx   = Name.indexOf(".");
		if (idx < 0) {
			Extension = null;
		} else Extension = Name.substring(idx+1);
	}

	public abstract InputStream getStream() throws Exception;

	public String getName() { return Name; }
	public String getExtension() { return Extension; }
	public int getFileSize() { return FileSize; }
	public String getFileUrl() { return FileUrl; }
	
	/**
	 * enc_type 4 falls into the default branch, which means plain bytes with no encoding.
	 */
	public String getFileBody() throws Exception {
		return getFileBody(4, eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
	}
	
	public String getFileBody(int enc_type) throws Exception {
		return getFileBody(enc_type, eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
	}
	public String getFileBody(int enc_type, String charset) throws Exception {
		InputStream in = getStream();
		
		if (in == null) throw new IOException("Stream is NULL or Not Available");
		
		eMsByteArrayOutputStream  __BUFFER__ = null;
		byte buffer[] = null;
		String returnValue = null;
		
		try {
			__BUFFER__ = eMsByteArrayOutputStream.getInstance();
			
			// The buffer comes from a pool, so it is cleared first so that bytes left from an
			// earlier use do not enter this result.
			__BUFFER__.flush();
			__BUFFER__.reset();
			
			buffer = ByteArrayContainer.getInstance();
            
			// 1: BASE64, 2: QP, 3: UUENCODE, otherwise plain
			OutputStream __OUT__ = null;
			switch (enc_type) {
				case 1:
				__OUT__ = new BASE64EncodeOutputStream(__BUFFER__);
				break;
				case 2:
				__OUT__ = new QPEncodeOutputStream(__BUFFER__);
				break;
				case 3:
				__OUT__ = new UUEncodeOutputStream(__BUFFER__);
				break;
				default :
				__OUT__ = __BUFFER__;
			}
			
			int bytes = 0;
			while (true) {
				bytes = in.read(buffer);
				if (bytes < 0) break;
				
				__OUT__.write(buffer, 0, bytes);
			}

			in.close();
			// The encoder wrapper is flushed before the buffer is read, so output it still holds
			// reaches __BUFFER__.
			__OUT__.flush();
			__BUFFER__.flush();
			
			returnValue = __BUFFER__.toString((charset == null ? eMsLocale.FILE_SYSTEM_IN_CHAR_SET : charset));
		
			return returnValue;
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on both the success and the failure path. The second close after a normal read
			// is ignored, and both pooled objects are always returned.
			try { in.close(); }catch(Exception e) {}
			ByteArrayContainer.recycleInstance(buffer);
			eMsByteArrayOutputStream.recycleInstance(__BUFFER__);
		}
	}
	
	/**
	 * The body is decoded with charsetFrom, then encoded to charsetTo and decoded back. Characters
	 * that charsetTo cannot represent come out as its replacement character. A null charsetTo
	 * throws.
	 */
	public String getFileBody(int enc_type, String charsetFrom, String charsetTo) throws Exception {
		InputStream in = getStream();
		
		if (in == null) throw new IOException("Stream is NULL or Not Available");
		
		eMsByteArrayOutputStream  __BUFFER__ = null;
		byte buffer[] = null;
		String returnValue = null;
		
		try {
			__BUFFER__ = eMsByteArrayOutputStream.getInstance();
			
			byte rsltBuffer[] = null;			
			__BUFFER__.flush();
			__BUFFER__.reset();
			
			buffer = ByteArrayContainer.getInstance();
            
			OutputStream __OUT__ = null;
			switch (enc_type) {
				case 1:
				__OUT__ = new BASE64EncodeOutputStream(__BUFFER__);
				break;
				case 2:
				__OUT__ = new QPEncodeOutputStream(__BUFFER__);
				break;
				case 3:
				__OUT__ = new UUEncodeOutputStream(__BUFFER__);
				break;
				default :
				__OUT__ = __BUFFER__;
			}
			
			int bytes = 0;
			while (true) {
				bytes = in.read(buffer);
				if (bytes < 0) break;
				
				__OUT__.write(buffer, 0, bytes);
			}

			in.close();
			__OUT__.flush();
			__BUFFER__.flush();
			
			returnValue = __BUFFER__.toString((charsetFrom == null ? eMsLocale.FILE_SYSTEM_IN_CHAR_SET : charsetFrom));

			rsltBuffer = returnValue.getBytes(charsetTo);
			returnValue = new String(rsltBuffer, charsetTo);
			
			return returnValue;
		} catch (Exception e) {
			throw e;
		} finally {
			try { in.close(); }catch(Exception e) {}
			ByteArrayContainer.recycleInstance(buffer);
			eMsByteArrayOutputStream.recycleInstance(__BUFFER__);
		}
	}
	
	/**
	 * Copies the raw bytes with no encoding. out is flushed and closed only when the copy
	 * succeeds; on failure only the input is closed.
	 */
	public void putStream(OutputStream out) throws Exception {
		InputStream in = getStream();
		
		if (in == null) throw new IOException("Stream is NULL or Not Available");
		
		byte buffer[] = null;
		
		try {
            buffer = ByteArrayContainer.getInstance();
		
			int bytes = 0;
			while (true) {
				bytes = in.read(buffer);
				if (bytes < 0) break;
				
				out.write(buffer, 0, bytes);
			}

			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try { in.close(); }catch(Exception e) {}
			ByteArrayContainer.recycleInstance(buffer);
		}
	}
	
	/**
	 * Does nothing here; subclasses that hold connections override it.
	 */
	public void close() {}

	public static FileElement getFileElement(String url) throws Exception {
		url = url.replace('\\','/');

		int idx   = url.indexOf(":");
			
		String proto = null;
		Class targetClass = null;

		if (idx < 0) {
			if (! (new File(url)).exists()) throw new RuntimeException("UNKNOWN Protocols or Don't Exist File=>" + url);
			
			targetClass = __DEFAULT_CLASS__;
		} else {
			proto = url.substring(0, idx);
	
			if (map.containsKey(proto)) {
				targetClass = (Class)map.get(proto);
			} else {
				if (! (new File(url)).exists()) throw new RuntimeException("UNKNOWN Protocols or Don't Exist File=>" + url);
				
				targetClass = __DEFAULT_CLASS__;
			}
		}

		if (targetClass == null) throw new RuntimeException("Not Regist Protocol => " + proto + " | " + url);

		FileElement returnValue = (FileElement)targetClass.newInstance();
			
		returnValue.parse(url);

		return returnValue;
	}
	
	/**
	 * Skips the protocol map and parse, and wraps the File directly.
	 */
	public static FileElement getFileElement(File url) throws Exception {
		return new LocalFileElement(url);
	}

	/**
	 * The element is closed in finally, which disconnects network-backed elements even when
	 * reading fails.
	 */
	public static String getFileBody(String url) throws Exception {
		FileElement returnValue = getFileElement(url);
		try {
			return returnValue.getFileBody();
		} catch (Exception e) {
			throw e;
		} finally {
			returnValue.close();
		}
	}
	
	public static String getFileBody(String url, String charSetFrom, String charSetTo) throws Exception {
		FileElement returnValue = getFileElement(url);
		try {
			return returnValue.getFileBody(4, charSetFrom, charSetTo);
		} catch (Exception e) {
			throw e;
		} finally {
			returnValue.close();
		}
	}
	
	public static void putFileBodyToStream(String url, OutputStream out) throws Exception {
		FileElement returnValue = getFileElement(url);
		try {
			 returnValue.putStream(out);
		} catch (Exception e) {
			throw e;
		} finally {
			returnValue.close();
		}
	}
	
	public static void putFileBody(File url, OutputStream out) throws Exception {
		FileElement returnValue = getFileElement(url);
		try {
			 returnValue.putStream(out);
		} catch (Exception e) {
			throw e;
		} finally {
			returnValue.close();
		}
	}
	
	/**
	 * A null obj throws NullPointerException. If the writer could not be created, the close in
	 * finally fails quietly.
	 */
	public static void toFile(String target, Object obj) throws Exception {
		eMsFileWriter writer = null;
		
		try {
			writer = new eMsFileWriter(target);
			writer.write(obj.toString());
			writer.flush();
		} catch (Exception e) {
			throw e;
		} finally {
		    try { writer.close(); }catch(Exception e) {}
		}
	}
	
	/**
	 * An unsupported enc falls back to the platform default encoding. out is closed in every case.
	 */
	public static void toStream(OutputStream out, Object obj, String enc) throws Exception {
		try {
			if (enc != null) {
				try {
					out.write(obj.toString().getBytes(enc));
				} catch (UnsupportedEncodingException e) {
					out.write(obj.toString().getBytes());
				}
			} else {
				out.write(obj.toString().getBytes());
			}
		} catch (Exception e) {
			throw e;
		} finally {
		    try { out.close(); }catch(Exception e) {}
		}
	}
	
	/**
	 * Unlike parse, this ignores '=' and never throws: "a\b\c.txt" gives "c.txt", and "c.txt"
	 * comes back unchanged.
	 */
	public final static String getFileName(String URL) {
		String __URL__ = URL.replace('\\','/');
		
		int idx = __URL__.lastIndexOf("/");
		if (idx >= 0)
			return __URL__.substring(idx + 1);
		else
			return __URL__;
	}
	
	/**
	 * Stores content under the dated directory that CheckSubDirectory builds from
	 * Cal.getDayDate(), and returns the full path written.
	 */
	public static String StoreTmpInfoFile(String BASE, String content, String filename) throws Exception {
		String __STORE_FILE_NAME = CheckSubDirectory(BASE, Cal.getDayDate())+"/"+filename;
		toFile(__STORE_FILE_NAME, content);
		
		return __STORE_FILE_NAME;
	}
	
	
	public static String CheckSubDirectory(String BASE, String WORKDAY) throws IOException {
		// The cast selects the String[] overload.
		return CheckSubDirectory(BASE, WORKDAY, (String[])null);
    }
	    
    /**
     * WORKDAY must have at least 6 characters. "12345678" gives BASE/1234/56/78, and a longer
     * value keeps only characters 6 to 8 for the last level. Each level is made with a single
     * mkdir whose result is ignored, so BASE must already exist. SUB_LIST {"a","b"} nests as
     * .../78/a/b.
     */
    public static String CheckSubDirectory(String BASE, String WORKDAY, String SUB_LIST[]) throws IOException {
        String tmpStore = BASE.concat("/").concat(WORKDAY.substring(0, 4)); // YEARS
        File tmpFile = new File(tmpStore);

        if (! tmpFile.exists()) tmpFile.mkdir();

        tmpStore = tmpStore.concat("/").concat(WORKDAY.substring(4, 6));
        tmpFile = new File(tmpStore);

        if (! tmpFile.exists()) tmpFile.mkdir();
        
        tmpStore = (WORKDAY.length() > 8 ? tmpStore.concat("/").concat(WORKDAY.substring(6, 8)) : tmpStore.concat("/").concat(WORKDAY.substring(6)));
        tmpFile = new File(tmpStore);

        if (! tmpFile.exists()) tmpFile.mkdir();

        if (SUB_LIST != null) {
            for (int i=0;i<SUB_LIST.length;i++) {
                tmpStore = tmpStore.concat("/").concat(SUB_LIST[i]);
                tmpFile = new File(tmpStore);

                if (! tmpFile.exists()) tmpFile.mkdir();
            }

            return tmpStore;
        } else return tmpStore;
    }
    
    /**
     * Accepts a String[] with the same meaning as the overload above; any other non-null object
     * adds one level named by its toString().
     */
    public static String CheckSubDirectory(String BASE, String WORKDAY, Object SUB_LIST) throws IOException {
        String tmpStore = BASE.concat("/").concat(WORKDAY.substring(0, 4)); // YEARS
        File tmpFile = new File(tmpStore);

        if (! tmpFile.exists()) tmpFile.mkdir();

        tmpStore = tmpStore.concat("/").concat(WORKDAY.substring(4, 6));
        tmpFile = new File(tmpStore);

        if (! tmpFile.exists()) tmpFile.mkdir();
        
        tmpStore = (WORKDAY.length() > 8 ? tmpStore.concat("/").concat(WORKDAY.substring(6, 8)) : tmpStore.concat("/").concat(WORKDAY.substring(6)));
        tmpFile = new File(tmpStore);

        if (! tmpFile.exists()) tmpFile.mkdir();

        if (SUB_LIST != null) {
        	if (SUB_LIST instanceof String[]) {
        		String[] subList = (String[])SUB_LIST;
        		
	            for (int i=0;i<subList.length;i++) {
	                tmpStore = tmpStore.concat("/").concat(subList[i]);
	                tmpFile = new File(tmpStore);
	
	                if (! tmpFile.exists()) tmpFile.mkdir();
	            }
	
	            return tmpStore;
        	} else {
        		tmpStore = tmpStore.concat("/").concat(SUB_LIST.toString());
        		tmpFile = new File(tmpStore);
        		
        		if (! tmpFile.exists()) tmpFile.mkdir();
        	}
        }
        
        return tmpStore;
    }
    
    /**
     * Creates every parent directory of a file path, not the last segment. For "/a/b/c.txt", the
     * scan starts after the first '/' and creates "/a" and then "/a/b". It returns false at the
     * first mkdir that fails, and true when there is no '/'.
     */
    public static boolean CheckSubDirectory(String BASE) throws IOException {
    	
    	String __TARGET__ = BASE.replace('\\','/');
    	
    	int idx1 = __TARGET__.indexOf("/");
    	
    	if (idx1 < 0) return true;
    	
    	int idx2 = idx1 + 1;
    	File tmpFile = null;
    	while(true) {
    		idx1 = __TARGET__.indexOf("/", idx2);
    		
    		if (idx1 < 0) break;
    		
    		tmpFile = new File((BASE.substring(0, idx1)));
    		
    		if (! tmpFile.exists()) {
    			if (! tmpFile.mkdir()) return false;
    		}
    		
    		idx2 = idx1 + 1;
    	}
    	
    	return true;
    }
}

/*
 * Saves one domain's MX lookup result to a binary file named by
 * MXSearchResult.getDiskCacheFileName and reads it back. init must run before the other methods
 * and checks the directory given by the disk.cache.base property; LookupCacheManager.init calls it
 * as its last step. checkCacheResult opens the file and reads a 12-byte header holding the search
 * time and result type. It then passes the same 4-byte buffer and the open stream to
 * readFromCacheToResult or readFromErrorCacheToResult. storeResultToCache writes the same layout
 * through writeFromResultToCache, and writeFromResultToNormal prints those fields as readable
 * text.
 */
package pluto.mail.mx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.ioutil.FileUtil;
import pluto.lang.Bits;
import pluto.lang.eMsLocale;
import pluto.mail.mx.exception.InvalidCacheFileFormatException;
import pluto.util.Cal;

public class DiskCacheController
{
	private static final Logger log = LoggerFactory.getLogger(DiskCacheController.class);
	/**
	 * These are the return codes of checkCacheResult. INVALID means the file exists but is
	 * malformed, expired or marked invalid, READ_FROM_CACHE means the result was filled from disk,
	 * and CREATE_CACHE means no file exists yet.
	 */
	public static final short STATE_READ_FROM_CACHE_INVALID	= (short)0;
	public static final short STATE_READ_FROM_CACHE			= (short)1;
	public static final short STATE_CREATE_CACHE			= (short)2;

	static String sBaseDirectory = null;
	static File fileBaseDirectory = null;
	static String[] tmpDomainStringArray = null;
	/**
	 * Reads disk.cache.base from the Properties passed as Object. A missing key throws
	 * RuntimeException. A path that does not exist, or that is a regular file, throws
	 * FileNotFoundException after sBaseDirectory has already been assigned.
	 */
	static final void init(Object tmp) throws Exception
	{
		Properties prop = (Properties)tmp;
		sBaseDirectory = prop.getProperty("disk.cache.base");
		if(sBaseDirectory==null)
		{
			throw new RuntimeException("[disk.cache.base] parameter is null");
		}
		fileBaseDirectory = new File(sBaseDirectory);
		if(fileBaseDirectory.exists()==false)
		{
			throw new FileNotFoundException(new StringBuilder("Directory Dose Not Exist:").append(sBaseDirectory).toString());
		}
		if(fileBaseDirectory.isFile())
		{
			throw new FileNotFoundException(new StringBuilder("Target Is Not Directory Is File:").append(sBaseDirectory).toString());
		}	
		tmpDomainStringArray = new String[10];
	}
	/**
	 * Both overloads forward to LookupCacheManager.log, so disk-cache messages go to its log
	 * channel or to its slf4j fallback.
	 */
	static final void log(String log)
	{
		LookupCacheManager.log(log);
	}
	static final void log(Throwable log)
	{
		LookupCacheManager.log(log);
	}
	/*****************************************************************
	* check domain file
	*****************************************************************/
	static short checkCacheResult(MXSearchResult result) throws Exception
	{
		// A missing file returns STATE_CREATE_CACHE before anything is opened. Otherwise the
		// header is read and the result is filled only while the entry is fresh. Format errors are
		// logged and reported as STATE_READ_FROM_CACHE_INVALID; any other exception propagates to
		// the caller.
		String sTargetFileName = result.getDiskCacheFileName();
		File sTargetFile = new File(sTargetFileName);
		if(sTargetFile.exists()==false)
		{
			//create cache file
			if(log.isDebugEnabled())
			{
				log(new StringBuilder(String.valueOf(result.TARGET_DOMAIN)).append(":create cache file target : ").append(sTargetFileName).toString());
			}
			return STATE_CREATE_CACHE;
		}
		long lSearchTime = -1;
		int resultType = -1;
		byte[] buffer = null;
		int readSize = -1;
		FileInputStream stream = null;
		short status = STATE_READ_FROM_CACHE_INVALID;
		try
		{
			buffer = new byte[4];
			stream = new FileInputStream(sTargetFile);
			readSize = stream.read(buffer);
			if(readSize!=4)
			{
				throw new InvalidCacheFileFormatException("search time high",4,readSize); 
			}
			// The 64-bit search time is stored as two 4-byte words that LookupUtil.putLong writes
			// with the flag true and then false. Reading them with the same flags and adding the
			// two values puts the time back together.
			lSearchTime = LookupUtil.getLong(buffer,true);
			readSize = stream.read(buffer);
			if(readSize!=4)
			{
				throw new InvalidCacheFileFormatException("search time low",4,readSize); 
			}
			lSearchTime += LookupUtil.getLong(buffer,false);
			readSize = stream.read(buffer);
			if(readSize!=4)
			{
				throw new InvalidCacheFileFormatException("read search result",4,readSize);
			}
			// A type of 0 marks a successful lookup, and the MX list follows it. Integer.MIN_VALUE
			// is always treated as invalid. Any other value is an error code, and a message
			// follows it.
			resultType = Bits.getInt(buffer,0);
			if(resultType==0)
			{
				//success
				if(result.isValidTimeSucc(lSearchTime))
				{
					// Freshness of a success entry is decided by isValidTimeSucc. Only then is the
					// time copied and the rest of the file parsed, so a stale file leaves this
					// result unchanged here.
					result.SEARCH_TIME = lSearchTime;
					readFromCacheToResult(buffer,result,stream);
					status = STATE_READ_FROM_CACHE;
				}
				else
				{
					status = STATE_READ_FROM_CACHE_INVALID;
				}
			}
			else if(resultType!=Integer.MIN_VALUE)
			{
				//error result is kept until the error TTL expires
				if(lSearchTime+LookupCacheManager.SEARCH_ERROR_DOMAIN_TTL > System.currentTimeMillis())
				{
					// An error entry stays usable for SEARCH_ERROR_DOMAIN_TTL after its search
					// time. With the 600000 ms default, an error saved at time T is served until
					// T+600000 and is reported invalid after that.
					result.SEARCH_TIME = lSearchTime;
					result.ERROR_TYPE = resultType;
					readFromErrorCacheToResult(buffer,result,stream);
					status = STATE_READ_FROM_CACHE;
				}
				else
				{
					status = STATE_READ_FROM_CACHE_INVALID;
				}
			}
			else
			{
				status = STATE_READ_FROM_CACHE_INVALID;
			}
		}
		catch(InvalidCacheFileFormatException e)
		{
			if(e instanceof InvalidCacheFileFormatException)
			{
				log(new StringBuilder("invalid format file : ").append(sTargetFileName).append("->").append(e.toString()).toString());
				status = STATE_READ_FROM_CACHE_INVALID;
			}
			else
			{
				log(new StringBuilder("checkCacheResult Exception : ").append(sTargetFileName).append("->").append(e.toString()).toString());
				log.error(e.getMessage());
				status = STATE_READ_FROM_CACHE_INVALID;
			}
		}
		finally
		{
			buffer = null;
			// Closed on every path, including when a format error is caught or another exception
			// escapes.
			FileUtil.close(stream);
		}
		return status;
	}
	/**
	 * Reads a 4-byte length and then that many bytes, decodes them with eMsLocale.CHAR_SET and
	 * stores the text as the message of a new Exception in result.ERROR. A single read call has to
	 * return the whole message for the sizes to match.
	 */
	static void readFromErrorCacheToResult(byte[] buffer,MXSearchResult result,InputStream stream) throws Exception
	{
		int readSize = -1;
		readSize = stream.read(buffer);
		if(readSize!=4)
		{
			throw new InvalidCacheFileFormatException("get min preference count",4,readSize); 
		}
		int messageSize = Bits.getInt(buffer,0);
		byte[] messageBuffer = new byte[messageSize];
		readSize = stream.read(messageBuffer);
		if(messageSize!=readSize)
		{
			if(log.isDebugEnabled())
			{
				throw new RuntimeException(new StringBuilder("ERROR MESSAGE READ ERROR SIZE:").append(String.valueOf(messageSize)).append("bytes but read:").append(String.valueOf(readSize)).append("bytes").toString());
			}
			else
			{
				log(new StringBuilder(String.valueOf(result.TARGET_DOMAIN)).append(":ERROR MESSAGE READ ERROR SIZE:").append(String.valueOf(messageSize)).append("bytes but read:").append(String.valueOf(readSize)).append("bytes").toString());
			}
		}
		result.ERROR = new Exception(new String(messageBuffer, eMsLocale.CHAR_SET));
		switch(result.ERROR_TYPE)
		{
			default:
				break;
		}
	}	
	/**
	 * The success body holds the count of minimum-preference entries, then the count of the
	 * remaining entries, then for each entry a 4-byte length, the host name bytes and a 4-byte
	 * packed IP. Example: counts 2 and 3 set INDEX_OF_FIRST_REFERENCE_SEQUENCE to 2, call
	 * result.init(5) and fill positions 0 to 4.
	 */
	static void readFromCacheToResult(byte[] buffer,MXSearchResult result,InputStream stream) throws Exception
	{
		int readSize = -1;

		readSize = stream.read(buffer);
		if(readSize!=4)
		{
			throw new InvalidCacheFileFormatException("get min preference count",4,readSize); 
		}
		int iMinPreferenceDomainCount = Bits.getInt(buffer,0);
		result.INDEX_OF_FIRST_REFERENCE_SEQUENCE = iMinPreferenceDomainCount;
		readSize = stream.read(buffer);
		if(readSize!=4)
		{
			throw new InvalidCacheFileFormatException("get etc preference count",4,readSize); 
		}
		int iTotalMXList = iMinPreferenceDomainCount+Bits.getInt(buffer,0);
		result.init(iTotalMXList);

		eMsByteArrayOutputStream	out = null;
		try
		{
			out = eMsByteArrayOutputStream.getInstance();
			// Host names are read into the raw array of a pooled eMsByteArrayOutputStream instead
			// of a new array for each entry. The finally block hands the stream back to the pool
			// even when parsing throws.
			byte[] bufferDomainread = out.getRawByteArray();
			int iDomainSize = -1;
			int iIP = -1;
			for(int i=0;i<iTotalMXList;i++)
			{
				readSize = stream.read(buffer);
				if(readSize!=4)
				{
					throw new InvalidCacheFileFormatException("get domain size",4,readSize); 
				}
				iDomainSize = Bits.getInt(buffer,0);
				//check domain size 
				if(iDomainSize>1024)
				{
					// A length above 1024 counts as a format error and is rejected before any
					// bytes of that entry are read.
					throw new InvalidCacheFileFormatException(new StringBuilder("1024 byte Domain is Exist=>").append(iDomainSize).toString());
				}
				readSize = stream.read(bufferDomainread,0,iDomainSize);
				if(readSize!=iDomainSize)
				{
					throw new InvalidCacheFileFormatException("different read size and expect size",iDomainSize,readSize); 
				}
				String domain = new String(bufferDomainread,0,readSize);
				readSize = stream.read(buffer);
				if(readSize!=4)
				{
					throw new InvalidCacheFileFormatException("get domain ip",4,readSize); 
				}
				iIP = Bits.getInt(buffer,0);
				result.set(i,domain,iIP);	
			}
			return;
		}
		finally
		{
			eMsByteArrayOutputStream.recycleInstance(out);
			out =null;
		}
	}
	/**
	 * Opens the file in overwrite mode, so each store replaces the whole previous entry. A failure
	 * is logged by its message and rethrown, and the stream is closed either way.
	 */
	static void storeResultToCache(MXSearchResult result) throws Exception
	{
		FileOutputStream stream = null;
		String sCacheFileName = null;
		byte[] buffer = null;
		try
		{
			sCacheFileName = result.getDiskCacheFileName();
			if(log.isDebugEnabled())
			{
				log(result+":save to cache:"+sCacheFileName);
			}
			buffer = new byte[4];
			File sTargetFile = new File(sCacheFileName);
			stream = new FileOutputStream(sTargetFile,false);
			writeFromResultToCache(buffer,result,stream);
		}
		catch(Exception e)
		{
			log.error(e.getMessage());
			throw e;
		}
		finally
		{
			buffer = null;
			FileUtil.close(stream);
			stream = null;
		}
	}
	/**
	 * Writes the layout that checkCacheResult reads: 8 bytes of time, 4 bytes of ERROR_TYPE, then
	 * either the error message or the two counts and the entries. Example: a success result with
	 * one 9-byte host takes 12+8+(4+9+4) = 37 bytes.
	 */
	static void writeFromResultToCache(byte[] buffer,MXSearchResult result,OutputStream stream) throws Exception
	{
		int readSize = -1;

		LookupUtil.putLong(result.SEARCH_TIME,buffer,true);
		stream.write(buffer,0,4);
		LookupUtil.putLong(result.SEARCH_TIME,buffer,false);
		stream.write(buffer,0,4);
		Bits.putInt(buffer,0,result.ERROR_TYPE);
		stream.write(buffer,0,4);

		// An error result gets only the message length and bytes after the header; no MX entries
		// are written.
		if(result.isError())
		{
			String errResult = result.getError().getMessage();
			byte[] errByteResult = errResult.getBytes(eMsLocale.CHAR_SET);
			Bits.putInt(buffer,0,errByteResult.length);
			stream.write(buffer,0,4);
			stream.write(errByteResult);			
			return;
		}
		Bits.putInt(buffer,0,result.INDEX_OF_FIRST_REFERENCE_SEQUENCE);
		stream.write(buffer,0,4);
		// The second count is size minus the first index, so the reader's sum gives back size. For
		// example, size 5 with index 2 writes 2 and then 3.
		Bits.putInt(buffer,0,result.size-result.INDEX_OF_FIRST_REFERENCE_SEQUENCE);
		stream.write(buffer,0,4);
		for(int i=0;i<result.size;i++)
		{
			String domain = result.getDomain(i);
			byte[] byteArrayDomain = domain.getBytes(eMsLocale.CHAR_SET);
			Bits.putInt(buffer,0,byteArrayDomain.length);
			stream.write(buffer,0,4);
			stream.write(byteArrayDomain,0,byteArrayDomain.length);
			Bits.putInt(buffer,0,result.getIP(i));
			stream.write(buffer,0,4);
		}		

	}
	/**
	 * Prints the same fields as text in KSC5601 with autoflush. ERROR_TYPE is turned into a name
	 * through DNS.codeName and the time into a date through Cal.getDate.
	 */
	static void writeFromResultToNormal(byte[] buffer,MXSearchResult result,OutputStream stream) throws Exception
	{
		int readSize = -1;

		PrintStream out = new PrintStream(stream,true,"KSC5601");
		out.println("=================== START ===========================");
		out.println(new StringBuilder("search time:").append(Cal.getDate(result.SEARCH_TIME)).toString());
		int searchResult = result.ERROR_TYPE;
		out.println(new StringBuilder("search result:").append(DNS.codeName(searchResult)).toString());
		if(result.isError())
		{
			String errResult = result.getError().getMessage();
			out.println(new StringBuilder("error message:").append(errResult).toString());
			return;
		}
		out.println(new StringBuilder("min reference size:").append(String.valueOf(result.INDEX_OF_FIRST_REFERENCE_SEQUENCE)).toString());
		out.println(new StringBuilder("etc reference size:").append(String.valueOf(result.size-result.INDEX_OF_FIRST_REFERENCE_SEQUENCE)).toString());
		out.println("=== domain list===");
		byte[] byteIP = null;
		for(int i=0;i<result.size;i++)
		{
			String domain = result.getDomain(i);
			int ip = result.getIP(i);
			byteIP = LookupUtil.getIntToInetByteArray(ip);
			out.print(String.valueOf(i));
			out.print(":");
			out.print(domain);
			out.print("/");
			// Masking with 0xff turns Java's signed bytes into 0 to 255, so a byte of -64 prints
			// as 192.
			out.println(new StringBuilder(String.valueOf(byteIP[0]&0xff)).append(".").append(byteIP[1]&0xff).append(".").append(byteIP[2]&0xff).append(".").append(byteIP[3]&0xff).toString());
		}
		out.println("=================== END ===========================");
	}
}

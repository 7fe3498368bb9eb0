/*
 * Resolves the mail exchangers of a domain over DNS and turns the replies into an ordered result
 * that is also written to the disk cache. refesh checks the cache first, then tries each
 * configured resolver in turn. For each resolver, refreshToTargetDNS asks for MX records and then
 * for the A records of every exchanger found. Each request is built by getQuery, sent through the
 * subclass's getDNSResult, and decoded by receiveResponse, readRR and decodeFlags into the
 * instance's MXResultSorter. Instances are reused through a small pool, and reset must run before
 * an instance is used again.
 */
package pluto.mail.mx;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.mail.mx.exception.CanonicalNameFoundException;
import pluto.mail.mx.exception.FormatErrorException;
import pluto.mail.mx.exception.LookupUnknownException;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.mail.mx.exception.NotImplementedException;
import pluto.mail.mx.exception.ResultArrayContainEOFException;
import pluto.mail.mx.exception.ServerFailureException;
import pluto.mail.mx.exception.ServerRefusedException;
import pluto.mail.mx.exception.TooManyMissMatchQueryIDException;
import pluto.net.NetworkMonitorable;
import pluto.net.SocketAgentMonitor;
import pluto.util.FIFOBuffer;
import pluto.util.eMsStringTokenizer;

public abstract class MXLookup implements NetworkMonitorable {
   private final static Logger log = LoggerFactory.getLogger(MXLookup.class);

   protected String CONNECT_HOST = null;


   /**
    * Read by isIdle together with COMM_START_TIME and TIME_OUT (milliseconds) to decide whether a
    * session has run too long.
    */
   protected boolean IN_COMM = false;

   protected int TIME_OUT = 0;

   protected long COMM_START_TIME = 0;

   public final static int DEFAULT_TIME_OUT = 10000;

   /**
    * Pre-incremented for every query, so successive queries carry different IDs within the 16-bit
    * range.
    */
   private static int globalID = 0;

   /**
    * Shared by every instance, which is why getQuery is static and synchronized: concurrent
    * builders would otherwise interleave bytes in one stream.
    */
   static ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();

   static DataOutputStream dataOut = new DataOutputStream(byteArrayOut);

   static eMsStringTokenizer token = new eMsStringTokenizer();

   private static final int MAX_CONTAIN_SIZE = 10;

   /**
    * Holds at most MAX_CONTAIN_SIZE idle lookups for reuse; recycleInstance destroys any instance
    * that does not fit.
    */
   private static FIFOBuffer INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);


   /**
    * Builds one DNS question packet in the shared stream and returns a copy of its bytes. For
    * example, "a.bc" is written as length 1, "a", length 2, "bc", then a zero byte, followed by
    * the type and class 1.
    */
   static final synchronized byte[] getQuery(String queryHost, int queryID, int type) throws IOException {
      dataOut.flush();
      byteArrayOut.flush();
      // Discards the bytes of the previous query so each packet starts at the header.
      byteArrayOut.reset();

      try {

         // header: id, flags (recursion desired), one question, no other records
         dataOut.writeShort(queryID);

         dataOut.writeShort(0x0100);

         dataOut.writeShort(0x0001);

         dataOut.writeShort(0x0000);

         dataOut.writeShort(0x0000);

         dataOut.writeShort(0x0000);

         // question name as length-prefixed labels
         token.parse(queryHost, ".");

         while (token.hasMoreTokens()) {
            String label = token.nextToken();

            dataOut.writeByte(label.length());

            dataOut.writeBytes(label);
         }

         dataOut.writeByte(0);

         dataOut.writeShort(type);

         dataOut.writeShort(1);

      } catch (IOException e) {
      }

      return byteArrayOut.toByteArray();

   }

   /**
    * Takes a pooled lookup if one is available, otherwise creates a UDPMXLookup; callers hand it
    * back through recycleInstance.
    */
   static final MXLookup getInstance() {
      Object tmpValue = INNER_CONTAINER.pop();
      MXLookup returnValue = null;

      if (tmpValue == null) {
         log("create new MXLookup");
         returnValue = new UDPMXLookup();
      } else {
         log("pop up old MXLookup");
         returnValue = (MXLookup) tmpValue;
      }

      return returnValue;
   }

   public static void recycleInstance(MXLookup tmp) {
      if (tmp == null) {
         return;
      }

      // Clears the domain and sorter state before pooling, so the next user starts with an empty
      // sorter.
      tmp.reset();
      if (!INNER_CONTAINER.push(tmp)) {
         tmp.destroy();
      }
   }


   public static void log(String log) {
      LookupCacheManager.log(log);
   }

   public static void log(Throwable log) {
      LookupCacheManager.log(log);
   }




   String domain = null;

   public MXResultSorter sorter = new MXResultSorter();


   /**
    * Registers the new instance with SocketAgentMonitor.
    */
   MXLookup() {
      SocketAgentMonitor.registSocketAgent(this);
      sorter = new MXResultSorter();
   }

   void set(String d) {
      domain = d;
   }

   final void reset() {
      domain = null;
      sorter.clear();
   }

   final void destroy() {
      domain = null;
      sorter.destroy();
   }

   /**
    * Fills result either from the disk cache or by live lookup. A checkCacheResult code of 1
    * returns at once. Codes 0, 2 and any other value fall through to the network lookup.
    */
   final void refesh(MXSearchResult result) throws Exception {



      String sDomain = result.TARGET_DOMAIN;

      switch (DiskCacheController.checkCacheResult(result)) {
         case 0:
         case 2:
            if (log.isDebugEnabled())
               log(sDomain + " is not in cache or expire");

            break;

         case 1:
            if (log.isDebugEnabled())
               log(sDomain + " is read from cache");

            return;

         default:
      }

      eMsByteArrayOutputStream buffer = null;

      try {
         buffer = eMsByteArrayOutputStream.getInstance();

         int i = 0;
         Throwable ex = null;

         // try each resolver in turn until one succeeds
         while (i < LookupCacheManager.DNS_RESOLVER_LIST.length) {
            try {

               refreshToTargetDNS(
                  buffer, LookupCacheManager.DNS_RESOLVER_LIST[i], result
               );
               ex = null;
               break;

            } catch (Throwable thw) {
               ex = thw;
               i++;
            }
         }

         if (ex != null) {
            result.setError(-1, ex);
         }
      }
      finally {
         // Runs on every path so the borrowed buffer always returns to its pool.
         eMsByteArrayOutputStream.recycleInstance(buffer);
         buffer = null;
      }
   }

   public abstract void close();

   protected abstract int getDNSResult(
      InetAddress address, byte[] query, eMsByteArrayOutputStream buffer
   ) throws Throwable;


   /**
    * Sends one query and repeats it while the reply ID does not match the query ID. A fourth
    * mismatch throws, so at most four packets are sent. For example, iTryCount values 1, 2 and 3
    * retry, and 4 raises TooManyMissMatchQueryIDException.
    */
   final void refreshQueryTargetType(
      eMsByteArrayOutputStream buffer, InetAddress address, String domain, int type, MXSearchResult result
   ) throws Throwable {

      int responseLength = -1;
      boolean bSearchResult = false;
      int iTryCount = 0;

      do {
         iTryCount++;
         // The modulo keeps the ID inside the 16-bit header field; a counter value of 65536
         // becomes ID 0.
         int query_id = ++globalID % 65536;

         byte[] queryNS = getQuery(domain, query_id, type);

         responseLength = getDNSResult(address, queryNS, buffer);
         bSearchResult = receiveResponse(query_id, sorter, buffer, responseLength, result);

         if (bSearchResult && iTryCount > 3) {
            throw new TooManyMissMatchQueryIDException(domain + ":Too Many Miss QueryID");
         }

      } while (bSearchResult);
   }

   /**
    * Runs the MX query (type 15), resolves exchanger addresses, and only when both succeed copies
    * the sorter into result and stores it in the cache. Any exception skips the store and is
    * rethrown to refesh.
    */
   final void refreshToTargetDNS(eMsByteArrayOutputStream buffer, InetAddress address, MXSearchResult result) throws
      Throwable {


      int responseLength = -1;

      try {

         refreshQueryTargetType(buffer, address, result.TARGET_DOMAIN, 15, result);

         // no MX record: the domain itself is the mail exchanger
         if (sorter.getMXDomainCount() == 0) {
            sorter.addMailExchanger(result.TARGET_DOMAIN, 10);
         }

         // A records can reveal CNAMEs. Resolution repeats until a pass adds no canonical name, so
         // aliased exchangers are followed to their addresses.
         do {
            sorter.clearCanonical();

            refreshARecords(buffer, address, result);
         } while (sorter.hasCanonical());

         sorter.calculateMxCounts();
      } catch (Throwable thw) {
         throw thw;
      } finally {
         // Releases the transport whether the lookup succeeded or failed, before the result is
         // built.
         close();
      }

      result.init(sorter.minMxCount + sorter.etcMxCount);

      sorter.setResult(result);

      DiskCacheController.storeResultToCache(result);
   }

   /**
    * Walks the sorter's circular entry list from the sentinel header back to itself. Entries with
    * a negative preference are skipped. Literal IP names are added directly; every other name gets
    * an A query (type 1) whose answers land in the sorter through readRR.
    */
   final void refreshARecords(eMsByteArrayOutputStream buffer, InetAddress address, MXSearchResult result)
      throws Throwable {

      MXResultSorter.Entry nextEntry;

      MXResultSorter.Entry header = sorter.header;
      nextEntry = header.next;

      for (; nextEntry != header; nextEntry = nextEntry.next) {
         String domain = nextEntry.domain;

         if (nextEntry.preference < 0) {
            continue;
         }

         try {

            int iIP = LookupUtil.getPureDigitIP(domain);

            // A non-zero value means the name was already a numeric address, so no query is
            // needed.
            if (iIP != 0) {
               sorter.addAddress(domain, iIP);

            } else {

               refreshQueryTargetType(buffer, address, domain,
                  1, result
               );
            }
         } catch (CanonicalNameFoundException e) {
            // Restarts the walk: the loop step moves to header.next, so the scan starts again at
            // the first entry. Any other exception leaves that entry unresolved and moves on.
            nextEntry = sorter.header;
         } catch (Exception thw) {
         }
      }

   }



   /**
    * Returns true only when the reply ID differs from query_id, which tells refreshQueryTargetType
    * to query again. Otherwise it checks the flags, skips the question section, and feeds every
    * answer, authority and additional record into the sorter before returning false.
    */
   static boolean receiveResponse(int query_id, MXResultSorter sorter, eMsByteArrayOutputStream buffer, int length,
      MXSearchResult result) throws Throwable {


      byte[] rawBuffer = buffer.getRawByteArray();
      DNSInputStream dnsIn = new DNSInputStream(rawBuffer, 0, length);


      // a mismatched id means the caller should query again
      int id = dnsIn.readShort();
      if (id != query_id) {
         return true;
      }

      int flags = dnsIn.readShort();

      decodeFlags(flags, result);

      int numQueries = dnsIn.readShort();
      int numAnswers = dnsIn.readShort();
      int numAuthorities = dnsIn.readShort();
      int numAdditional = dnsIn.readShort();

      // Question entries are read only to move the stream past them; their values are not used.
      while (numQueries-- > 0) {
         String qname = dnsIn.readDomainName();
         int qtype = dnsIn.readShort();
         int qclass = dnsIn.readShort();

      }

      try {
         while (numAnswers-- > 0) {
            readRR(sorter, dnsIn);
         }

         while (numAuthorities-- > 0) {
            readRR(sorter, dnsIn);
         }

         while (numAdditional-- > 0) {
            readRR(sorter, dnsIn);
         }

      } catch (EOFException ex) {
         if (log.isDebugEnabled()) {
            log(ex);
         }

         throw new ResultArrayContainEOFException(result.TARGET_DOMAIN);
      }

      return false;
   }

   /**
    * Decodes one resource record header, then its data by type. Every type that is not handed to
    * the sorter is still read or skipped, so the stream ends on the next record's start.
    */
   static void readRR(MXResultSorter sorter, DNSInputStream dnsIn) throws IOException {
      String rrName = dnsIn.readDomainName();
      int rrType = dnsIn.readShort();
      int iClass = dnsIn.readShort();
      long rrTTL = dnsIn.readInt();

      int rrDataLen = dnsIn.readShort();

      if (rrDataLen < 0) {
         throw new EOFException(rrName + " invalid record length:" + rrDataLen);
      }

      int iMaxDataRange = 0;

      // Marks the end of this record's data; the TXT loop reads strings until it reaches that
      // offset.
      iMaxDataRange = dnsIn.getPosition() + rrDataLen;

      switch (rrType) {
         case 1: // A
            sorter.putAddress(rrName, dnsIn);

            break;

         case 5: { // CNAME
            String domain = dnsIn.readDomainName();
            sorter.addCanonicalName(rrName, domain);
         }

            break;

         case 2: { // NS
            String domain = dnsIn.readDomainName();


            sorter.addNameServer(domain);
         }

            break;

         case 6: // SOA

            sorter.putStartOfAuth(dnsIn);
            break;

         case 7: // MB
         case 8: // MG
         case 12: // PTR

         case 4: // MF
         case 3: { // MD
            String domain = dnsIn.readDomainName();
         }

            break;

         case 9: // MR
            String domain = dnsIn.readDomainName();
            break;

         case 10: { // NULL
            byte[] data = new byte[rrDataLen];
            dnsIn.read(data);
            new String(data, "latin1");
         }

            break;

         case 11: { // WKS
            // WKS data holds a 4-byte address plus a 1-byte protocol before the service bitmap, so
            // anything under 5 bytes cannot be parsed.
            if (rrDataLen < 5) {
               throw new EOFException(rrName + " invalid WKS record length:" + rrDataLen);
            }

            int[] ipAddress = new int[4];

            for (int i = 0; i < 4; i++) {
               ipAddress[i] = dnsIn.readByte();
            }

            int protocolLen = dnsIn.readByte();

            byte[] services = new byte[rrDataLen - 5];
            dnsIn.read(services);


         }

            break;

         case 15: // MX

            sorter.putMailExchanger(dnsIn);

            break;

         case 16: // TXT

            do {
               dnsIn.readString();
            }
            while (iMaxDataRange > dnsIn.getPosition());

            break;

         case 14: // MINFO
            dnsIn.readDomainName();
            dnsIn.readDomainName();
            break;

         case 13: { // HINFO
            String hinfo1 = dnsIn.readString();
            String hinfo2 = dnsIn.readString();

         }

            break;

         default:
            log(rrName + " receive unknown:" + rrType);

            // Unknown types are skipped by their declared length so parsing can continue.
            dnsIn.plusPosition(rrDataLen);
            break;
      }
   }

   /**
    * Requires the response bit (bit 15), then maps a non-zero response code in the low four bits
    * to a specific exception. For example, flags 0x8183 have bit 15 set and code 3, so they raise
    * NameNotKnownException. Code 0 returns normally.
    */
   static void decodeFlags(int flags, MXSearchResult result) throws Exception {

      boolean isResponse = ((flags >> 15) & 1) != 0;

      if (!isResponse) {
         throw new IOException("Response flag not set");
      }

      int opcode = (flags >> 11) & 15;

      boolean authoritative = ((flags >> 10) & 1) != 0;

      boolean truncated = ((flags >> 9) & 1) != 0;

      boolean recurseRequest = ((flags >> 8) & 1) != 0;

      boolean recursive = ((flags >> 7) & 1) != 0;

      int code = (flags >> 0) & 15;

      if (code != 0) {
         switch (code) {
            case 1:
               throw new FormatErrorException(
                  result.TARGET_DOMAIN + ":" + DNS.codeName(code)
               );

            case 2:
               throw new ServerFailureException(
                  result.TARGET_DOMAIN + ":" + DNS.codeName(code)
               );

            case 3:
               throw new NameNotKnownException(
                  result.TARGET_DOMAIN + ":" + DNS.codeName(code)
               );

            case 4:
               throw new NotImplementedException(
                  result.TARGET_DOMAIN + ":" + DNS.codeName(code)
               );

            case 5:
               throw new ServerRefusedException(
                  result.TARGET_DOMAIN + ":" + DNS.codeName(code)
               );

            default:
               throw new LookupUnknownException(
                  result.TARGET_DOMAIN + ":" + DNS.codeName(code)
               );
         }
      }
   }

   @Override
   public String getConnectHost() {
      return null;
   }

   @Override
   public String getName() {
      return null;
   }

   @Override
   public boolean isIdle() {
      if (IN_COMM) {
         if (System.currentTimeMillis() - COMM_START_TIME > TIME_OUT) {
            return true;
         }
      }

      return false;
   }

   @Override
   public abstract void killSession();

   protected abstract void setConnectionTimeout(int timeout);

}

/*
 * Builds a mail body that adds file attachments as multipart/mixed parts when attachment use is
 * switched on. Settings live in static fields that init fills from a Properties object, and every
 * instance reads them on each call. getMailBody asks makeAttachFiles for attachment Message
 * objects, which in turn gets path and title pairs from getAttachFilePathFromMapping. When there
 * are no attachments, it falls back to the superclass body; otherwise it writes the headers, the
 * text parts from myMessages, then the attachment parts, each behind the same boundary.
 */
package mercury.contents.common.body;

import freemarker20.template.SimpleHash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import mercury.contents.common.message.Message;
import mercury.contents.common.message.SimpleMessage;
import mercury.contents.common.parser.BinaryAttachBodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.StringUtil;

public class AttachableMailBody extends SimpleMailBody
{
  private static final Logger log = LoggerFactory.getLogger(AttachableMailBody.class);

  // 첨부파일 사용을 위한 추가항목
  public static String ATTACH_HEAD = "ATTACH"; // 문자열로 만들어진 내용일경우 첨부파일의 Header 값
  /**
   * Bounds how many numbered keys are probed: suffixes 1 to ATTACH_CNT in
   * getAttachFilePathFromMapping, 0 to ATTACH_CNT-1 in the _SSLIFE variant.
   */
  public static int ATTACH_CNT = 5; //첨부파일 개수
  /**
   * Starts as true, but init turns it off unless "use.yn" is exactly "Y".
   */
  public static boolean ATTACH_USE = true; //첨부파일 사용여부
  public static HashMap ATTACH_MAP = new HashMap(); //첨부파일 Mapping Hashmap

  public static boolean ATTACH_KEEP_YN = false; // 첨부파일 보관여부
  public static int ATTACH_KEEP_CNT = 10; // 첨부파일 보관기간
  public static String FINAL_ACT_TIME = ""; // 얼마나 이전에 실행했는가
  /**
   * Stays null until init runs; init then replaces it with a fresh Properties on each call.
   */
  public static Properties PROP_FTP_INFO = null; // FTP 전송 정보
  public static String FTP_LOCAL_PATH = null; // FTP 전송 정보
  public static boolean FTP_USE_YN = false; // 첨부파일 FTP전송 여부

  public static void init(Object tmp) throws Exception
  {
    // tmp must be a Properties, or the cast throws ClassCastException. A non-numeric attach.cnt or
    // attach.keep.cnt makes parseInt throw, which leaves the fields set before it already changed.
    Properties prop = (Properties) tmp;
    // property에 값이 존재하지 않는 경우 default 값을 지정한다.
    ATTACH_HEAD = prop.getProperty("attach.head", "ATTACH");
    ATTACH_CNT = Integer.parseInt(prop.getProperty("attach.cnt", "5"));
    // Only an exact "Y" enables a flag, so "y" or "YES" count as off.
    ATTACH_USE = prop.getProperty("use.yn", "N").equals("Y") ? true : false;
    ATTACH_KEEP_YN = prop.getProperty("attach.keep.yn", "N").equals("Y") ? true : false;
    ATTACH_KEEP_CNT = Integer.parseInt(prop.getProperty("attach.keep.cnt", "10"));

    FTP_USE_YN = prop.getProperty("ftp.yn", "N").equals("Y") ? true : false;
    FTP_LOCAL_PATH = prop.getProperty("ftp.local.path", "");

    // A new object each call, so FTP keys from an earlier init do not linger; ftp.local.path
    // mirrors FTP_LOCAL_PATH, empty when absent.
    PROP_FTP_INFO = new Properties();
    PROP_FTP_INFO.setProperty("ftp.server", prop.getProperty("ftp.server", "203.0.113.85"));
    PROP_FTP_INFO.setProperty("ftp.username", prop.getProperty("ftp.username", "ems_user"));
    PROP_FTP_INFO.setProperty("ftp.password", prop.getProperty("ftp.password", "CHANGE_ME"));
    PROP_FTP_INFO.setProperty("ftp.port", prop.getProperty("ftp.port", "21"));
    PROP_FTP_INFO.setProperty("ftp.path", prop.getProperty("ftp.path", "/EMAIL_ATTACH"));
    PROP_FTP_INFO.setProperty("ftp.local.path", FTP_LOCAL_PATH);

    if (log.isDebugEnabled())
    {
      log.debug("ATTACH MAIL INIT...");
    }
  }

  /**
   * getMailBody
   *
   * @param info1 사용자 정보 hash (SimpleHash)
   * @param info2 final hashtable
   * @return 첨부파일이 포함된 메일 본문
   */
  @Override
  public synchronized String getMailBody( Object info1, Object info2, Properties SCHEDULE_INFO) throws Exception
  {
    // When disabled, even the null check below is skipped, so a null info1 is left to the
    // superclass.
    if (!ATTACH_USE)
    {
      // 첨부파일을 사용하지 않는 다면
      return super.getMailBody(info1, info2, SCHEDULE_INFO);
    }

    if (log.isDebugEnabled())
    {
      log.debug("[FIRST]" + memCheck());
    }

    ByteArrayOutputStream byteBuffer = null;
    String returnStr = "";
    // 사용자 정보가 없으면 본문을 만들지 않는다.
    if (info1 == null)
    {
      log.debug("[info1 is null]");
      // With no user info the caller gets null, not an empty body.
      return null;
    }

    // TEST 코드
    Iterator itr = ((SimpleHash) info1).getKeyIterator();
    while (itr.hasNext())
    {
      log.debug("[info1_itr]" + (String) itr.next());
    }

    //info1(hashtable)에서 ATTACH_LIST 가져온다.
    String attach_list = ((SimpleHash) info1).getAsString("ATTACH_LIST");
    log.debug("[attach_list] ==>" + attach_list);

    // 기본 message는 존재할 수 있다.
    // 첨부파일 Message객체의 array를 얻는다.
    Object[] attachMsg = makeAttachFiles((SimpleHash) info1, "UTF-8");
    // 첨부파일 여부에 따라 유형을 구분한다.
    // 첨부파일이 존재하면 multipart/mixed 본문을 만든다.
    if (attachMsg == null) // 파일이 존재하지 않는경우 기존 로직
    {
      log.debug("[AttachableMailBody] attach_file is null");
      return super.getMailBody(info1, info2, SCHEDULE_INFO);
    }

    log.debug("================ [AttachableMailBody] act getMailBody ================");
    try
    {
      byteBuffer = new ByteArrayOutputStream(512);
      // Headers go first so the Content-Type line below joins the same header block.
      setHeaderString(info1, info2, SCHEDULE_INFO, byteBuffer); // To,From, etc...
      if (log.isDebugEnabled())
      {
        log.debug("[ATTACH] ==> exist attachMsg [TYPE] MIME_BODY");
      }

      // Fetched once so every part delimiter and the closing delimiter use the same string.
      String boundary = getBoundaryString();
      byteBuffer.write("Content-Type: multipart/mixed;\r\n".getBytes());
      byteBuffer.write("\tboundary=\"".getBytes());
      byteBuffer.write(boundary.getBytes());
      // The empty line ends the top-level header block; the preamble after it is text that MIME
      // readers skip.
      byteBuffer.write(("\"\r\n\r\n").getBytes());
      byteBuffer.write("This is a multi-part message in MIME format.\r\n\r\n".getBytes());

      Message tmpMessage = null;

      // Text parts come before attachments; each part is "--boundary", its own headers, an empty
      // line, then its body.
      for (int i = 0; i < myMessages.size(); i++)
      {
        tmpMessage = (Message) myMessages.get(i);

        byteBuffer.write("\n--".getBytes());
        byteBuffer.write(boundary.getBytes());
        byteBuffer.write(NEW_LINE);
        tmpMessage.putHeaderToStream(byteBuffer);
        byteBuffer.write(NEW_LINE);
        tmpMessage.putStringMessageToStream(info1, info2, SCHEDULE_INFO, byteBuffer);
        byteBuffer.write(NEW_LINE);
      }

      for (int i = 0; i < attachMsg.length; i++)
      {
        if (log.isDebugEnabled())
        {
          log.debug("[ATTACH COUNT] : " + i);
        }
        tmpMessage = (Message) attachMsg[i];
        // A slot stays null when its bean had an empty path; it is skipped so no empty part is
        // written.
        if (tmpMessage == null)
        {
          if (log.isDebugEnabled())
          {
            log.debug("Message is null ");
          }
        } else
        {
          byteBuffer.write("\n--".getBytes());
          byteBuffer.write(boundary.getBytes());
          byteBuffer.write(NEW_LINE);
          tmpMessage.putHeaderToStream(byteBuffer);
          byteBuffer.write(NEW_LINE);
          tmpMessage.putStringMessageToStream(info1, info2, SCHEDULE_INFO, byteBuffer);
          byteBuffer.write(NEW_LINE);
        }
      }
      attachMsg = null;

      // The trailing "--" after the boundary closes the multipart.
      byteBuffer.write(("\r\n--").getBytes());
      byteBuffer.write(boundary.getBytes());
      byteBuffer.write(("--\r\n\r\n").getBytes());

      // The bytes were encoded by getBytes() with the platform default charset and are decoded
      // here with the charset from eMsLocale.
      returnStr = byteBuffer.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);

    } catch (Exception e)
    {
      // Any failure is rethrown with the original as cause.
      throw new Exception(e);
    } finally
    {
      // Runs on failure too; closing a ByteArrayOutputStream does not discard its data.
      byteBuffer.close();
      byteBuffer = null;
    }

    if (log.isDebugEnabled())
    {
      log.debug("[LAST]" + memCheck());
    }

    return returnStr;
  }

  /**
   * Allocates two arrays of a million doubles, then reports total, free and used heap bytes from
   * Runtime. The string is logged at debug and also returned.
   */
  public static String memCheck()
  {
    double[] n1 = new double[1000000];
    double[] n2 = new double[1000000];

    Runtime.getRuntime().freeMemory();
    Runtime.getRuntime().totalMemory();
    Runtime.getRuntime().maxMemory();

    // Used is total minus free; for example, 256000000 total and 100000000 free gives 156000000
    // used.
    String out_str = "[Total Memory]:" + Runtime.getRuntime().totalMemory() + "[Free Memory]:" + Runtime.getRuntime().freeMemory() + "[Used Memory]:"
        + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    log.debug(out_str);

    return out_str;
  }

  /**
   * Returns null when no attachment is named. Otherwise the array has one slot per bean in the
   * same order, and any file that fails to load aborts the whole call.
   */
  public static Object[] makeAttachFiles(SimpleHash info1, String charSet) throws Exception
  {
    if (log.isDebugEnabled())
    {
      log.debug("[GET ATTACH FILES]");
    }

    // HashTable로부터 Attach파일 정보를 얻어서 Message array 만듬.
    Object[] attachMsg = null;
    //      attach 파일과 title을 받는다.
    ArrayList attachPath = getAttachFilePathFromMapping( info1 );
    if (attachPath == null)
    {
      log.debug("[attachPath.SIZE] ==> 0");
      return null;
    }

    attachMsg = new Object[attachPath.size()];


    BinaryAttachBodyParser binarybodyParser = null;
    Message msg = null;
    AttachBean abean = null;

    log.debug("[GET ATTACH START] >>>>>>>> ");
    for (int i = 0; i < attachPath.size(); i++)
    {
      abean = (AttachBean)attachPath.get( i );

      // getFile_path() must not be null here; an empty path leaves the slot null.
      if ( !abean.getFile_path().equals( "" ) )
      {
        try
        {
          // A new parser per file, so each message owns its own content.
          binarybodyParser = new BinaryAttachBodyParser();
          binarybodyParser.setContentsAttach( abean.getFile_path() );
        } catch (Exception e)
        {
          log.debug( "[not found attach file] Path = [" + abean.getFile_path() + "]");
          attachMsg[i] = null;
          throw e; // 첨부파일 문제가 발생한경우 전체를 error처리한다.
        }

        msg = new SimpleMessage();
        msg.setContent(binarybodyParser);
        msg.setContentType(new Short((short) 5));
        msg.setCharSet( charSet );
        msg.setContentEncoding(new Short((short) 1));
        // Every attachment built on one thread gets the same ID, the thread name.
        msg.setMessageID(Thread.currentThread().getName());

        // The bean's title, not its path, becomes the file name in the part header.
        msg.setContentName(abean.getFile_name()); // message 헤더에 붙이는 filename

        attachMsg[i] = msg;

        if (log.isDebugEnabled())
        {
          log.debug("[ATTACH FILE]" + abean.getFile_path());
        }

        // 첨부파일은 삭제하지 않고 존재 여부만 기록한다.
        if ( new File( abean.getFile_path() ).exists() )
        {
          log.debug("[DELETE FILE]SUCCESS" + abean.getFile_path());
        }
        else
        {
          log.debug("[DELETE FILE]FAIL" + abean.getFile_path());
        }
      }
    }

    log.debug(">>>>>>>>> [GET ATTACH END]");
    return attachMsg;
  }

  /**
   * ([파일 or 확장자]) 을 입력받아, 파일형태인지를 확인한다.
   *
   * @param url
   * @return boolean
   */
  public static boolean isFile(String url)
  {
    // With no slash, lastIndexOf gives -1 and the whole string is kept; a null url throws.
    String fileName = url.substring(url.lastIndexOf("/") + 1);

    if (StringUtil.isNull(fileName))
    {
      return false;
    }

    int dot_index = fileName.lastIndexOf(".");
    // True only for a three-character extension: in "report.pdf" (length 10) the dot is at 6 =
    // 10-4, but in "photo.jpeg" it is at 5. The >= 0 guard stops a dotless three-letter name like
    // "abc" from matching -1 == -1.
    if (dot_index >= 0 && dot_index == fileName.length() - 4)
    {
      return true;
    }
    return false;
  }



  /**
   * 첨부파일 목록 문자열을 조합하여,
   * ArrayList<AttachBean> 형태로 반환한다.
   * 첨부파일이 없다면 null로 반환된다.
   * @param attach_list
   * @return ArrayList<AttachBean>
   */

  public static ArrayList getAttachFilePathFromMapping_SSLIFE( String attach_list)
  {
    ArrayList attachList = null;

    String attach_path = "";
    String attach_file = "";
    String attach_title = "";
    String alias = "";
    boolean is_check = true;

    Properties prop_attach = StringUtil.getProp_sslife(attach_list , ATTACH_HEAD);
    StringBuffer buffer = new StringBuffer();


    // Probes keys with an underscore and zero-based index, e.g. ATTACH_0 to ATTACH_4 with the
    // defaults.
    for (int i = 0; i < ATTACH_CNT; i++)
    {
      buffer.setLength(0);
      buffer.append(ATTACH_HEAD).append("_").append(i);
      alias = buffer.toString();

      attach_file = prop_attach.getProperty( alias );

      if (log.isDebugEnabled())
      {
        log.debug("[alias]" + alias + "[attach_file]" + attach_file);
      }

      if (!StringUtil.isNull(attach_file))
      {
        // The list is created on the first hit, so the result stays null when no key has a value.
        if (is_check)
        {
          attachList = new ArrayList();
          is_check = false;
        }
        attach_title = attach_file;

        if (log.isDebugEnabled())
        {
          log.debug("[attach_title]" + attach_title);
        }

        // The found value serves as both file path and attachment name.
        AttachBean abean = new AttachBean(attach_title, attach_title );
        attachList.add( abean );
      }
    }

    return attachList;
  }

  /**
   * 첨부파일 정보를 조합하여,
   * ArrayList<AttachBean> 형태로 반환한다.
   * 첨부파일이 없다면 null로 반환된다.
   * @param userInfo
   * @return ArrayList<AttachBean>
   */

  public static ArrayList getAttachFilePathFromMapping( SimpleHash userInfo )
  {
    ArrayList attachList = null;

    String attach_path = "";
    String attach_title = "";
    String alias = "";
    boolean is_check = true;

    // Keys have no separator and start at 1, e.g. ATTACH1 to ATTACH5 with the defaults; gaps are
    // skipped, so ATTACH1 and ATTACH3 give a two-item list.
    for (int i = 0; i < ATTACH_CNT; i++)
    {
      alias = ATTACH_HEAD + (i + 1);
      attach_path = userInfo.getAsString(alias);

      if (!StringUtil.isNull(attach_path))
      {
        if (is_check)
        {
          attachList = new ArrayList();
          is_check = false;
        }
        // The display name comes from the matching key with "_NAME" appended, such as
        // ATTACH1_NAME.
        attach_title = userInfo.getAsString(alias + "_NAME");
        if ( StringUtil.isNull( attach_title ) )
        {
          // Falls back to the text after the last slash: "/data/a.pdf" gives "a.pdf", and a path
          // without a slash is kept whole.
          attach_title = attach_path.substring(attach_path.lastIndexOf("/")+1);
        }

        AttachBean abean = new AttachBean(attach_path, attach_title );
        attachList.add( abean );
      }

    }

    // Null when nothing was found, which makeAttachFiles passes on as null.
    return attachList;
  }

}

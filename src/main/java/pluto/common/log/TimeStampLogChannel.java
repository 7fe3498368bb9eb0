/*
 * Appends log lines to a file named by prefix, formatted timestamp and suffix, opening a new file
 * when the formatted timestamp changes. setRule reads the directory, name parts, pattern and echo
 * flags from an XML element. It must run before the first write, since setTargetFile formats with
 * the pattern it builds. Each write checks the target file, then prints optional time and thread
 * prefixes and the line.
 */
package pluto.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pluto.io.FileElement;
import pluto.io.eMsFileWriter;
import pluto.log.LogChannel;
import pluto.util.Cal;
import pluto.util.xml.XMLUtil;

public class TimeStampLogChannel extends LogChannel {
    private static final Logger log = LoggerFactory.getLogger(TimeStampLogChannel.class);
    
	protected Date       DATE_INSTANCE    = new Date() ;

    protected String BASE_DIRECTORY  = null ;
    protected String FILE_NAME_PREFIX = null ;
    protected String FILE_NAME_SURFIX = null ;
    protected String TIME_STAMP      = null ;
    protected SimpleDateFormat TIME_STAMP_INSTANCE = null ;
    protected String CURRENT_DATE = "^^" ;

    protected eMsFileWriter WRITER_INSTANCE = null ;
    protected String CURRENT_FILENAME = "^^" ;

    /**
     * When set, the file goes into the directory that FileElement.CheckSubDirectory returns for
     * the base directory and Cal.getDayDate().
     */
    protected boolean CREATE_SUB_DIR = false ;
    protected boolean SYS_ECHO_FLAG = false ;
    protected boolean THREAD_ECHO_FLAG = false ;
    protected boolean TIME_ECHO_FLAG = false ;

    protected long NEXT_CHECK_TIME = 0L ;
    
	public TimeStampLogChannel() {
		// One day in the past, so the first write runs the date check at once.
		NEXT_CHECK_TIME = System.currentTimeMillis()-(86400*1000) ;
        if(log.isDebugEnabled()) {
        	;
        }
	}

    protected void setRule(Object info) throws Exception {
	    Element LOGGER_ELEMENT = (Element)info ;

        SYS_ECHO_FLAG = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "SYS-ECHO"       , "value").equals("true") ;
        THREAD_ECHO_FLAG = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "THREAD-ECHO"       , "value").equals("true") ;
        TIME_ECHO_FLAG = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "TIME-ECHO"       , "value").equals("true") ;
        BASE_DIRECTORY = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "DIRECTORY"     , "value") ;
        // The subdirectory flag comes from the "subdir" attribute of the same DIRECTORY element
        // that gives the path.
        CREATE_SUB_DIR = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "DIRECTORY"     , "subdir").equals("true") ;
        FILE_NAME_PREFIX = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "PREFIX"         , "value") ;
        FILE_NAME_SURFIX = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "SURFIX"         , "value") ;
        TIME_STAMP = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "TIMESTAMP"      , "value") ;

        TIME_STAMP_INSTANCE = new SimpleDateFormat(TIME_STAMP) ;
    }

    /**
     * 지정된 파일명을 바탕으로 로그파일을 롤링하는 함수...
     *
     */

    public synchronized void write(String obj) throws Exception {
        // Any failure, including one from opening the file, is logged and swallowed, so callers
        // never receive an Exception from this method.
        try {
        	String time = null ;
            setTargetFile() ;

            if(TIME_ECHO_FLAG) {
              time = Cal.getDate() ;
              this.WRITER_INSTANCE.write(time) ;
              this.WRITER_INSTANCE.write("\t") ;
            }

            // With both flags set, a line reads: the time, a tab, "[thread-name]", then the
            // message.
            if(THREAD_ECHO_FLAG) {
                  this.WRITER_INSTANCE.write("[") ;
                  this.WRITER_INSTANCE.write(Thread.currentThread().getName()) ;
                  this.WRITER_INSTANCE.write("]") ;
            }

            this.WRITER_INSTANCE.println(obj) ;
        }catch(Exception e) {
          log.error("error", e);
        }
    }

    protected void setTargetFile() throws Exception {

      // Checks at most once a minute, so a changed timestamp is noticed up to a minute late.
      if(this.NEXT_CHECK_TIME > System.currentTimeMillis()) return ;
        
      NEXT_CHECK_TIME = System.currentTimeMillis()+(60*1000) ;

      DATE_INSTANCE.setTime(System.currentTimeMillis()) ;

      if(CURRENT_DATE.equals(TIME_STAMP_INSTANCE.format(DATE_INSTANCE))) return ;

        if(WRITER_INSTANCE != null) {

          try {
              this.WRITER_INSTANCE.close() ;
          }catch(Exception ed) {
        	  // A failed close is only logged, and the new file is still opened.
        	  log.error(ed.getMessage());
          }
        }

        this.CURRENT_DATE = TIME_STAMP_INSTANCE.format(DATE_INSTANCE) ;

        if(CREATE_SUB_DIR == true) {
            this.CURRENT_FILENAME = FileElement.CheckSubDirectory(this.BASE_DIRECTORY , Cal.getDayDate())+"/"+ FILE_NAME_PREFIX+ CURRENT_DATE + FILE_NAME_SURFIX ;
        }else{
            // With pattern "HH", prefix "app_", suffix ".log" and directory "/logs", hour 9 gives
            // "/logs/app_09.log".
            this.CURRENT_FILENAME = BASE_DIRECTORY+"/"+ FILE_NAME_PREFIX+ CURRENT_DATE + FILE_NAME_SURFIX ;
        }

        this.WRITER_INSTANCE = new eMsFileWriter(this.CURRENT_FILENAME , true) ;
    }
}

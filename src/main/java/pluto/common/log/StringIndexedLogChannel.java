/*
 * Writes log strings to a file whose name carries a formatted timestamp, switching files when the
 * formatted value changes. Configuration from an XML element sets the directory, prefix, suffix
 * and timestamp pattern, and renames leftover files ending in the suffix plus ".ing". The active
 * file keeps the ".ing" ending while it is written. On a switch it is renamed to a name built from
 * Cal.getSerialDate().
 */
package pluto.common.log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pluto.io.eMsSizeIndexedOutputStream;
import pluto.log.LogChannel;
import pluto.util.Cal;
import pluto.util.xml.XMLUtil;

public class StringIndexedLogChannel extends LogChannel {
    private static final Logger log = LoggerFactory.getLogger(StringIndexedLogChannel.class);
    
	protected Date  DATE_INSTANCE  = new Date() ;

    protected String BASE_DIRECTORY  = null ;
    protected String FILE_NAME_PREFIX = null ;
    protected String FILE_NAME_SURFIX = null ;
    protected String TIME_STAMP      = null ;
    protected SimpleDateFormat TIME_STAMP_INSTANCE = null ;
    /**
     * Compared against the freshly formatted timestamp; the first check that gives a different
     * value opens a file.
     */
    protected String CURRENT_DATE    = "^^" ;

    protected eMsSizeIndexedOutputStream WRITER_INSTANCE = null ;

    protected long NEXT_CHECK_TIME = -1L ;

    protected String CURRENT_LOG_FILE_NAME = null ;
    protected String CURRENT_LOG_FILE_SWITCHED_NAME = null ;

    /**
     * Guards the close, rename and reopen in setTargetFile.
     */
    protected Object __LOCK__ = new Object() ;

	public StringIndexedLogChannel() {
		// Sets the next check one day in the past, so the first write performs the date check at
		// once.
		NEXT_CHECK_TIME = System.currentTimeMillis()-(86400*1000) ;
        if(log.isDebugEnabled()) {
        	;
        }
	}

    
    protected void setRule(Object info) throws Exception {
	    Element LOGGER_ELEMENT = (Element)info ;

        this.BASE_DIRECTORY      = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "DIRECTORY"  , "value") ;
        this.FILE_NAME_PREFIX    = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "PREFIX"      , "value") ;
        this.FILE_NAME_SURFIX    = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "SURFIX"      , "value") ;
        this.TIME_STAMP          = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT , "TIMESTAMP"   , "value") ;

        this.TIME_STAMP_INSTANCE = new SimpleDateFormat(TIME_STAMP) ;

        // 이전 실행에서 남은 작성 중(.ing) 파일을 완료된 로그 파일명으로 바꾼다.
        final String prefix = FILE_NAME_PREFIX ;
        // Leftover files match when they start with the prefix and end with the suffix plus
        // ".ing".
        final String surfix = FILE_NAME_SURFIX.concat(".ing") ;
        FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir , String name) {
                    if(name.startsWith(prefix) && name.endsWith(surfix)) return true ;
                    return false ;
                }
        } ;

        File base_dir = new File(BASE_DIRECTORY) ;
        String[] files = base_dir.list(filter) ;

        int idx = -1 ;

        for(int i= 0 ; files != null && i < files.length ; i++) {
          idx = files[i].indexOf(surfix) ;

          if(idx >=0) {
            File source = new File(BASE_DIRECTORY+"/"+files[i]) ;
            File target = new File(BASE_DIRECTORY+"/"+FILE_NAME_PREFIX+Cal.getSerialDate()+FILE_NAME_SURFIX) ;

            // A failed rename is ignored. Each rename is followed by a two-second pause, so
            // setRule takes two seconds per leftover file.
            source.renameTo(target) ;
            try {
              Thread.sleep(2000) ;
            } catch(Exception e) {}
          }
        }
    }


    /**
     * 지정된 파일명을 바탕으로 로그파일을 롤링하는 함수...
     *
     */

    public synchronized void write(String log) throws Exception {

        setTargetFile() ;

        this.WRITER_INSTANCE.writeString(log) ;

    }

    /**
     * 사용할 로그파일을 결정한다.
     *
     */

    protected void setTargetFile() throws Exception {

      // The date check runs at most once a minute. Between checks, writes go to the current stream
      // even if the timestamp has changed.
      if(this.NEXT_CHECK_TIME > System.currentTimeMillis()) return ;
        
      NEXT_CHECK_TIME = System.currentTimeMillis()+(60*1000) ;

      DATE_INSTANCE.setTime(System.currentTimeMillis()) ;

      if(CURRENT_DATE.equals(TIME_STAMP_INSTANCE.format(DATE_INSTANCE))) return ;

        synchronized(__LOCK__) {

          if(WRITER_INSTANCE != null) {

            try {
                this.WRITER_INSTANCE.close() ;
            }catch(Exception ed) {}

            File fileSource = new File(CURRENT_LOG_FILE_NAME) ;
            File fileTarget = new File(BASE_DIRECTORY+"/"+FILE_NAME_PREFIX+Cal.getSerialDate()+FILE_NAME_SURFIX) ;

            // The finished file takes the prefix, the serial date and the suffix, without ".ing".
            fileSource.renameTo(fileTarget) ;

          }

          this.CURRENT_DATE = TIME_STAMP_INSTANCE.format(DATE_INSTANCE) ;

          CURRENT_LOG_FILE_SWITCHED_NAME = BASE_DIRECTORY+"/"+FILE_NAME_PREFIX+CURRENT_DATE ;
          // With pattern "HH", prefix "app_", suffix ".log" and directory "/logs", hour 13 gives
          // "/logs/app_13.log.ing".
          CURRENT_LOG_FILE_NAME = CURRENT_LOG_FILE_SWITCHED_NAME + FILE_NAME_SURFIX + ".ing" ;

          this.WRITER_INSTANCE = new eMsSizeIndexedOutputStream(CURRENT_LOG_FILE_NAME , false) ;
        }
    }
}

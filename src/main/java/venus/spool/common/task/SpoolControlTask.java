/*
 * Base scheduled task that writes target rows into one or more spool files and then publishes a
 * SpoolInfo describing them. execute runs execute_Startup, makeSpoolFile and makeSpoolInfo in
 * order and always calls execute_Finish with the outcome. makeSpoolFile opens the first file, lets
 * the subclass load rows through execute_ListLoad and addSpool, and closes it. Every file that
 * received data is registered in SPOOL_FILE_LIST with a matching URL, while an empty first file is
 * deleted. The working directory, URL, per-file limit and default mapping header are read once for
 * all instances when the class loads.
 */
package venus.spool.common.task;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.compress.ZipFileManager;
import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.io.eMsFileWriter;
import pluto.log.Composer;
import pluto.log.Log;
import pluto.schedule.Task;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.Popper;

public abstract class SpoolControlTask extends Task implements Log
{
    private static final Logger log = LoggerFactory.getLogger(SpoolControlTask.class);

    public static String SPOOL_WORKING_DIRECTORY = null;
    public static String SPOOL_WORKING_URL = null;
    public static int SPOOL_LIMIT = 100000;
    public static String DEFAULT_SINGLE_MAPPING_HEADER = null;

    static {
        // Any failure while reading this configuration, such as a non-numeric spool.limit, logs
        // the message and ends the process with status 1.
        try {
            SPOOL_WORKING_DIRECTORY = eMsSystem.getProperty("spool.store.directory");
            SPOOL_WORKING_URL = eMsSystem.getProperty("spool.store.url");
            SPOOL_LIMIT = Integer.parseInt(eMsSystem.getProperty("spool.limit", "100000"));
            DEFAULT_SINGLE_MAPPING_HEADER = eMsSystem.getProperty("default.single.mapping.header");
            // The working directory and its parents are created up front when a directory is
            // configured.
            if (SPOOL_WORKING_DIRECTORY != null) new File(SPOOL_WORKING_DIRECTORY).mkdirs();
        } catch (Exception e) {
            log.error(e.getMessage());
            System.exit(1);
        }
    }

    protected String POST_ID = null;
    protected String	CHANNEL_TYPE						=null;
    protected String	rowid 								=null;
    protected String	os 									=null;
    protected String	notiflag 							=null;

    protected boolean	APPEND_TOTAL_SPOOL			=false;
    protected eMsFileWriter	BUFFERED_SPOOL_WRITER		=null;
    protected String	BUFFERED_SPOOL_WRITER_FILE_NAME		=null;
    protected String	BASE_BUFFERED_SPOOL_WRITER_FILE_NAME	=null;
    /**
     * True once the current file has received a line; closeSpooler registers a file only when it
     * is set, and openSpooler resets it.
     */
    protected boolean	LIST_APPEND_FLAG					=false;
    protected boolean	COMPRESS_FLAG					      =false;
    /**
     * Rows written since the last file switch, compared with the per-file limit by the loading
     * subclass.
     */
    protected int					SPOOL_ATTACH_COUNT =0;
    /**
     * Suffix for the next numbered file; starts at 0 and only grows, so numbered names stay
     * distinct within a task.
     */
    protected int					SPOOL_FILE_INDEX =0;
    protected SpoolInfo		mailSpoolInfo ;
    protected Composer			composer		;
    protected SpoolAnalyzer		SPOOL_ANALYZER ;
    protected eMsFileWriter	SPOOL_ERROR_STORE_WRITER ;
    protected Popper SPOOL_POPPER ;
    /**
     * Paths of registered spool files in order; SPOOL_FILE_URL_LIST holds the matching URL at the
     * same index.
     */
    protected Vector		SPOOL_FILE_LIST = new Vector();
    protected Vector		SPOOL_FILE_URL_LIST = new Vector();
    protected String		WORK_FILE_ID =null;
    protected Properties	MAPPING_HEADER_INFO=null;
    /**
     * Member id of the last row loaded; makeSpoolInfo turns null or empty into 0.
     */
    protected String				lastSpoolMemberId = "0";
    protected int					addSpoolCount = 0; /*spool된 member 수*/

    public SpoolControlTask() throws Exception
    {
        // Defaults to type 1 and a 60 second interval (60*1000 ms).
        this( (short )1, 60*1000L);
    }

    public SpoolControlTask(short type) throws Exception
    {
        this(type, 60*1000L);
    }

    public SpoolControlTask(short type, long interval) throws Exception
    {
        super(type, interval);
        this.composer = Composer.getComposerInstance();
        SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
        SPOOL_FILE_LIST = new Vector();
        SPOOL_FILE_URL_LIST = new Vector();
        // Compression is on only for the exact text true; any other value or a missing property
        // leaves it off.
        COMPRESS_FLAG = "true".equals(eMsSystem.getProperty("spool.compress"));
    }

    protected void openSpooler(String filename) throws Exception
    {
        // Closing first registers any file still open with data before the new writer replaces it.
        closeSpooler();
        BUFFERED_SPOOL_WRITER = new eMsFileWriter(filename);
        BUFFERED_SPOOL_WRITER_FILE_NAME = filename;
        // The base name is kept so numbered follow-up files derive from the first file's name.
        BASE_BUFFERED_SPOOL_WRITER_FILE_NAME = filename;
        LIST_APPEND_FLAG		  = false;
    }

    /**
     * 현재 스풀을 닫고 기본 파일명에 순번을 붙인 다음 스풀 파일을 연다.
     *
     * @return 새 스풀 파일명
     * @exception Exception
     */
    protected String openNextSpooler() throws Exception
    {
        closeSpooler();
        // With base ID.spool the first switch opens ID.spool.0 and the next ID.spool.1.
        // LIST_APPEND_FLAG is not reset here, so the new file already counts as holding data.
        BUFFERED_SPOOL_WRITER_FILE_NAME = BASE_BUFFERED_SPOOL_WRITER_FILE_NAME.concat(".").concat(String.valueOf(SPOOL_FILE_INDEX++));
        BUFFERED_SPOOL_WRITER = new eMsFileWriter(BUFFERED_SPOOL_WRITER_FILE_NAME, false);
        return BUFFERED_SPOOL_WRITER_FILE_NAME;
    }

    protected void appendSpooler(String spool) throws Exception
    {
        BUFFERED_SPOOL_WRITER.write(spool);
        BUFFERED_SPOOL_WRITER.newLine();
        // Each line is flushed at once, so the file on disk is complete up to the last appended
        // line.
        BUFFERED_SPOOL_WRITER.flush();

        LIST_APPEND_FLAG = true;
    }

    /**
     * 스풀 파일을 닫고, 기록된 내용이 있으면 (필요 시 압축 후) 스풀 목록에 등록한다.
     */
    protected void closeSpooler()
    {
        if(BUFFERED_SPOOL_WRITER != null)
        {

            // Flush and close errors are ignored so registration still proceeds.
            try { BUFFERED_SPOOL_WRITER.flush(); } catch (Exception e) {}
            try { BUFFERED_SPOOL_WRITER.close(); } catch (Exception e) {}

            String realFileName			=BUFFERED_SPOOL_WRITER_FILE_NAME;

            // A file that never received a line is left unregistered and the writer field stays
            // set, which lets makeSpoolFile's deleteSpooler still close and delete it.
            if (!LIST_APPEND_FLAG)
                return;

            if (COMPRESS_FLAG)
            {
                // The path is split at the last slash: /a/b/ID.spool gives base /a/b and name
                // ID.spool; without a slash the base is empty.
                int i=BUFFERED_SPOOL_WRITER_FILE_NAME.lastIndexOf("/");
                String base = (i == -1 ? "" : BUFFERED_SPOOL_WRITER_FILE_NAME.substring(0, i));
                String fileName = BUFFERED_SPOOL_WRITER_FILE_NAME.substring(i +1);

                try
                {
                    // On success the zip's name is registered instead; if zipping fails the error
                    // is logged and the uncompressed file is registered.
                    realFileName = ZipFileManager.makeZip(base, fileName, false);
                } catch(Exception ex)
                {
                    log.error(getName() + 
                            new StringBuilder(" Error while creating zip file - ").append(BUFFERED_SPOOL_WRITER_FILE_NAME).toString());
                }
            }
            // publish spool file name to URL
            String SPOOL_FILE_URL_NAME= new StringBuilder(String.valueOf(SPOOL_WORKING_URL)).append("/").append(realFileName.substring(SPOOL_WORKING_DIRECTORY.length() +1)).toString();

            // Both lists grow together, one entry per registered file; the URL is
            // SPOOL_WORKING_URL plus the path relative to the working directory, so directory /s
            // and file /s/d/ID.spool give that URL followed by /d/ID.spool, which needs every
            // spool file to lie under that directory.
            SPOOL_FILE_LIST.addElement(realFileName);
            SPOOL_FILE_URL_LIST.addElement(SPOOL_FILE_URL_NAME);

            if (log.isDebugEnabled())
                log.debug(new StringBuilder(" Spool Registered : ").append(realFileName).toString());

            if (!LIST_APPEND_FLAG)
            {
                try
                {
                    new File(BUFFERED_SPOOL_WRITER_FILE_NAME).delete();
                    BUFFERED_SPOOL_WRITER = null;
                } catch(Exception x)
                {
                    log.error(BUFFERED_SPOOL_WRITER_FILE_NAME, x);
                }

                return;
            }
        }
    }

    /**
     * 스풀 파일을 닫고 삭제한다.
     */
    protected void deleteSpooler()
    {
        if(BUFFERED_SPOOL_WRITER != null)
        {
            try { BUFFERED_SPOOL_WRITER.flush(); } catch (Exception e) {}
            try { BUFFERED_SPOOL_WRITER.close(); } catch (Exception e) {}

            // The writer is cleared before deleting, so a later closeSpooler does not register the
            // removed file.
            BUFFERED_SPOOL_WRITER = null;
            try{
                new File(BUFFERED_SPOOL_WRITER_FILE_NAME).delete();
            }
            catch(Exception x){
                log.error(BUFFERED_SPOOL_WRITER_FILE_NAME, x);
            }

        }
    }

    @Override
    public void release_Resource()
    {
        // Closes any open spool file when the task releases its resources; an override that does
        // not call this skips that step.
        closeSpooler();
    }

    @Override
    public void execute() throws Exception
    {
        // execute_Finish runs whether or not the steps succeed, and the caught exception is
        // rethrown afterwards; an exception thrown by execute_Finish itself replaces it.
        boolean success = true;
        Exception x = null;
        try
        {
            execute_Startup();
            makeSpoolFile();
            makeSpoolInfo();
        }
        catch(Exception z)
        {
            success = false;
            x = z;
        }
        finally
        {
            execute_Finish(success);
        }
        if(x != null)
        {
            throw x;
        } else
        {
            return;
        }
    }

    public SpoolInfo getSpoolInfo()
    {
        return mailSpoolInfo;
    }

    /**
     * Hook for subclasses to load targets into the open spool file; the default loads nothing, so
     * the file stays empty and is deleted.
     */
    protected void  execute_ListLoad(Properties SPOOL_PROPERTIES ) throws Exception
    {
    }

    protected void execute_Startup() throws Exception
    {
    }

    protected void execute_Finish(boolean isSuccess) throws Exception
    {
    }

    /**
     * Called once per loaded row with that row's column values.
     */
    protected abstract void addSpool(Properties X) throws Exception;

    /**
     * TASK_PROPERTY 의 MAPPINGHEADER 값을 읽어 들인다.
     * 값이 null, "null" 또는 빈 문자열이면 DEFAULT_SINGLE_MAPPING_HEADER 를 사용한다.
     *
     * @return
     * @throws Exception
     */
    protected String getMappingHeader() throws Exception
    {
        String value = TASK_PROPERTY.getProperty("MAPPINGHEADER");
        if (value == null || value.trim().equals("null")
                || value.trim().equals(""))
            value = DEFAULT_SINGLE_MAPPING_HEADER;
        return value;
    }

    /**
     * SpoolInfo를 생성하여 SpoolInfoManager 에 등록한다.
     *
     * @throws Exception
     */
    protected void makeSpoolInfo() throws Exception
    {
        // Built after makeSpoolFile, so SPOOL_FILE_LIST and addSpoolCount already cover every file
        // and row of this run.
        mailSpoolInfo = new SpoolInfo();

        mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID"));
        mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE"));
        mailSpoolInfo.setMappingHeader(getMappingHeader());
        // A non-numeric DIVIDE_SCHD_SEQ throws here, before the info is registered.
        mailSpoolInfo.setSpoolDivideScheduleSeq(Integer.parseInt(TASK_PROPERTY.getProperty("DIVIDE_SCHD_SEQ" ,"0" )));
        mailSpoolInfo.setStartMemberId(TASK_PROPERTY.getProperty("START_MEMBER_ID", "0"));

        if(lastSpoolMemberId == null || "".equals(lastSpoolMemberId))
            lastSpoolMemberId  = "0";
        mailSpoolInfo.setLastMemberId(lastSpoolMemberId);

        mailSpoolInfo.setSpoolDelimit       (eMsSystem.getProperty("spool.delimit", "|"));
        String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
        // Only a missing SERIAL_DELIM falls back to |; an empty value is kept as is.
        if(value == null)value = "|";
        mailSpoolInfo.setSerialDelimit(value);  
        mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
        mailSpoolInfo.setSpoolSize(addSpoolCount);
        log.info(new StringBuilder("SpoolControlTask make SpoolInfo [").append(mailSpoolInfo.toString()).append("]").toString());
        SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
    }

    public void makeSpoolFile() throws Exception
    {
        String this_day = Cal.getDayDate();
        // The file is named WORK_FILE_ID.spool inside the directory CheckSubDirectory returns for
        // the working directory and Cal.getDayDate().
        String spoolFileName = new StringBuilder(
                String.valueOf(FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day))).append("/").append(WORK_FILE_ID).append(".spool").toString();

        try
        {
            openSpooler(spoolFileName);
            if(log.isDebugEnabled())
                log.debug(new StringBuilder("OPEN Spool=>").append(spoolFileName).toString());
            execute_ListLoad(TASK_PROPERTY);

        } catch(Exception e)
        {
            log.error(getName() + " " + e.toString());
            throw e;
        } finally
        {
            // The file is closed even when loading failed, so data already written is registered
            // before the exception reaches execute.
            closeSpooler();
            if(!LIST_APPEND_FLAG)
            {//List append가 없는 경우 , 즉 Spool가 없는 경우
                // closeSpooler left the writer set for an empty file, so deleteSpooler can still
                // close and remove it.
                deleteSpooler();
                if(log.isDebugEnabled())
                    log.debug("NO APPEND LIST FILE");
            }
        }
    }

    public void setMAPPING_HEADER_INFO(Properties pro)
    {
        // A null argument keeps the previous mapping; otherwise the entries are copied into a new
        // map, so later additions to the argument do not reach this task.
        if (pro != null)
        {
            MAPPING_HEADER_INFO = new Properties() ;
            MAPPING_HEADER_INFO.putAll(pro);
        }
    }
}

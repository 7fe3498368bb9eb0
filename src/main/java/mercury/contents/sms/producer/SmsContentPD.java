/*
 * Turns one schedule's properties into a ContentInfo for an SMS send. The static init must run
 * first, because the constructor copies the non-test mapping generator class loaded there into the
 * instance. initProperty stores the schedule properties and post id. process_main then builds a
 * body parser, a message and a mail body through InstanceFactory, chaining each into the next, and
 * packs them with schedule values into the ContentInfo that getContentInfo returns. Calling
 * process_main before initProperty fails on the null schedule properties.
 */
package mercury.contents.sms.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsContentPD extends ContentPD {

    private static final Logger log = LoggerFactory.getLogger(SmsContentPD.class);

    protected static Class DEFAULT_MAPPING_GENERATOR_CLASS = null;
    protected static Class TEST_DEFAULT_MAPPING_GENERATOR_CLASS = null;
    
    /**
     * Expects a Properties object and fails with ClassCastException otherwise; an absent
     * class-name key passes null to Class.forName, which throws, so both keys must be present.
     */
    public static void init(Object tmp) throws Exception {
        Properties prop = (Properties)tmp;
        
        DEFAULT_MAPPING_GENERATOR_CLASS = Class.forName(prop.getProperty("default.mapping.generator.class"));
        TEST_DEFAULT_MAPPING_GENERATOR_CLASS = Class.forName(prop.getProperty("test.default.mapping.generator.class"));
    
    }
    
    protected Class INSTANCE_DEFAULT_MAPPING_GENERATOR_CLASS = null;
    
    protected ContentInfo SEND_CONTENT_INFO = null;
    
    protected Properties SCHEDULE_INFO = null;
    
    protected String POST_ID = null;
    
    /** Creates a new instance of SmsContentPD */
    public SmsContentPD() {
        super();
        
        // Copied once here, so a later init call does not change instances that already exist.
        this.INSTANCE_DEFAULT_MAPPING_GENERATOR_CLASS = DEFAULT_MAPPING_GENERATOR_CLASS;
    }
    
    @Override
    public ContentInfo getContentInfo() {
        return this.SEND_CONTENT_INFO;
    }
    
    @Override
    protected void initProperty(java.util.Properties info) throws Exception { 
        this.SCHEDULE_INFO = info;
        
        this.POST_ID = this.SCHEDULE_INFO.getProperty("POST_ID");
        
        // A missing POST_ID key gives the name "null 's SmsContentPD".
        this.setName(POST_ID + " 's SmsContentPD");
    }
    
    @Override
    protected void initResource() throws Exception { 
    	
    }
    
    @Override
    public void process_main() throws Exception {
        // Cleared first so that if any step below throws, getContentInfo returns null instead of
        // the previous run's content.
        this.SEND_CONTENT_INFO = null;
        
        if(log.isDebugEnabled()) {
            log.debug(getName() + " pass result contents ");
        }
        
        // All three objects come from InstanceFactory with the same schedule properties and a
        // different short selector, and each is cast to the type the chain needs.
        BodyParser __BODY_PARSER__ = (BodyParser)InstanceFactory.getInstance(SCHEDULE_INFO, (short) 1);
        __BODY_PARSER__.setContents(SCHEDULE_INFO.getProperty("SMS_MSG"));
        
        Message __MESSAGE__ = (Message) InstanceFactory.getInstance(SCHEDULE_INFO, (short) 2);
        
        __MESSAGE__.setContent(__BODY_PARSER__);

        MailBody __MAILBODY__ = (MailBody)InstanceFactory.getInstance(SCHEDULE_INFO, (short) 3);
        
        __MAILBODY__.setMessage(__MESSAGE__);

        // The ContentInfo is created only after the whole chain is built; the SMS_MSG text reaches
        // it only through the mail body.
        SEND_CONTENT_INFO = new ContentInfo();
        SEND_CONTENT_INFO.setID(POST_ID);
        SEND_CONTENT_INFO.setScheduleInfo(SCHEDULE_INFO);
        SEND_CONTENT_INFO.setMappingHeader(SCHEDULE_INFO.getProperty("MAPPINGHEADER"));
        SEND_CONTENT_INFO.setMailBody(__MAILBODY__);
        SEND_CONTENT_INFO.setReturnPath(SCHEDULE_INFO.getProperty("CALLBACK"));
        SEND_CONTENT_INFO.setSendType(SCHEDULE_INFO.getProperty("SEND_TYPE"));   
        
        if(log.isDebugEnabled()) {
            log.debug(getName() + " pass regist contensts infomation ");
        }
    }
    
    @Override
    protected void exec_close() { 
    }
    
    @Override
    protected void initError(Throwable thw) { 
    }
    
    @Override
    protected void mainError(Throwable thw) { 
    }
}

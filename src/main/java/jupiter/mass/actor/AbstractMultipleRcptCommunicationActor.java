/*
 * Sends one message to several recipients at once. splitRcptInfo turns the popped RCPT_TO entry
 * into PARSED_RCPT_INFO, resolves one body and return path for the whole batch, and logs a start
 * result per recipient. Each all_* pass re-parses every entry through parseMemberInfoOnly, so
 * RCPT_ARRAY holds that recipient before its result is logged. The error and success passes then
 * clear the shared list.
 */
package jupiter.mass.actor;

import java.util.Iterator;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import pluto.log.ErrorSpoolLogger;

/**
 * 여러 수신자 정보를 한번에 처리하는 Actor.
 */
public abstract class AbstractMultipleRcptCommunicationActor 
								  extends 
								  		AbstractBufferedCommunicationActor
{
	/**
	 * 생성자.
	 *
	 */
	public AbstractMultipleRcptCommunicationActor() throws Exception
	{
		super(); 
	}
	protected void all_error_process()
	{
		// Entries that fail to parse are only logged, and the list is cleared afterwards so no
		// later pass sees stale recipients.
		Iterator iter = this.PARSED_RCPT_INFO.iterator();
		Object __TMP_SPOOL__ = null;
		while (iter.hasNext()) {
			__TMP_SPOOL__ = iter.next();
			if( parseMemberInfoOnly(__TMP_SPOOL__) ){	
				error_process(this.RCPT_ARRAY);
			}else {
				this.log("all_error_process.parseMemberInfoOnly fail: "+__TMP_SPOOL__.toString());
			} // end if else
		} // end while 
		this.PARSED_RCPT_INFO.clear();
	} // end all_error_process()
	protected void all_start_process()
	{
		Iterator iter = this.PARSED_RCPT_INFO.iterator();
		Object __TMP_SPOOL__ = null;
		while (iter.hasNext()) {
			__TMP_SPOOL__ = iter.next();
			if( parseMemberInfoOnly(__TMP_SPOOL__) ){	
				start_process(this.RCPT_ARRAY);
			}else {
				this.log("all_start_process.parseMemberInfoOnly fail: "+__TMP_SPOOL__.toString());
				// Removing the failed entry keeps it out of the later success or error pass, which
				// would otherwise log it again.
				iter.remove() ;
			} // end if else
		} // end while
	} // end all_start_process()
	/**
	 * 전체 수신자의 성공 결과를 처리한다.
	 */
	protected void all_success_process() {
		Iterator iter = this.PARSED_RCPT_INFO.iterator();
		Object __TMP_SPOOL__ = null;
		while (iter.hasNext()) { 
			__TMP_SPOOL__ = iter.next(); 
			
			if (parseMemberInfoOnly(__TMP_SPOOL__)) {
				success_process(this.RCPT_ARRAY);
			} else {
				this.log("all_success_process.parseMemberInfoOnly parse fail: "
						+ __TMP_SPOOL__.toString());
			} // end if else
		} // end while
		
		this.PARSED_RCPT_INFO.clear();
	} // end all_success_process()
	protected String splitRcptInfo()
	{
		 	String DOMAIN = super.splitRcptInfo();
		if (DOMAIN == null)
			return null;
		
		String __TMP_SPOOL__ = null;
		Iterator iter = this.PARSED_RCPT_INFO.iterator();
		while (iter.hasNext()) {
			__TMP_SPOOL__ = (String) iter.next(); 
			
			// Only the leading entries up to the first parsable one are checked here; later bad
			// entries are dropped by all_start_process.
			if( parseMemberInfoOnly(__TMP_SPOOL__) ) {
				// 성공 한놈만 나와 버리면 빠져나간다.
				break;
			} else {
				this.log("splitRcptInfo.parseMemberInfoOnly fail :"+__TMP_SPOOL__);
				iter.remove() ;
			} // end if else
			
		} // end while
		

		if (this.PARSED_RCPT_INFO.size() == 0)
			return null;

		// SPOOL_ANALYZER still holds the first valid entry, so its post ID picks the content used
		// for every recipient in the batch.
		String _POST_ID_ = this.SPOOL_ANALYZER.getPostID();
		ContentInfo _SEND_CONTENT_INFO_ = null;
		try {
			_SEND_CONTENT_INFO_ = ContentInfoManager
					.getContentInfo(_POST_ID_);
			if (_SEND_CONTENT_INFO_ == null) {
				throw new RuntimeException(
						AbstractBufferedCommunicationActor.PARSING_RESULT_CONTENT_INFO_FAIL);
			} // end if

			RCPT_ARRAY[INDEX_OF_CONTENT] = _SEND_CONTENT_INFO_.getResultMailBody(null,null,_SEND_CONTENT_INFO_.getScheduleInfo());
            RCPT_ARRAY[INDEX_OF_MAIL_FROM] = _SEND_CONTENT_INFO_.getReturnPath();

		} catch (Exception e) {
			RCPT_ARRAY[INDEX_OF_MAIL_FROM] = e.toString();
			
			// The whole remaining batch goes to the error spool, because no recipient can be sent
			// without content.
			iter = this.PARSED_RCPT_INFO.iterator();
			while (iter.hasNext()) {
				ErrorSpoolLogger.put(iter.next().toString().concat(" =>").concat(e.toString()));
			} // end while
			
			return null;
		} // end try catch finally 

		// Start results are written only once the content is known; a non-null domain tells the
		// caller to go on sending.
		this.all_start_process();  

		return DOMAIN;
	} // end splitRcptInfo()

} // end class

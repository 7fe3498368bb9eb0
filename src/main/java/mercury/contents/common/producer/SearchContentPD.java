/*
 * Content producer that builds nothing. It looks up the ContentInfo already registered under the
 * schedule's POST_ID and throws if none exists. It holds no resources, so its init, error and
 * close hooks do nothing.
 */
package mercury.contents.common.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

public class SearchContentPD extends ContentPD {
	
	protected Properties SCHEDULE_INFO = null;
	protected String POST_ID = null;
	protected ContentInfo SEND_CONTENT_INFO = null;

	@Override
	public ContentInfo getContentInfo() 
	{
		return SEND_CONTENT_INFO;
	}

	@Override
	protected void initProperty( java.util.Properties info) throws Exception 
	{ 
		this.SCHEDULE_INFO = info;
		this.POST_ID = this.SCHEDULE_INFO.getProperty( "POST_ID");
		// The name is POST_ID followed by 's SearchContentPD; a missing POST_ID gives null 's
		// SearchContentPD.
		this.setName( new StringBuilder( String.valueOf(this.POST_ID)).append(" 's SearchContentPD").toString());		
	}

	@Override
	protected void initResource() throws Exception { ; }

	@Override
	protected void initError( Throwable thw) { ; }
	@Override
	protected void mainError( Throwable thw) { ; }

	@Override
	public void process_main() throws Exception 
	{

		// The lookup must succeed here, since getContentInfo returns this field as is.
		this.SEND_CONTENT_INFO = ContentInfoManager.getContentInfo( this.POST_ID);
		if( this.SEND_CONTENT_INFO == null) {
			throw new RuntimeException( "CONTENT INFO IS NOT REGIST...");
		}
	}

	@Override
	protected void exec_close() { ;	}
}

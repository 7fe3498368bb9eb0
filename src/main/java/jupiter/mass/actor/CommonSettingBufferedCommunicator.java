package jupiter.mass.actor;

/**
 * 전달받은 대상을 이미 조립된 결과 배열로 그대로 사용하는 Actor.
 */
public class CommonSettingBufferedCommunicator extends StandardSingleRcptBufferedCommunicationActor
{

	public CommonSettingBufferedCommunicator() throws Exception
	{
		super();
		
	}
	
	protected boolean parseRcptInfo(Object target)
	{
		// The target must already be a String[] laid out like RCPT_ARRAY. Any other type throws
		// ClassCastException.
		RCPT_ARRAY = (String[])target; 
		return  true;
	}
} // end class

/*
 * Reads an XML configuration that maps a send state, send type and instance name to a class, then
 * creates spool task objects from it by reflection. init must run first, since it fills the static
 * table that getInstance reads. A request for code 7 builds the key state_type_SpoolTask, looks up
 * the class and returns a new instance; any other code throws.
 */
package venus.spool.common.basic;

import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 스풀 생성시 요구되는 객체들을 담는 객체팩토리 
 */
public class InstanceFactory {

	/*-- [ 모듈로깅용 ] --*/
	private static final Logger log = LoggerFactory.getLogger(InstanceFactory.class);
	
	/*-- [ STATIC VALUES ] --*/
	/** 언더바  */
	public static final String __UNDER_BAR__	= "_";
	
	/*-- [ INSTANCE VALUES ] --*/
	/** 모듈명  */
	private static final String name = "InstanceFactory";

	/** 인스턴스 리스트  */
	private static Hashtable InstanceMap = new Hashtable();
	
	/*-- [ PUBLIC METHODS ] --*/
	/** 상수값을 확보한다.  */
	public static String getName(){ return name; }
	
	/** 팩토리 초기화  */
    
    public static void init(Object tmp) throws Exception {
        
        Element TargetNode = (Element) tmp;
        
        Element SubNode = null;
        
        String SendTypeName = null;
        String SendStateName = null;
        String InstanceName = null;
        String InstanceClassName = null;
        
        // getElementsByTagName finds "type" elements at any depth; each gives the send type in
        // "value" and the state in "state", and its nested "Instance" elements give "name" and
        // "class".
        NodeList TargetNodeList = TargetNode.getElementsByTagName("type");
        int TargetNodeCount = TargetNodeList.getLength();
        
        for(int i=0;i<TargetNodeCount;i++){
        	
            TargetNode = (Element)TargetNodeList.item(i);
            SendTypeName = TargetNode.getAttribute("value");
            SendStateName = TargetNode.getAttribute("state");
            
            // 필요한 INSTANCE 를 순차적으로 지정한다.
            NodeList TargetInstanceNodeList = TargetNode.getElementsByTagName("Instance");
            
            for(int j=0;j<TargetInstanceNodeList.getLength();j++){
                SubNode = (Element)TargetInstanceNodeList.item(j);
                InstanceName = SubNode.getAttribute("name");
                InstanceClassName = SubNode.getAttribute("class");
                // A class that cannot be loaded throws here and stops init, but entries already
                // stored stay in the table.
                Class targetClass  = Class.forName(InstanceClassName);
                // For example, state "A", type "B" and name "SpoolTask" give the key
                // "A_B_SpoolTask", the same key getInstance builds for code 7; a repeated key
                // replaces the earlier class.
                InstanceMap.put(SendStateName.concat(__UNDER_BAR__).concat(SendTypeName).concat(__UNDER_BAR__).concat(InstanceName), targetClass);
            }

        }

    }

    /** 지정된 Properties 및 인스턴스구분자에 따라, 인스턴스를 생성해 반환한다. */
	public static Object getInstance(Properties info, short instance_type) throws Exception {
		// If SEND_TYPE or SEND_STATE is missing, the String.concat calls in the other overload
		// throw NullPointerException.
		Object returnValue = getInstance(info.getProperty("SEND_TYPE"), info.getProperty("SEND_STATE"), instance_type);
		if (log.isDebugEnabled()) {
			log.debug(info.toString() + " " + returnValue.getClass().getName());
		}
		return returnValue;
	}

	/**
	 * 지정된 발송타입과 발송상태, 구분자에 따라, 인스턴스를 생성해 반환한다.
	 * 
	 * @param type 
	 *             메시지발송타입
	 * 
	 * @param state
	 *             발송상태
	 * 
	 * @param instance_type
	 *           객체구분자, 7 ( 스풀생성객체 ) 만 지원한다.
	 * 
	 */
	public static Object getInstance(String type, String state, short instance_type) throws Exception {

		String TargetKey = null;
		
		
		switch (instance_type) {
    	
			// 스풀생성객체
			case 7:
				TargetKey = state.concat(__UNDER_BAR__).concat(type).concat(__UNDER_BAR__).concat("SpoolTask");
				Class classes = (Class)InstanceMap.get(TargetKey);
				if (classes == null) {
					throw new RuntimeException("Unregist Instance Type=>"+ TargetKey);
				}

				// Each call returns a new object, so the class needs an accessible no-argument
				// constructor.
				return classes.newInstance();

			default:
				throw new RuntimeException("Invalid Instance Type");
		}
	}
	
}

/*
 * Reads an XML configuration file and starts the platform from it, one section at a time. init
 * checks that the file exists, parses it and calls check_port. It then takes the SERVER name and
 * builds default_mapping from static_mapping plus the MAP entries, and convert expands values
 * against that mapping for every later section. PARAM, the engine lock check, LOCALE,
 * LOGCHANNEL/WATCHCHANNEL, INIT targets and TASK entries follow in that fixed order. Configured
 * classes are loaded by reflection and their static init(Object) method is invoked. getAlivePort
 * and check_port stop a second copy from starting on the same listener port.
 */
package pluto.init;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.lang.eMsLocale;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.EmsLock;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.xml.DOMParser;
import pluto.util.xml.XMLUtil;

/**
 * Platform Initializer
 * 
 */
public class Activator {

	private static final Logger log = LoggerFactory.getLogger(Activator.class);
	/**
	 * Seed for the placeholder mapping. init copies it into a fresh table at its start, so it must
	 * be set with setStatic_mapping before init runs, and later changes do not reach a running
	 * init.
	 */
	public static Hashtable static_mapping = new Hashtable();

	private static final String local_ip = "127.0.0.1";
	public static String duplicate_msg = "Duplicate Config File! Check your WatchDog Config File!";
	public static String file_error_msg = "File Not Found Exception! Check your WatchDog Config File!";
	/**
	 * Holds WATCH entries keyed NAME_ID with their FILEPATH as value. It is static and init never
	 * clears it, so entries stay across repeated init calls in one JVM and count toward the
	 * duplicate check.
	 */
	private static Hashtable config_file_list = new Hashtable();

	/**
	 * Expands placeholders delimited by "${" and "}" in src, using the given table. MAP values are
	 * stored already expanded, so a later entry may refer to an earlier one.
	 */
	public static String convert(Hashtable default_mapping, String src) {
		return StringConvertUtil.ConvertString(src, default_mapping, "${", "}",
				false, true);
	}

	/**
	 * Scans every TARGET under the first INIT element whose type is not "xml" and returns the
	 * value of a var named listener.port. getElementsByTagName also searches nested descendants.
	 * If several such vars exist, the last one in document order wins. Returns "" when none is
	 * found.
	 */
	public static String getAlivePort(Document ConfDocument) throws Exception {

		Element INITNode = (Element) ConfDocument
				.getElementsByTagName("INIT").item(0);

		// init type of target
		String init_type = null;

		// client target node
		NodeList TargetNodeList = null;
		Element TargetNode = null;

		// var, blob node
		NodeList VarNodeList = null;
		Element SubNode = null;

		String alive_port = "";
		int TargetNodeCount = 0;
		int VarNodeCount = 0;

		if (INITNode != null) {
			// client target list
			TargetNodeList = INITNode.getElementsByTagName("TARGET");
			TargetNodeCount = TargetNodeList.getLength();

			// client target loop
			for (int i = 0; i < TargetNodeCount; i++) {
				TargetNode = (Element) TargetNodeList.item(i);

				// check init type
				init_type = TargetNode.getAttribute("type");

				// getAttribute returns "" for an absent attribute, so a TARGET with no type is
				// treated like a property target here, the same way the INIT section treats it.
				if (init_type == null || !init_type.equalsIgnoreCase("xml")) {
					// client target variable lists
					VarNodeList = TargetNode.getElementsByTagName("var");
					VarNodeCount = VarNodeList.getLength();

					// find listener.port among the variables
					for (int j = 0; j < VarNodeCount; j++) {
						SubNode = (Element) VarNodeList.item(j);
						if("listener.port".equals(SubNode.getAttribute("name"))){
							alive_port = SubNode.getAttribute("value");							
						}
					}

				}
			} // end for

		}
		
		return alive_port;
	}
		
	/**
	 * Ends the process with status -1 if a local listener on the configured port already answers
	 * with a line that reads "OK" after trimming. Any other outcome lets startup go on.
	 */
	public static void check_port(Document ConfDocument) throws Exception {		
	
		String alive_port = getAlivePort(ConfDocument);
		
		Socket soc = null;
		InputStream in = null;
		BufferedReader br = null;
		
		String line = "";
		boolean ALIVE_CHECK = false;
		
		try {
			// An empty port string makes parseInt throw inside the try. A missing port therefore
			// falls into the catch, counts as "not running" and skips the check.
			soc = new Socket(local_ip, Integer.parseInt(alive_port));
			// The 5000 ms read timeout keeps readLine from blocking forever on a listener that
			// never writes. A timeout raises an exception and is also treated as not running.
			soc.setSoTimeout(5000);
			in = soc.getInputStream();
			br = new BufferedReader(new InputStreamReader(in));
			line = br.readLine();
			
			ALIVE_CHECK = true;
            
		} catch (Exception e) {
			ALIVE_CHECK = false;
		} finally {
			if (in!= null)
			in.close();
			if(br != null)
			br.close(); 
			if(soc != null)
			soc.close();
		}

		// A connection alone is not enough: the peer must send "OK". A null line at end of stream
		// or any other text lets startup continue.
		if(ALIVE_CHECK && line != null && "OK".equals(line.trim())) {
			log.error("[ Already run ] Check your sending process. [port number] : " + alive_port);
			System.exit(-1);		
		}
	}
			

	/**
	 * Platform Initialization Method<br>
	 * 
	 * @param arg
	 * @throws Exception
	 */
	public static void init(Object arg) throws Exception {

		// arg is either a Map holding the file path under "conf.file" or any object whose
		// toString() is the path, as main passes it.
		if (arg == null) {
			throw new RuntimeException("Null Parameter");
		}

		String args = "";
		if (arg instanceof Map) {
			args = (String) ((Map) arg).get("conf.file");
		} else
			args = arg.toString();

		// Working copy of the mapping. MAP entries are added here and not to static_mapping.
		Hashtable default_mapping = new Hashtable();
		if (static_mapping != null)
			default_mapping.putAll(static_mapping);

		log.debug("Activator Start!");
		log.debug("[DEFAULT ENCODING NAME] "
				+ Charset.defaultCharset());

		log.debug("[ check ] Configuration File .... => ".concat(args));
		File tmpCheckFile = new File(args);
		// A missing configuration file ends the process with status 1 instead of throwing.
		if (!tmpCheckFile.exists()) {
			log.debug("[ERROR] [" + arg + "] does not exist");
			System.exit(1);
		}
		log.debug("[ check ] Configuration File .... [OK]");

		// First, check and read the configuration file ...
		log.debug("[ check ] Parsing File .... ");
		Document ConfDocument = DOMParser.getDocumentFromUrl(args);
		log.debug("[ check ] Parsing File .... [OK]");
		
		// Runs before any section is applied, so a detected second instance exits before any class
		// is initialized or any task is started.
		check_port(ConfDocument);
		
		log.debug("[ check ] Duplicate Check [OK]");
		

		// //////////////////////////////
		// temporary tag values
		/////////////////////////////////
		// header element of ConfDocument
		Element TargetNode = null;

		// sub Element node of TargetNode
		Element SubNode = null;

		// client target node
		NodeList TargetNodeList = null;

		// var, blob node
		NodeList VarNodeList = null;

	
		int TargetNodeCount = 0;
		int VarNodeCount = 0;

		// class path for reflection
		String ClassName = null;

		String mapping = null;
		String key = null;
		String value = null;
		Properties prop = new Properties();

		// class and method for reflection
		Class TargetClass = null;
		Method TargetMethod = null;
		// Every reflective call below looks up a method named init taking exactly one Object
		// parameter. Because invoke passes null as the receiver, that method must be static.
		Class[] method_args = new Class[1];
		method_args[0] = Object.class;
		Object[] target_arg = new Object[1];
		// //////////////////////////////
		// temporary tag values
		/////////////////////////////////

		// //////////////////////////////
		// Adjust Server Info
		// //////////////////////////////
		TargetNode = (Element) ConfDocument.getElementsByTagName("SERVER")
				.item(0);
		// The configuration must contain a SERVER element, because its name attribute is read
		// without a null check. The name is used again by the lock check.
		String ServerName = TargetNode.getAttribute("name");
		log.debug("[ START ] " + ServerName
				+ " INITIALIZATION .... ");

		//////////////////////////
		// default mapping section
		//////////////////////////
		log.debug("[SECTION] DEFAULT MAPPING SECTION .... ");

		// get MAP tag list
		TargetNodeList = ConfDocument.getElementsByTagName("MAP");
		if (TargetNodeList != null) {
			TargetNodeCount = TargetNodeList.getLength();
			log
					.debug("[INFO] DEFAULT MAPPING SECTION has "
							+ TargetNodeCount + " MAPPINGS");

			for (int i = 0; i < TargetNodeCount; i++) {
				TargetNode = (Element) TargetNodeList.item(i);
				log
						.debug("[INIT] "
								+ TargetNode.getAttribute("name") + " TARGET");

				// basic setting
				mapping = TargetNode.getAttribute("name");
				value = TargetNode.getAttribute("value");

				// set default_mapping for mapping value
				default_mapping.put(mapping, convert(default_mapping, value));

				log.debug("[INFO] defult map " + mapping + " is setting for "
						+ value);
			}

		} else {
			log.debug("HAVE NO DEFAULT MAPPING SECTION ELEMENT");
		}

		log.debug("[SECTION] DEFAULT MAPPING SECTION .... [COMPLETE]");
		// ///////////////////
		// default section END
		// ///////////////////

		// ///////////////////
		// PARAM section
		// ///////////////////

		log.debug("[SECTION] PARAM SECTION .... ");

		// get PARAM tag list
		TargetNode = (Element) ConfDocument.getElementsByTagName("PARAM")
				.item(0);

		if (TargetNode != null) {
			// basic setting
			SubNode = (Element) TargetNode.getElementsByTagName("class")
					.item(0);

			// The PARAM class name is expanded through the mapping. INIT and TASK class names
			// below are used exactly as written. A PARAM element must contain a class child.
			ClassName = convert(default_mapping, SubNode.getAttribute("name"));
			TargetClass = Class.forName(ClassName);

			TargetMethod = TargetClass.getDeclaredMethod("init", method_args);

			TargetNodeList = TargetNode.getElementsByTagName("ext");
			TargetNodeCount = TargetNodeList.getLength();

			log.debug("[INFO] ext  has "
					+ TargetNodeCount + " VALUES");
			for (int i = 0; i < TargetNodeCount; i++) {

				key = null;
				value = null;
				TargetNode = (Element) TargetNodeList.item(i);

				key = TargetNode.getAttribute("name");
				value = XMLUtil.getCDATA_SECTION_OR_TEXT_NODE(TargetNode)
						.trim();
				// Each ext's text or CDATA content is trimmed and expanded. A repeated name keeps
				// the last value.
				prop.setProperty(StringUtil.trimNull(key), convert(
						default_mapping, StringUtil.trimNull(value)));
			}
			// The same prop object is passed here, read by the lock check and then cleared and
			// refilled by the LOCALE section.
			target_arg[0] = prop;
			TargetMethod.invoke(null, target_arg);
		} else {
			log.debug("HAVE NO PARAM SECTION ELEMENT");
		}

		log.debug("[SECTION] PARAM SECTION .... [COMPLETE]");

		//라이선스 체크 및 쓰레드 개수 체크
		boolean lockCheck = false;
		boolean lockThreadSize = false;
		//send_conf로 기동시에만 검사 함
		if (args.indexOf("send_conf")>0) {
			// Falls back to '/' when the platform separator is absent. For
			// "/ems/conf/send_conf.xml" idx points to the last '/', and "/ems/conf" is passed as
			// the directory.
			int idx = args.lastIndexOf(File.separator);
			if (idx == -1) { idx = args.lastIndexOf("/");}
			// If check() throws, the exception is swallowed and lockCheck stays false. The process
			// then exits with status 0, just as it does when check() returns false.
			EmsLock lockChk = new EmsLock(prop.getProperty("ems.company.id", "Amail"),args.substring(0, idx));
			try{lockCheck = lockChk.check();}catch(Exception e1){}
			if (!lockCheck)
			{
				log.debug("Engine is Locked. Register a Key File!!");
				System.exit(0);
			}
			//자동발송만 SLOT 제한을 둔다.
			if (ServerName.toLowerCase().indexOf("auto")>0) 
			{
				// Defaults to "20" when PARAM gives no mail.thread.size. A false result ends the
				// process with status 0.
				lockThreadSize = lockChk.check_thread_info(prop.getProperty("mail.thread.size","20"));
				if (!lockThreadSize)
				{
					log.debug("Thread Size MissMatch!! Check mail_thread_size.info!");
					System.exit(0);
				}
			}

		}

		///////////////////////////////////////////////////////////////
		// LOCALE section
		///////////////////////////////////////////////////////////////
		log.debug("[SECTION] LOCALE SECTION .... ");

		// get LOCALE tag list
		TargetNode = (Element) ConfDocument.getElementsByTagName("LOCALE")
				.item(0);

		if (TargetNode != null) {

			VarNodeList = TargetNode.getElementsByTagName("var");
			VarNodeCount = VarNodeList.getLength();
			// Drops the PARAM values so eMsLocale.init receives only the LOCALE vars.
			prop.clear();
			for (int j = 0; j < VarNodeCount; j++) {
				SubNode = (Element) VarNodeList.item(j);
				prop.setProperty(SubNode.getAttribute("name"), convert(
						default_mapping, SubNode.getAttribute("value")));
				log.info(SubNode.getAttribute("name") + "="
						+ convert(default_mapping, SubNode
								.getAttribute("value")));
			}
			eMsLocale.init(prop);
		} else {
			log.debug("HAVE NO LOCALE SECTION ELEMENT");
		}

		log.debug("[SECTION] LOCALE SECTION .... [COMPLETE]");

		///////////////////////////////////////////////////////////////
		// LOGCHANNEL section
		///////////////////////////////////////////////////////////////
		log.debug("[SECTION] LOG CHANNEL SECTION .... ");

		// get LOGCHANNEL tag
		TargetNode = (Element) ConfDocument.getElementsByTagName("LOGCHANNEL")
				.item(0);
		
		if (TargetNode != null) {

			TargetNodeList = TargetNode.getElementsByTagName("CHANNEL");
			TargetNodeCount = TargetNodeList.getLength();
			log.debug("[INFO] LOG CHANNEL HAS "
					+ String.valueOf(TargetNodeCount) + " CHANNELS");

			for (int i = 0; i < TargetNodeCount; i++) {
				TargetNode = (Element) TargetNodeList.item(i);
				NodeList sublist = TargetNode.getElementsByTagName("DIRECTORY");
				// Each CHANNEL needs a DIRECTORY child. Its value is expanded and written back
				// into the DOM element before LogChannel.getInstance reads that element, so the
				// channel sees the expanded path.
				String dir_value = ((Element) sublist.item(0))
						.getAttribute("value");
				((Element) sublist.item(0)).setAttribute("value",
						convert(default_mapping, dir_value));
				// Registration is keyed by the CHANNEL's ID attribute.
				LogChannelContainer.regist(TargetNode.getAttribute("ID"),
						LogChannel.getInstance(TargetNode));

				log.debug("[INFO] <"
						+ TargetNode.getAttribute("ID") + "> CHANNEL IS REGIST");
			}
			// get WATCHCHANNEL tag
			TargetNode = (Element) ConfDocument.getElementsByTagName("WATCHCHANNEL").item(0);
			if ( TargetNode != null) {
				TargetNodeList = TargetNode.getElementsByTagName("WATCH");
				TargetNodeCount = TargetNodeList.getLength();
				Enumeration enu = null;
				String proc_value = "";
				String proc_key = "";
				for (int i = 0; i < TargetNodeCount; i++) {
					TargetNode = (Element) TargetNodeList.item(i);
					// For NAME="send" and ID="1", the key is "send_1". WATCHCHANNEL is read only
					// when a LOGCHANNEL element exists.
					proc_key = TargetNode.getAttribute("NAME").trim() + "_" + TargetNode.getAttribute("ID").trim();
					NodeList sublist = TargetNode.getElementsByTagName("FILEPATH");
					proc_value = ((Element) sublist.item(0)).getAttribute("value").trim();
					// Rejects a repeated NAME_ID key as well as a FILEPATH already used under any
					// key, including entries left from an earlier init call. The exception message
					// carries the path.
					if ( config_file_list.containsKey(proc_key) || config_file_list.containsValue(proc_value) ) {
						throw new Exception(proc_value + "\r\n" + duplicate_msg);
					}
					config_file_list.put(proc_key, proc_value);
					log.debug("[WATCHCHANNEL] <"
							+ TargetNode.getAttribute("ID") + "> WATCHCHANNEL IS REGIST");
				}
				
				File file = null;
				// Checks every stored path, old ones included, and fails on the first that does
				// not exist on disk.
				enu = config_file_list.elements();
				String tmp_path = "";
				while(enu.hasMoreElements()) {
					tmp_path = (String) enu.nextElement();
						file = new File(tmp_path);
						if(!file.exists()) {
							throw new Exception(tmp_path + "\r\n" + file_error_msg);
						}
				}				
			}
		} else {
			log.debug("HAVE NO LOG CHANNEL SECTION ELEMENT");
		}

		log.debug("[SECTION] LOG CHANNEL SECTION .... [COMPLETE]");

		///////////////////////////////////////////////////////////////
		// INIT section
		///////////////////////////////////////////////////////////////
		log.debug("[SECTION] INIT SECTION .... ");

		Element INITNode = (Element) ConfDocument
				.getElementsByTagName("INIT").item(0);

		// init type of target
		String init_type = null;

		if (INITNode != null) {
			// client target list
			TargetNodeList = INITNode.getElementsByTagName("TARGET");
			TargetNodeCount = TargetNodeList.getLength();

			log.debug("[INFO] TARGET SECTION has "
					+ TargetNodeCount + " TARGETs");

			// client target loop
			for (int i = 0; i < TargetNodeCount; i++) {
				TargetNode = (Element) TargetNodeList.item(i);
				log.debug("[INIT] <"
						+ TargetNode.getAttribute("name") + "> TARGET");

				if (log.isDebugEnabled())
					log.debug("[INIT] <"
							+ TargetNode.getAttribute("name") + "> TARGET");

				// check init type
				init_type = TargetNode.getAttribute("type");

				SubNode = (Element) TargetNode.getElementsByTagName("class")
						.item(0);
				ClassName = SubNode.getAttribute("name");

				// The class is loaded and its init(Object) method is resolved before the type is
				// examined. Both property and xml targets therefore need that method.
				TargetClass = Class.forName(ClassName);
				log.info("TargetClass Name : " + TargetClass.getName());
				TargetMethod = TargetClass.getDeclaredMethod("init",
						method_args);
				log.info("TargetClass Method : " + TargetMethod.getName());

				// default type property
				if (init_type == null
						|| !init_type.equalsIgnoreCase("xml")) {
					log.info(" => property setting ");
					// client target variable lists
					VarNodeList = TargetNode.getElementsByTagName("var");
					VarNodeCount = VarNodeList.getLength();

					Properties targetProp = new Properties();

					// every <target> section, set property by class file
					for (int j = 0; j < VarNodeCount; j++) {
						SubNode = (Element) VarNodeList.item(j);
						targetProp.setProperty(SubNode
								.getAttribute("name"), convert(
								default_mapping, SubNode
										.getAttribute("value")));
						log.info(SubNode.getAttribute("name")
								+ "="
								+ convert(default_mapping, SubNode
										.getAttribute("value")));
					}

					VarNodeList = TargetNode.getElementsByTagName("blob");
					VarNodeCount = VarNodeList.getLength();
					for (int j = 0; j < VarNodeCount; j++) {
						SubNode = (Element) VarNodeList.item(j);
						targetProp.setProperty(SubNode
								.getAttribute("name"), convert(
								default_mapping, XMLUtil
										.getCDATA_SECTION(SubNode))); // CDATA

						log.debug(SubNode.getAttribute("name")
								+ "="
								+ convert(default_mapping, XMLUtil
										.getCDATA_SECTION(SubNode)));
					}

					target_arg[0] = targetProp;
					TargetMethod.invoke(null, target_arg);
				}
				// xml type: the element itself is passed
				else {
					log.info(" => elements setting ");
					// For xml targets the raw TARGET element is passed, so its content is not run
					// through the mapping.
					target_arg[0] = TargetNode;
					TargetMethod.invoke(null, target_arg);
				}

				log.debug("[INIT] <"
						+ TargetNode.getAttribute("name") + "> TARGET...[OK]");
			}
		} else {
			log.debug("HAVE NO INIT SECTION ELEMENT");
		}

		log.debug("[SECTION] INIT SECTION .... [COMPLETE]");

		///////////////////////////////////////////////////////////////
		// TASK section
		///////////////////////////////////////////////////////////////

		log.debug("[SECTION] TASK REGIST SECTION .... ");

		// TASK elements are taken only from under INIT. With no INIT element the section does
		// nothing.
		TargetNodeList = INITNode != null ? INITNode.getElementsByTagName("TASK") : null;

		if (TargetNodeList != null) {
			TargetNodeCount = TargetNodeList.getLength();

			log.debug("[INFO] TASK SECTION has "
					+ TargetNodeCount + " TASK");
			if (log.isDebugEnabled())
				log.debug("[INFO] TASK SECTION has "
						+ TargetNodeCount + " TASK");

			Task work;
			String exec_interval = null;
			for (int i = 0; i < TargetNodeCount; i++) {
				TargetNode = (Element) TargetNodeList.item(i);
				log.debug("[INIT] " + TargetNode.getAttribute("name")
						+ " TARGET");
				if (log.isDebugEnabled())
					log.debug("[INIT] " + TargetNode.getAttribute("name")
							+ " TARGET");

				// check init type
				init_type = TargetNode.getAttribute("type");
				// check init cycle
				exec_interval = TargetNode.getAttribute("cycle");

				SubNode = (Element) TargetNode.getElementsByTagName("class")
						.item(0);
				ClassName = SubNode.getAttribute("name");

				// type "thread" requires a Thread subclass with a no-argument constructor. It is
				// started directly and bypasses TaskManager. An absent type reads as "" and
				// reaches the last branch.
				if (init_type.equalsIgnoreCase("thread")) {
					Thread work2 = ((Thread) Class.forName(ClassName)
							.newInstance());
					work2.start();

				} else if (init_type.equalsIgnoreCase("interval")) {
					// The cycle attribute is passed as a string along with execution type 2 before
					// the task is handed to TaskManager.
					work = (Task) Class.forName(ClassName).newInstance();
					// execution type 2: run repeatedly at the given cycle
					work.setExecutionType((short) 2,
							exec_interval);
					
					TaskManager.executeTask(work);
				} else {
					// Any other type value creates the Task and submits it without setting an
					// execution type.
					work = (Task) Class.forName(ClassName).newInstance();
					TaskManager.executeTask(work);
				}

				log.debug("[INIT] <"
						+ TargetNode.getAttribute("name") + "> REGIST...[OK]");
			}
		}

		log.debug("[SECTION] TASK REGIST SECTION .... [COMPLETE]");

		// debug if...
		if (log.isDebugEnabled())
			log.debug("[SECTION] TASK REGIST SECTION .... [COMPLETE]");

	}

	public static void main(String args[]) throws Exception {
		// Requires at least one command-line argument, the configuration file path.
		init(args[0]);
	}

	public static Hashtable _getStatic_mapping() {
		// Returns the live table, not a copy.
		return static_mapping;
	}

	/**
	 * @param hashtable
	 */
	public static void setStatic_mapping(Hashtable hashtable) {
		// Replaces the seed reference. A null value is allowed, and init then starts with an empty
		// mapping.
		static_mapping = hashtable;
	}

	public static Hashtable getConfigFileList() {
		// Returns the live static table of watched configuration files, keyed NAME_ID.
		return config_file_list;
	}

}

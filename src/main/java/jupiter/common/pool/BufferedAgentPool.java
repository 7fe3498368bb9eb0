/*
 * Builds, registers and looks up named pools of SMTP worker objects, configured from an XML
 * element. init walks each "zone" element, creates the pool subclass named in it, starts it,
 * configures it through inner_init and stores it in the static pool_list under the key
 * "zone.domain". getBufferedObjectPool and resetPoolSize find a pool by that key and fall back to
 * "zone.default". flushAll asks every registered pool to flush. Each pool's create method builds
 * one worker from the class read in inner_init, copies the parsed timeouts onto it and hands it
 * the pool, its thread group, the sequence, the delay and the rest limit.
 */
package jupiter.common.pool;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import jupiter.common.actor.BufferedCommunicationActor;
import jupiter.common.communicator.SmtpCommunicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.lang.eMsLocale;
import pluto.log.LogChannelContainer;
import pluto.util.recycle.Bufferable;
import pluto.util.recycle.BufferedObjectPool;
import pluto.util.xml.XMLUtil;

/**
 * <p>
 * Buffered object agent pool
 * </p>
 * 
 * <p>
 * 可缓存对象池代理，实现对可缓存对象池的定义
 * </p>
 * 
 */

public abstract class BufferedAgentPool extends BufferedObjectPool {
    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(BufferedAgentPool.class);

    /**
     * pool list
     */
    private static Hashtable pool_list = new Hashtable();

    /**
     * prop must be a DOM Element, and each "zone" element under it yields one pool. If any zone
     * throws, the loop stops, and zones already handled stay registered and started.
     */
    public synchronized static void init(Object prop) throws Exception {
        Element TargetNode = (Element) prop;
        Element SubNode = null;
        String ClassName = null;
        String ZoneName = null;
        String ZoneDomain = null;
        NodeList TargetNodeList = TargetNode.getElementsByTagName("zone");
        int TargetNodeCount = TargetNodeList.getLength();
        for (int i = 0; i < TargetNodeCount; i++) {
            // TargetNode is reused as the current zone. getElementsByTagName matches descendants
            // at any depth, so a nested "zone", "class" or other tag is also picked up.
            TargetNode = (Element) TargetNodeList.item(i);
            ZoneName = TargetNode.getAttribute("name");
            ZoneDomain = TargetNode.getAttribute("domain");
            SubNode = (Element) TargetNode.getElementsByTagName("class").item(0);
            ClassName = SubNode.getAttribute("name");

            // The named class needs a public no-argument constructor and must extend
            // BufferedAgentPool, otherwise the cast throws ClassCastException.
            BufferedAgentPool returnValue = (BufferedAgentPool) Class.forName(
                    ClassName).newInstance();
            // start runs before inner_init, so it runs before the pool has its name, log channel,
            // worker size and buffer size.
            returnValue.start();
            returnValue.inner_init(TargetNode, ZoneName.concat(".").concat(
                    ZoneDomain));
            // Key example: name="mail" and domain="foo.com" give "mail.foo.com". A repeated key
            // replaces the earlier entry. Lookups lowercase the requested domain, so only a key
            // whose domain part is lowercase can be matched exactly.
            pool_list.put(ZoneName.concat(".").concat(ZoneDomain), returnValue);

            if (log.isDebugEnabled()) {
                log.debug("AgentPool Regist: {}", ZoneName.concat(".").concat(
                        ZoneDomain));
            }
        } // for
    }

    /**
     * Mehtod:getBufferedObjectPool() get bufferablepool by zone, domain
     * 
     * @param zone
     *            zone
     * @param domain
     *            domain
     * @return BufferedAgentPool bufferablepool
     */
    public static BufferedAgentPool getBufferedObjectPool(String zone,
            String domain) throws Exception {
        // Example: zone "mail" with domain "Foo.COM" looks up "mail.foo.com". If that key is
        // absent, "mail.default" is returned, or null if that key is absent too. A null zone or
        // domain throws NullPointerException.
        BufferedAgentPool returnValue = null;
        if (pool_list.containsKey(zone.concat(".").concat(domain.toLowerCase()))) {
            returnValue = (BufferedAgentPool) pool_list.get(zone.concat(".")
                    .concat(domain.toLowerCase()));
        }
        else {
            returnValue = (BufferedAgentPool) pool_list.get(zone.concat(
                    ".").concat("default"));
        }

        // The "CALL" trace is written only in debug mode and only when a pool was found.
        if (log.isDebugEnabled() && returnValue != null) {
            returnValue.log("CALL");
        }
        return returnValue;
    }

    /**
     * Mehtod:resetPoolSize()
     * 
     * @param zone
     *            zone
     * @param domain
     *            domain
     * @param size
     *            work thread amount
     */
    public static void resetPoolSize(String zone, String domain, int size)
            throws Exception {
        // Unlike the lookup, the domain is not lowercased here. If neither the exact key nor
        // "zone.default" exists, the cast of null throws NullPointerException when resetWorkerSize
        // is called.
        if (pool_list.containsKey(zone.concat(".").concat(domain))) {
            ((BufferedObjectPool) pool_list.get(zone.concat(".").concat(domain)))
                    .resetWorkerSize(size);
        }
        else {
            ((BufferedObjectPool) pool_list.get(zone.concat(".").concat(
                    "default"))).resetWorkerSize(size);
        }
    }

    /**
     * Mehtod:flushAll()
     * 
     */
    public synchronized static void flushAll() {
        // Holds the same class lock as init, so flushing never interleaves with registration. A
        // failure in one pool is logged and the remaining pools are still flushed.
        BufferedObjectPool _POOL_ = null;
        Enumeration myEnum = pool_list.elements();
        while (myEnum.hasMoreElements()) {
            _POOL_ = (BufferedObjectPool) myEnum.nextElement();
            try {
                _POOL_.registFlush();
            } catch (Exception e) {
                log.error("POOL FLUSH EXCEPTION", e);
            }
        }
    }

    /**
     * Created in inner_init under eMsLocale.EMS_ROOT_THREAD_GROUP and passed to every worker in
     * create.
     */
    protected ThreadGroup group;

    /**
     * deley between transport.
     */
    protected Integer AGENT_WORK_DELAY = null;

    /**
     * stand for worker thread class name.
     */
    protected String AGENT_CLASS_NAME = null;

    /**
     * stand for worker thread class.
     */
    protected Class AGENT_CLASS = null;

    /**
     * stand for worker thread construct.
     */
    protected Constructor AGENT_CLASS_CONSTRUCTOR = null;

    /**
     * "wait" setting of the zone
     */
    protected boolean WAIT_EMPTY = false;

    /**
     * max count between two rest
     */
    public int SMTP_REST_LIMIT = eMsLocale.SMTP_REST_LIMIT;

    /**
     * rest connect timeout
     */
    public int INSTANCE_TIMEOUT_CONNECT = eMsLocale.TIMEOUT_CONNECT;

    /**
     * rest init timeout
     */
    public int INSTANCE_TIMEOUT_INIT = eMsLocale.TIMEOUT_INIT;

    /**
     * rest helo timeout
     */
    public int INSTANCE_TIMEOUT_HELO = eMsLocale.TIMEOUT_HELO;

    /**
     * rest mfrom timeout
     */
    public int INSTANCE_TIMEOUT_MAILFROM = eMsLocale.TIMEOUT_MAILFROM;

    /**
     * rest rcpt timeout
     */
    public int INSTANCE_TIMEOUT_RCPT = eMsLocale.TIMEOUT_RCPT;

    /**
     * rest datainit timeout
     */
    public int INSTANCE_TIMEOUT_DATAINIT = eMsLocale.TIMEOUT_DATAINIT;

    /**
     * rest datablock timeout
     */
    public int INSTANCE_TIMEOUT_DATABLOCK = eMsLocale.TIMEOUT_DATABLOCK;

    /**
     * rest rset timeout
     */
    public int INSTANCE_TIMEOUT_RSET = eMsLocale.TIMEOUT_RSET;

    /**
     * default constructor
     */
    public BufferedAgentPool() {
        // Base monitor settings: the default interval and a fixed monitor name shared by every
        // subclass.
        super(DEFAULT_INTERVAL, "AgentPoolInnerMonitor");
    }

    /**
     * name is the "zone.domain" key from init. If LOGGER has no ID, only an error is logged and
     * LOG_CHANNEL_INSTANCE is left as it was.
     */
    protected void inner_init(Element TargetNode, String name)
            throws Exception {
        setName(name);

        String LOGCHANNEL_ID = XMLUtil.getSubElementAttribute(TargetNode,
                "LOGGER", "ID");
        if (LOGCHANNEL_ID == null) {
            log.error("LOGCHANNEL IS NOT SET.......");
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("LOGGER=>").append(LOGCHANNEL_ID).toString());
            }
            LOG_CHANNEL_INSTANCE = LogChannelContainer.get(LOGCHANNEL_ID);
        }

        Element SubNode = null;
        Element TimeOutNode = (Element) (TargetNode
                .getElementsByTagName("timeout").item(0));
        // The timeout block is optional. When it is present, all eight children are required: a
        // missing one throws NullPointerException and a non-numeric value throws
        // NumberFormatException. When it is absent, the eMsLocale defaults stay.
        if (TimeOutNode != null) {
            SubNode = (Element) (TimeOutNode.getElementsByTagName(
                    "TIMEOUT_CONNECT").item(0));
            INSTANCE_TIMEOUT_CONNECT = Integer.parseInt(SubNode
                    .getAttribute("value"));

            SubNode = (Element) (TimeOutNode.getElementsByTagName(
                    "TIMEOUT_INIT").item(0));
            INSTANCE_TIMEOUT_INIT = Integer.parseInt(SubNode
                    .getAttribute("value"));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("INSTANCE_TIMEOUT_INIT=>").append(String.valueOf(INSTANCE_TIMEOUT_INIT)).toString());
            }

            SubNode = (Element) (TimeOutNode.getElementsByTagName(
                    "TIMEOUT_HELO").item(0));
            INSTANCE_TIMEOUT_HELO = Integer.parseInt(SubNode
                    .getAttribute("value"));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("INSTANCE_TIMEOUT_HELO=>").append(String.valueOf(INSTANCE_TIMEOUT_HELO)).toString());
            }

            SubNode = (Element) (TimeOutNode.getElementsByTagName(
                    "TIMEOUT_MAILFROM").item(0));
            INSTANCE_TIMEOUT_MAILFROM = Integer.parseInt(SubNode
                    .getAttribute("value"));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("INSTANCE_TIMEOUT_MAILFROM=>").append(String.valueOf(INSTANCE_TIMEOUT_MAILFROM)).toString());
            }

            SubNode = (Element) (TimeOutNode.getElementsByTagName(
                    "TIMEOUT_RCPT").item(0));
            INSTANCE_TIMEOUT_RCPT = Integer.parseInt(SubNode
                    .getAttribute("value"));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("INSTANCE_TIMEOUT_RCPT=>").append(String.valueOf(INSTANCE_TIMEOUT_RCPT)).toString());
            }

            SubNode = (Element) (TimeOutNode.getElementsByTagName(
                    "TIMEOUT_DATAINIT").item(0));
            INSTANCE_TIMEOUT_DATAINIT = Integer.parseInt(SubNode
                    .getAttribute("value"));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("INSTANCE_TIMEOUT_DATAINIT=>").append(String.valueOf(INSTANCE_TIMEOUT_DATAINIT)).toString());
            }

            SubNode = (Element) (TimeOutNode.getElementsByTagName(
                    "TIMEOUT_DATABLOCK").item(0));
            INSTANCE_TIMEOUT_DATABLOCK = Integer.parseInt(SubNode
                    .getAttribute("value"));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("INSTANCE_TIMEOUT_DATABLOCK=>").append(String.valueOf(INSTANCE_TIMEOUT_DATABLOCK)).toString());
            }

            SubNode = (Element) (TimeOutNode.getElementsByTagName(
                    "TIMEOUT_RSET").item(0));
            INSTANCE_TIMEOUT_RSET = Integer.parseInt(SubNode
                    .getAttribute("value"));
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("INSTANCE_TIMEOUT_RSET=>").append(String.valueOf(INSTANCE_TIMEOUT_RSET)).toString());
            }
        }

        // rset is optional. Without it, SMTP_REST_LIMIT keeps the eMsLocale default.
        SubNode = (Element) (TargetNode.getElementsByTagName("rset").item(0));
        if (SubNode != null) {
            SMTP_REST_LIMIT = Integer.parseInt(SubNode.getAttribute("value"));
        }

        // From here on, subclass, size, resetsize, buffersize, wait and delay are all required.
        // AGENT_CLASS must be loadable now, although it is first instantiated only in create.
        SubNode = (Element) (TargetNode.getElementsByTagName("subclass").item(0));
        AGENT_CLASS_NAME = SubNode.getAttribute("value");
        AGENT_CLASS = Class.forName(AGENT_CLASS_NAME);

        SubNode = (Element) (TargetNode.getElementsByTagName("size").item(0));
        int iWorkerSize = Integer.parseInt(SubNode.getAttribute("value"));

        SubNode = (Element) (TargetNode.getElementsByTagName("resetsize").item(0));
        int iResetSize = Integer.parseInt(SubNode.getAttribute("value"));        
        
        SubNode = (Element) (TargetNode.getElementsByTagName("buffersize").item(0));
        int iBufferSize = Integer.parseInt(SubNode.getAttribute("value"));

        SubNode = (Element) (TargetNode.getElementsByTagName("wait").item(0));
        // Only the exact string "true" turns waiting on. Values such as "TRUE" or "yes" leave it
        // false.
        WAIT_EMPTY = "true".equals(SubNode.getAttribute("value"));

        SubNode = (Element) (TargetNode.getElementsByTagName("delay").item(0));
        String sDelayValue = SubNode.getAttribute("value");

        if (log.isDebugEnabled()) {
            log.debug("{} AgentPool Delay: {}", name, sDelayValue);
        }
        // Integer.decode accepts decimal, hex and octal forms: "500" gives 500, "0x1F" gives 31
        // and "010" gives 8.
        this.AGENT_WORK_DELAY = Integer.decode(sDelayValue);

        if (log.isDebugEnabled()) {
            log.debug("{} AgentPool DelayConvert: {}", name, this.AGENT_WORK_DELAY
                    .toString());
        }

        // The group is named from the pool, for example "AgentPool=>mail.foo.com". It is created
        // before the worker size is set, because create hands it to each worker.
        this.group = new ThreadGroup(eMsLocale.EMS_ROOT_THREAD_GROUP, new StringBuilder("AgentPool=>").append(
                getName()).toString());
        
        // A resetsize of 0 selects the one-argument form: size=10 and resetsize=0 call
        // setWorkerSize(10), while resetsize=5 calls setWorkerSize(10, 5).
        if (iResetSize == 0) {
        	setWorkerSize( iWorkerSize);
		}
		else {
			setWorkerSize( iWorkerSize, iResetSize);
		}
        resetBufferSize(iBufferSize);
    }

    /**
     * Returns at once when the buffer stack is empty. Otherwise it keeps waking the waiting
     * threads until a three-second pause passes without BUFFER_IS_MODIFIED being set again, or
     * until the stack empties.
     */
    protected void inner_flush() throws Exception {
    	if( this.STACK_OF_BUFFERED_OBJECT.size() == 0) {
    		return;
    	}
    	
    	log("FLUSH REMAIN IN BUFFER");

        while (this.BUFFER_IS_MODIFIED && this.STACK_OF_BUFFERED_OBJECT.size() > 0) {
            // Wakes every thread waiting on both the output and input locks, so consumers drain
            // the stack and producers are released. Any exception from notifyAll is ignored.
            synchronized(this.LOCK_OF_OUTPUT) {
                try {
                    this.LOCK_OF_OUTPUT.notifyAll();
                } catch(Exception _EX){
                }
            }
            
            synchronized(this.LOCK_OF_INPUT) {
                try {
                    this.LOCK_OF_INPUT.notifyAll();
                } catch(Exception _EX){
                }
            }
            // The flag is cleared after notifying. The loop repeats only if another thread sets it
            // again during the sleep, which shows the buffer is still moving.
            this.BUFFER_IS_MODIFIED = false;

            try {
                // The currentThread call has no effect, and Thread.sleep pauses the flushing
                // thread for 3000 ms. An interrupt is swallowed and the loop goes on.
                Thread.currentThread();
                Thread.sleep(3000L);
            } catch (Exception _EX){
            }
        }

    	log("FLUSH REMAIN IN BUFFER END");
    }

    /**
     * 增加一个组件监控的方法
     * 
     * @param mid
     *            mid
     * @param exp
     *            exception
     */
    public abstract void registSpool(String mid, String exp);

    /**
     * bufferable object factory methods.
     * 
     * @param seq
     *            sequence</br> thread sequence </br>
     * @param level
     *            level
     * @return Bufferable
     * @exception Exception
     *                exception
     */
    @Override
    protected Bufferable create(int seq, int level) throws Exception {
        if (log.isDebugEnabled()) {
            log("INTO CREATE METHOD");
        }

        // AGENT_CLASS must be set by inner_init first, or this throws NullPointerException. The
        // class needs an accessible no-argument constructor and must be an SmtpCommunicator, a
        // BufferedCommunicationActor and a Bufferable, or a cast throws ClassCastException.
        SmtpCommunicator worker = (SmtpCommunicator) AGENT_CLASS
                .newInstance();
        // Each new worker gets the pool's current timeout values, so a change to these public
        // fields affects only workers created afterwards.
        worker.setTIMEOUT_CONNECT(INSTANCE_TIMEOUT_CONNECT);
        worker.setTIMEOUT_INIT(INSTANCE_TIMEOUT_INIT);
        worker.setTIMEOUT_HELO(INSTANCE_TIMEOUT_HELO);
        worker.setTIMEOUT_MAILFROM(INSTANCE_TIMEOUT_MAILFROM);
        worker.setTIMEOUT_RCPT(INSTANCE_TIMEOUT_RCPT);
        worker.setTIMEOUT_DATAINIT(INSTANCE_TIMEOUT_DATAINIT);
        worker.setTIMEOUT_DATABLOCK(INSTANCE_TIMEOUT_DATABLOCK);
        worker.setTIMEOUT_RSET(INSTANCE_TIMEOUT_RSET);

        // After the debug trace, the worker receives this pool, the thread group from inner_init,
        // its sequence number, the decoded delay and the rest limit.
        if (log.isDebugEnabled()) {
            log("CREATE INSTANCE");
        }

        ((BufferedCommunicationActor) worker).setParameter(this, this.group,
                seq, AGENT_WORK_DELAY, SMTP_REST_LIMIT);

        if (log.isDebugEnabled()) {
            log("CREATE SUCCESS AND RETURN");
        }
        // The same worker object is returned, typed as the Bufferable the base pool expects.
        return (Bufferable) worker;
    }

}

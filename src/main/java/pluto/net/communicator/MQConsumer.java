/*
 * Consumes push-response messages from an ActiveMQ queue and turns each response payload into a
 * send-log record. The constructor reads BROKER_URL and RESPONSE_MQ_NAME and opens the connection,
 * session and queue through init. run then blocks on the queue, parses each BytesMessage body as
 * an MgsPush.Response, and passes each payload, through one reused parse bean, to loggingResponse.
 * loggingResponse fills the Composer under its lock and hands it to SmtpLogger.
 */
package pluto.net.communicator;

import com.google.protobuf.InvalidProtocolBufferException;
import com.humuson.tms.constrants.CommonType;
import com.humuson.tms.mq.model.MgsPush;

import java.util.Iterator;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.Composer;
import pluto.log.SmtpLogger;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;

public class MQConsumer extends Thread {

	private static final Logger log = LoggerFactory.getLogger(MQConsumer.class);

	private ConnectionFactory factory = null;

	private Connection connection = null;
	private Session session = null;
	private Destination destination = null;
	private MessageConsumer consumer = null;

	/** make "tcp:xxxx.xxx.xxx:61616 " */
	private String brokerUrl = "";

	/** MQ send Queue name. */
	private String sendQueName = "";

	/** make PUSH response MQ Name */
	private String responseMQname = "";

	/** MQ 서버에 작성할때 사용할 메시지 format SMS, EMAIL, PUSH. */
	private String msgType = "";

	private Properties PROP = new Properties();

	protected Composer composer = null;
	protected StringBuffer TMP_BUFFER = new StringBuffer(256);
	private String engType;

	/**
	 * With a null prop nothing is read and init is never called, so run later finds no session and
	 * returns.
	 */
	public MQConsumer(Properties prop) {
		composer = Composer.getComposerInstance();
		if (prop != null) {
			this.PROP = prop;
			this.brokerUrl = prop.getProperty("BROKER_URL");
			this.responseMQname = prop.getProperty("RESPONSE_MQ_NAME");
			engType = prop.getProperty("ENG_TYPE");
			this.init();
		}
	}

	@Override
	public void run() {
		if (this.session == null) {
			log.error("[MQ CONN fail] consumer not started : {}", this.responseMQname);
			return;
		}
		try {
			consumer = this.session.createConsumer(destination);
			Message message = null;
			BytesMessage byteMessage = null;
			MqResponseParseBean resParseBean = new MqResponseParseBean();
			byte[] data = null;
			while (true) {
				try {
					// One bean is reused. It is cleared before each payload, so no value of an earlier
					// payload (success flag, customer id) is left for one that does not set it.
					message = consumer.receive();
					if (message instanceof BytesMessage) {
						byteMessage = (BytesMessage) message;
						// The body length is cast to int to size the array, and the whole body is
						// read in one call.
						data = new byte[(int) byteMessage.getBodyLength()];
						byteMessage.readBytes(data);
						MgsPush.Response response = parseByteMessage(data);
						Iterator<MgsPush.Response.ResponsePayload> payloadIter = response.getResPayloadList().iterator();
						while (payloadIter.hasNext()) {
							MgsPush.Response.ResponsePayload payload = payloadIter.next();
							try {
								resParseBean.clear();
								resParseBean.parse(payload);
								loggingResponse(resParseBean);
							} catch (Exception e) {
								// A bad payload is logged and skipped, and the remaining payloads
								// of the same message are still processed.
								log.error("ResponsePayload parse Error : {}", e);
							}
						}
					}
				} catch (InvalidProtocolBufferException parseException) {
					// A body that is not a valid MgsPush.Response drops only that message, and the
					// loop goes on to the next one.
					log.error("MgsPush parse error! Pass this data : {}, Error : {} ", data, parseException);
				} catch (JMSException jmsException) {
					log.error("JMSException consume receive error {}", jmsException);
					// After a receive failure the loop waits one second before it retries; an
					// interrupt during that wait ends run, and the finally block then releases the
					// connection.
					try { Thread.sleep(1000); } catch (InterruptedException ie) { return; }
				} 
			}
		} catch (JMSException e) {
			log.error("JMSException createConsumer Error  : {}", e);
		} finally {
			this.release();
		}

	}

	/**
	 * Any failure here is only logged; fields set before the failure keep their values, and a null
	 * session makes run stop.
	 */
	public void init() {
		try {
			this.factory = new ActiveMQConnectionFactory(this.brokerUrl);
			connection = this.factory.createConnection();
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			destination = session.createQueue(this.responseMQname);
			log.debug("[MQ CONN SUCCESS] : " + this.responseMQname);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("[MQ CONN fail] : {}", this.responseMQname + " error " + e);
		}
	}

	/**
	 * Called from run's finally block. Each close is skipped when its field is null, and an
	 * exception from the first close skips the second.
	 */
	public void release() {
		try {
			if (connection != null) {
				log.debug("connetion close ..." + this.responseMQname);
				connection.close();
			}
			if (session != null) {
				session.close();
				log.debug("session close ..." + this.responseMQname);
			}
		} catch (Exception e) {
			log.error("consumer resource close Error : {}", e);
		}
	}

	protected void loggingResponse(MqResponseParseBean resParseBean) throws Exception {

		// 테스트메일의 responseLog Skip
		if (CommonType.TEST.equals(resParseBean.getSendType())) {
			return;
		}

		// All fields are set and the record is put while holding the Composer's lock, so another
		// holder of that lock cannot mix its own fields into this record.
		synchronized (composer.getLock()) {
			composer.setProperty("STYPE", resParseBean.getSendType().toString());
			composer.setProperty("SERVER_ID", resParseBean.getServerId());
			// T_TYPE is 54 for a successful push and 55 for a failed one.
			if (resParseBean.isSuccess()) {
				composer.setProperty("T_TYPE", "54");				
			} else {
				composer.setProperty("T_TYPE", "55");				
			}
			composer.setProperty("T_CODE", resParseBean.getReturnCode());
			composer.setProperty("POST_ID", resParseBean.getPostId());

			// The customer id is encoded into the reused buffer, which is cleared first so no
			// earlier id remains.
			TMP_BUFFER.setLength(0);
			DelimConvertor.encodeToBuffer(TMP_BUFFER, resParseBean.getCustId());
			composer.setProperty("M_ID", TMP_BUFFER.toString());
			composer.setProperty("ROW_ID", "");
			composer.setProperty("STEP", "0");
			composer.setProperty("T_DATE", Cal.getDate());
			composer.setProperty("MX_RECORD", "");
			composer.setProperty("DELAY", String.valueOf("0"));
			composer.setProperty("TOKEN_ID", "");
			composer.setProperty("DOMAIN", "");
			composer.setProperty("WORKER", getName());
			composer.setProperty("LIST_TABLE", resParseBean.getListTableName());
			composer.setProperty("ETC_LOG", "Receive MQ PushResponse");
			SmtpLogger.put(composer);
		}
	}

	/**
	 * Throws InvalidProtocolBufferException when the bytes are not a valid Response; run catches
	 * it for each message.
	 */
	public MgsPush.Response parseByteMessage(byte[] bytes) throws InvalidProtocolBufferException {
		return MgsPush.Response.parseFrom(bytes);
	}

	/**
	 * INIT TARGET of the update process: starts one consumer with the target's vars (BROKER_URL,
	 * RESPONSE_MQ_NAME, ENG_TYPE).
	 */
	public static void init(Object prop) {
		// Casts the argument to Properties, so any other type throws ClassCastException.
		new MQConsumer((Properties) prop).start();
	}

	public static void main(String[] args) {
		Properties p = new Properties();
		Long l = Long.parseLong("2016-07-21 17:19:39");

		Long l2 = Long.parseLong("2016-07-21 17:19:41");
	}
}

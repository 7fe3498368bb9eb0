// Stand-in for the outside push gateway (the push server that takes push requests off the ActiveMQ request queue
// and delivers them to phones through APNS/GCM). It delivers nothing: each request is answered on the response
// queue with one return code per payload, computed from the payload.
package agent;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

import com.humuson.tms.mq.model.MgsPush;

/**
 * java -cp ... agent.PushGateway tcp://127.0.0.1:61616 PUSH_REQUEST PUSH_RESPONSE
 * Return codes: INVALID_TOKEN for an empty token, FAILED for a payload without an APNS/GCM message of the request's
 * channel or a request without app key, else SUCCESSFUL.
 */
public class PushGateway {

	public static void main(String[] args) throws Exception {
		Connection con = new ActiveMQConnectionFactory(args[0]).createConnection();
		try {
			con.start();
			Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer requests = session.createConsumer(session.createQueue(args[1]));
			MessageProducer responses = session.createProducer(session.createQueue(args[2]));
			while (true) {
				Message message = requests.receive();
				if (!(message instanceof BytesMessage)) continue;
				BytesMessage in = (BytesMessage) message;
				byte[] data = new byte[(int) in.getBodyLength()];
				in.readBytes(data);
				BytesMessage out = session.createBytesMessage();
				out.writeBytes(answer(MgsPush.Request.parseFrom(data)).toByteArray());
				responses.send(out);
			}
		} finally {
			con.close();
		}
	}

	static MgsPush.Response answer(MgsPush.Request request) {
		MgsPush.Response.Builder response = MgsPush.Response.newBuilder();
		for (MgsPush.PushPayload payload : request.getPayloadList()) {
			boolean hasMessage = request.getPushChnType() == MgsPush.PushChnType.APNS ? payload.hasApnsMessage() : payload.hasGcmMessage();
			MgsPush.Response.ReturnCode code = payload.getToken().isEmpty() ? MgsPush.Response.ReturnCode.INVALID_TOKEN
					: !hasMessage || request.getAppKey().isEmpty() ? MgsPush.Response.ReturnCode.FAILED : MgsPush.Response.ReturnCode.SUCCESSFUL;
			response.addResPayload(MgsPush.Response.ResponsePayload.newBuilder().setId(payload.getId()).setServerId(request.getSeverId()).setReturnCode(code));
		}
		return response.build();
	}
}

/*
 * Sends a ready-made DNS query over UDP to the given server and reads the reply into the caller's
 * buffer, returning the reply length, or -1 when three attempts all fail with IOException; each
 * attempt opens a fresh socket, and close() drops it afterwards along with the shared session
 * fields.
 */
package pluto.mail.mx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.mail.LookupContainer;

/**
 * 대상이 되는 DNS SERVER에 UDP로 Direct DNS QUERY를 수행한다.
 * 
 */
public class UDPMXLookup extends MXLookup
{
	private static final Logger log = LoggerFactory.getLogger(UDPMXLookup.class); 
	
	protected DatagramSocket CONNECTED_SOCKET = null;
	protected UDPMXLookup()
	{
		super();
	}
	
	protected int getDNSResult(InetAddress ia, byte[] query, eMsByteArrayOutputStream recvBAOS) throws Throwable 
	{
		int len = -1;
		// 512 bytes is the standard limit for a plain UDP DNS reply, and recv_packet is capped at
		// the buffer length.
		recvBAOS.ensureSize(512);
		byte[] recvBuf = recvBAOS.getRawByteArray();
		
		// Only IOException, timeouts included, leads to a retry; any other Throwable propagates.
		for(int i = 0; i < 3; i++) try 
		{
			CONNECTED_SOCKET = new DatagramSocket();
			
			//전송용 패킷을 생성한다.
			DatagramPacket send_packet = new DatagramPacket(query, query.length, ia, LookupContainer.DNS_PORT);
			
			// This has to follow socket creation, since it sets the timeout on CONNECTED_SOCKET.
			setConnectionTimeout(2000);
			CONNECTED_SOCKET.send(send_packet);
			
			//수신용 패킷을 생성한다.
			DatagramPacket recv_packet = new DatagramPacket(recvBuf, recvBuf.length);
			
			//소켓으로부터 데이터를 읽는다.
			CONNECTED_SOCKET.receive(recv_packet);
			len = recv_packet.getLength();
			break;
		} catch(IOException thw) {
			log(new StringBuilder("IOException occur During DNS Query to:").append(ia.getHostAddress()).toString());
		} finally {
			// Runs after every attempt, successful ones too, so no socket outlives the call.
			close();
		}
		
		return len;
	}

	/**
	 * inner variables를 초기화 하고 소켓리소스도 반환한다.
	 */
	public void close()
	{
		CONNECT_HOST = null;
		IN_COMM = false;
		COMM_START_TIME = -1L;
		killSession();
		CONNECTED_SOCKET = null;
	}
	
	/**
	 * 소켓을 close()한다.
	 */
	public void killSession()
	{
		// The null check lets close() run again safely after the socket is already gone.
		if(CONNECTED_SOCKET != null) {
			try {
				CONNECTED_SOCKET.close();
			} catch(Exception e) {
			}
			IN_COMM = false;
			
		}
	}	
	
	/**
	 * 소켓의 타임아웃을 설정한다.
	 */
	protected void setConnectionTimeout(int timeOfTimeout)
	{
		TIME_OUT = timeOfTimeout;
		try {
			CONNECTED_SOCKET.setSoTimeout(timeOfTimeout);
		} catch(Throwable e) {
			if(log.isDebugEnabled())log.error(e.getMessage());
		}
	}
	
}

/*
 * Starts a test monitor server on port 9001. It sets ServerStatusInfo up from fixed properties and
 * then, for each accepted connection, adds ten to the pushed count and hands the socket to a new
 * MonitorWorker thread.
 */
package pluto.net.communicator;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

public class innerTest {

	private static final Logger log = LoggerFactory.getLogger(innerTest.class);

	/**
	 * @param arg
	 * @throws Exception
	 */
	public static void main(String[] arg) throws Exception {

		Properties prop = new Properties();
		prop.setProperty("server.key","M1S001");
		prop.setProperty("refresh.cycle","10000");
		prop.setProperty("date.format","yyyy-MM-dd  HH:mm:ss");


		// Must come before any count is added, since the worker reads these status values.
		ServerStatusInfo.init(prop);

		ServerSocket s_socket = new ServerSocket(9001,10);

		while(true){
			try{
				Socket ReceiveSocket = s_socket.accept();


					// Adds ten pushes per connection so each client sees a changing count.
					for (int i = 0; i < 10; i++) {
						ServerStatusInfo.plusPushedCnt();
					}


				// The thread name joins the client address and the current time.
				MonitorWorker myWorker = new MonitorWorker(eMsLocale.EMS_ROOT_THREAD_GROUP,"Actor#"+ReceiveSocket.getInetAddress().getHostAddress()+"@"+System.currentTimeMillis(),ReceiveSocket);
				myWorker.start();
			}catch(Exception e){
				log.error("error", e);
				// After any accept or start error, waits ten seconds before accepting again.
				try{Thread.sleep(10000);}catch(Exception ee){}
			}
		}
	}

}

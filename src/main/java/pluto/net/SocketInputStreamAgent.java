/*
 * Sends text or bytes over a connected socket through a TelnetOutputStream, flushing after each
 * write, and reads raw bytes through a buffered input stream on the caller's thread.
 * openConnection must run before send or receive, because the input stream starts out null.
 */
package pluto.net;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.TelnetOutputStream;
import pluto.ioutil.FileUtil;

/*************************************************************************
 * 일반적인 소켓 통신환경의 인터페이스를 단순화 시켜놓은 클래스. Non-Thread Model
 *************************************************************************/
public class SocketInputStreamAgent extends SocketReaderAgent {
	private static final Logger log = LoggerFactory
			.getLogger(SocketInputStreamAgent.class);

	protected BufferedInputStream SMTP_BINARY_INSTREAM = null;

	public SocketInputStreamAgent() {
		super();
	}

	public SocketInputStreamAgent(boolean regist) {
		super(regist);
	}

	/** 입력용 BufferedInputStream과 출력 스트림을 활성화 한다. */
	protected void openConnection() throws IOException {
		SMTP_BINARY_INSTREAM = new BufferedInputStream(CONNECTED_SOCKET.getInputStream());
		SMTP_BINARY_OUTSTREAM = new TelnetOutputStream(CONNECTED_SOCKET.getOutputStream());
	}

	/** 입력관련 스트림을 죽인다. */
	public void killSession() {

		// Both streams are closed before the superclass shuts down and closes the socket itself.
		FileUtil.close(SMTP_BINARY_INSTREAM);
		FileUtil.close(SMTP_BINARY_OUTSTREAM);

		super.killSession();
	}

	protected void send(String source) throws IOException {

		// Null and empty strings are skipped, so nothing is written or flushed for them.
		if (source == null) {
			return;
		} else if (source.length() > 0) {
			if (log.isDebugEnabled())
				log.debug("===> " + source);

			SMTP_BINARY_OUTSTREAM.write(source);
			SMTP_BINARY_OUTSTREAM.flush();
		}
	}

	protected void send(byte[] source) throws IOException {

		if (source == null) {
			return;
		} else if (source.length > 0) {
			if (log.isDebugEnabled())
				log.debug("===> " + new String(source));

			SMTP_BINARY_OUTSTREAM.write(source);
			SMTP_BINARY_OUTSTREAM.flush();
		}
	}

	/**
	 * Returns the number of bytes read into buffer, or -1 at end of stream, as
	 * BufferedInputStream.read does; it may fill fewer bytes than the buffer holds.
	 */
	protected int receive(byte[] buffer) throws IOException {
		return SMTP_BINARY_INSTREAM.read(buffer);
	}
}

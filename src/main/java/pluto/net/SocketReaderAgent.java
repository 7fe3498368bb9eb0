package pluto.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.TelnetOutputStream;
import pluto.ioutil.FileUtil;
import pluto.lang.eMsLocale;

/*************************************************************************
 * 줄 단위(텔넷 형식) 소켓 통신 에이전트. 보낸 데이터 끝에 줄바꿈을 붙이고, 응답은 한 줄씩 읽는다.
 *************************************************************************/
public class SocketReaderAgent extends SocketAgent {
	private static final Logger log = LoggerFactory.getLogger(SocketReaderAgent.class);

	protected BufferedReader SMTP_INSTREAM = null;

	protected TelnetOutputStream SMTP_BINARY_OUTSTREAM = null;

	public SocketReaderAgent() {
		super();
	}

	public SocketReaderAgent(boolean regist) {
		super(regist);
	}

	/** 입력용 줄 단위 Reader 와 출력 스트림을 활성화 한다. */
	protected void openConnection() throws IOException {
		SMTP_INSTREAM = new BufferedReader(new InputStreamReader(CONNECTED_SOCKET.getInputStream(), eMsLocale.MAIL_BASE_CHAR_SET));
		SMTP_BINARY_OUTSTREAM = new TelnetOutputStream(CONNECTED_SOCKET.getOutputStream());
	}

	/** 입출력 스트림을 닫은 뒤 소켓을 끊는다. */
	public void killSession() {
		FileUtil.close(SMTP_INSTREAM);
		FileUtil.close(SMTP_BINARY_OUTSTREAM);

		super.killSession();
	}

	protected void send(String source) throws IOException {
		if (source == null) return;
		if (log.isDebugEnabled()) log.debug("===> " + source);

		SMTP_BINARY_OUTSTREAM.write(source);
		SMTP_BINARY_OUTSTREAM.writeln();
		SMTP_BINARY_OUTSTREAM.flush();
	}

	protected void send(byte[] source) throws IOException {
		if (source == null) return;
		if (log.isDebugEnabled()) log.debug("===> " + new String(source));

		SMTP_BINARY_OUTSTREAM.write(source);
		SMTP_BINARY_OUTSTREAM.writeln();
		SMTP_BINARY_OUTSTREAM.flush();
	}

	/**
	 * 응답 한 줄을 읽는다. 연결이 끝났으면 null.
	 */
	protected String receive() throws IOException {
		String line = SMTP_INSTREAM.readLine();
		if (log.isDebugEnabled()) log.debug("<=== " + line);
		return line;
	}
}

/*
 * Starts SendLogFindActor over two log files written here, then starts MonitorListener on a free
 * port. Both run once for all tests. Each request opens a socket and expects the greeting OK. It
 * then sends KEY=VALUE lines ending in CRLF and closes with an empty line. The answer lines are
 * read until one starts with RESULT=. The tests cover a stop request, a log search over a range of
 * hours, and an ACTOR value that names no actor.
 */
package pluto.net.communicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin listener as the config starts it (INIT targets MonitorListener and SendLogFindActor):
 * greeting, a stop request nobody polls, a log search over files written here.
 */
class MonitorListenerTest {

	@TempDir
	static File dir;

	static int port;

	@BeforeAll
	static void start() throws Exception {
		// The two hourly files hold three lines: P100 appears in both hours and P200 only in the
		// first, so a search for P100 across both hours should return two lines and none with
		// P200.
		File logDir = new File(dir, "log");
		File grepDir = new File(dir, "grep");
		logDir.mkdirs();
		grepDir.mkdirs();
		Files.write(new File(logDir, "smtp_2024010110.log").toPath(),
				"P100|a@x.example|00\nP200|b@y.example|00\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(logDir, "smtp_2024010111.log").toPath(),
				"P100|c@z.example|20\n".getBytes(StandardCharsets.UTF_8));

		Properties find = new Properties();
		find.setProperty("os.str", "linux");
		find.setProperty("grep.dir", grepDir.getPath());
		find.setProperty("log.dir", logDir.getPath());
		find.setProperty("log.head", "smtp_");
		find.setProperty("log.tail", ".log");
		find.setProperty("add.file.cnt", "1");
		find.setProperty("max.commu.line", "100");
		find.setProperty("max.exe.cnt", "3");
		// Each search setting is passed as given, and the log file name is formed as log.head,
		// then the hour stamp, then log.tail.
		SendLogFindActor.init(find);

		// Port 0 makes the system pick a free port, and the socket is closed straight away so the
		// listener can bind to that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Properties listener = new Properties();
		listener.setProperty("listener.port", String.valueOf(port));
		MonitorListener.init(listener);
	}

	/** Sends one request and returns the lines answered up to and including RESULT=. */
	static List<String> request(String... lines) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			assertEquals("OK", in.readLine());
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			// print with an explicit CRLF is used instead of println, so line ends do not depend
			// on the platform, and the empty line ends the request.
			for (String line : lines) out.print(line + "\r\n");
			out.print("\r\n");
			out.flush();
			List<String> answer = new ArrayList<String>();
			String line;
			// Reading stops at the first RESULT= line, or at end of stream if the server closes
			// first.
			while ((line = in.readLine()) != null) {
				answer.add(line);
				if (line.startsWith("RESULT=")) break;
			}
			return answer;
		}
	}

	@Test
	void stopRequestTimesOutWhenNoTaskPolls() throws Exception {
		List<String> answer = request("ACTOR=MailSendStopActor", "POST_ID=P100", "ACT=STOP");
		// Nothing in this JVM polls for the stop request, so the listener gives up and ends with
		// RESULT=TIME_OUT.
		assertEquals("RESULT=TIME_OUT", answer.get(answer.size() - 1));
	}

	@Test
	void logSearchStreamsMatchingLines() throws Exception {
		List<String> answer = request("ACTOR=SendLogFindActor", "USER_ID=tester", "SRH_WORD=P100", "SRH_WORD2=",
				"START=2024010110", "END=2024010111");
		assertTrue(answer.contains("P100|a@x.example|00"), answer.toString());
		assertTrue(answer.contains("P100|c@z.example|20"), answer.toString());
		assertTrue(answer.stream().noneMatch(l -> l.contains("P200")), answer.toString());
		assertEquals("RESULT=[act]complate", answer.get(answer.size() - 1));
		// NOW_ACT_CNT is back to 0 once the answer has ended, so the count taken while the search
		// ran has been released.
		assertEquals(0, SendLogFindActor.NOW_ACT_CNT);
	}

	@Test
	void unknownActorIsAnsweredWithError() throws Exception {
		// A class name that is not an actor is answered with RESULT=[error] on the first line.
		List<String> answer = request("ACTOR=java.lang.Runtime");
		assertTrue(answer.get(0).startsWith("RESULT=[error]"), answer.toString());
	}
}

/*
 * Starts TftpServer in a separate JVM with this test classpath, a temporary root, RETRIES 2,
 * TIMEOUT 500 and EventPrinter as its logger. It checks the server through its output file, which
 * the tests poll with waitFor. The tests drive the server with TftpClientImpl.main, TftpClientAPI,
 * hand-built UDP packets and the RMI TftpAPI, and start short-lived extra servers for the help,
 * bad-root and zero-client cases. rootChangedRemotely puts the shared server's root back for the
 * other tests.
 */
package com.me.osd.server.tftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started as users start it, through TftpServer.main in its own JVM, and the client's get against it.
 */
public class TftpServerTest {
	@TempDir
	static Path dir;
	static Path root;
	static Path serverLog;
	static Process server;
	static int port;

	/** The user's TFTP_LOGGER class: prints each event to the server's output. */
	public static class EventPrinter implements TftpLogger {
		public void log(TftpLogEvent event) {
			System.out.println("EVENT " + event.getSource());
		}

		public void logException(Exception e) {
			System.out.println("EXCEPTION " + e);
		}
	}

	static int freePort() throws Exception {
		// Binding port 0 makes the system pick a free loopback port, which is released for the
		// server to take.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	static Process startServer(Path log, String... args) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.rmi.server.hostname=127.0.0.1", "com.me.osd.server.tftp.TftpServer");
		pb.command().addAll(java.util.List.of(args));
		// Standard error goes into the same log, so waitFor also sees startup failures.
		return pb.redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	static String waitFor(Path log, String text) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds, then asserts on whatever the log
		// holds.
		for (int i = 0; i < 100 && !Files.readString(log).contains(text); i++) {
			Thread.sleep(100);
		}
		String out = Files.readString(log);
		assertTrue(out.contains(text), text + " not in: " + out);
		return out;
	}

	static byte[] write(Path dir, String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size gives the same bytes for the same size on every run.
		new Random(size).nextBytes(data);
		Files.write(dir.resolve(name), data);
		return data;
	}

	static TftpClientAPI client(int serverPort) {
		TftpClientAPI api = new TftpClientAPI();
		api.setRemoteHost("127.0.0.1");
		api.setTftpPort(serverPort);
		api.setMode("octet");
		api.setTimeout(2000);
		return api;
	}

	static TftpException refusal(TftpClientAPI api, String name, short code) {
		TftpException te = assertThrows(TftpException.class, () -> api.get(name));
		assertEquals(code, te.getErrorCode(), te.getErrorMessage());
		return te;
	}

	@BeforeAll
	static void start() throws Exception {
		root = Files.createDirectory(dir.resolve("root"));
		serverLog = dir.resolve("server.log");
		port = freePort();
		server = startServer(serverLog, "TFTP_ROOT_DIRECTORY", root.toString(), "PORT", "" + port, "RETRIES", "2", "TIMEOUT", "500",
				"TFTP_LOGGER", EventPrinter.class.getName());
		// The server adds a slash after the root directory, which the later fileName checks rely
		// on.
		assertTrue(waitFor(serverLog, "Tftp Server Started").contains("PORT " + port + " with TFTP_ROOT_DIRECTORY " + root + "/, RETRIES 2, TIMEOUT 500"));
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	@Test
	void helpPrintsUsage() throws Exception {
		Path log = dir.resolve("help.log");
		assertEquals(0, startServer(log, "-help").waitFor());
		assertTrue(Files.readString(log).contains("Usage: java com.me.osd.server.tftp.TftpServer [TFTP_ROOT_DIRECTORY"));
	}

	@Test
	void getFromCommandLine() throws Exception {
		// 0 and 512 bytes end with an empty DATA block, 1 and 513 with a short one, and 300000
		// bytes need 586 blocks.
		for (int size : new int[] {0, 1, 512, 513, 300000}) {
			byte[] data = write(root, size + ".bin", size);
			Path target = dir.resolve("got" + size);
			TftpClientImpl.main(new String[] {"SERVER", "127.0.0.1", "PORT", "" + port, "COMMAND", "get",
					"SOURCE", size + ".bin", "TARGET", target.toString(), "MODE", "octet"});
			assertArrayEquals(data, Files.readAllBytes(target), size + " bytes");
		}
		Files.writeString(root.resolve("text.txt"), "line one\nline two\n".repeat(100));
		Path target = dir.resolve("text.txt");
		TftpClientImpl.main(new String[] {"SERVER", "127.0.0.1", "PORT", "" + port, "COMMAND", "get",
				"SOURCE", "text.txt", "TARGET", target.toString(), "MODE", "netascii"});
		assertEquals(Files.readString(root.resolve("text.txt")), Files.readString(target));
	}

	@Test
	void getThroughApi() throws Exception {
		byte[] data = write(root, "api.bin", 2000);
		TftpClientAPI api = client(port);
		api.setTarget(dir.resolve("api.bin").toString());
		api.get("api.bin");
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("api.bin")));

		try (DatagramSocket late = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {	// its first block comes after the client's timeout
			TftpClientAPI slow = client(late.getLocalPort());
			// The 500 ms pause below outlasts the 300 ms timeout, so the client must retry and
			// still accept the late block.
			slow.setTimeout(300);
			slow.setRetries(2);
			slow.setTarget(dir.resolve("late.txt").toString());
			Future<?> got = Executors.newSingleThreadExecutor().submit(() -> { slow.get("late.txt"); return null; });
			DatagramPacket request = new DatagramPacket(new byte[516], 516);
			late.receive(request);
			Thread.sleep(500);
			// DATA block 1 with 2 bytes is shorter than a full block, so it is also the last.
			late.send(new DatagramPacket(new byte[] {0, 3, 0, 1, 'h', 'i'}, 6, request.getSocketAddress()));
			got.get(5, TimeUnit.SECONDS);
			assertEquals("hi", Files.readString(dir.resolve("late.txt")));
			// Binding would throw if the client still held that port.
			new DatagramSocket(request.getPort()).close();	// the client closed its socket
		}
	}

	@Test
	void resendsUntilAcknowledged() throws Exception {
		write(root, "raw.bin", 600);
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(3000);
			// RRQ layout: opcode 1, then raw.bin and its zero at bytes 2 to 9, then octet and its
			// zero at 10 to 15, so 16 bytes are sent.
			UdpData rrq = new UdpData(20);
			rrq.put(0, (short) 1);
			rrq.put(2, "raw.bin");
			rrq.put(10, "octet");
			socket.send(new DatagramPacket(rrq.bytes, 16, InetAddress.getLoopbackAddress(), port));
			DatagramPacket data = new DatagramPacket(new byte[516], 516);
			for (int i = 0; i < 2; i++) {	// block 1, then the same again when no ACK came
				socket.receive(data);
				assertEquals(516, data.getLength());
				assertEquals(1, new UdpData(data.getData()).get(2));
			}
			UdpData ack = new UdpData(4);
			ack.put(0, (short) 4);
			socket.send(new DatagramPacket(ack.bytes, 4, data.getSocketAddress()));	// ACK 0: earlier, ignored
			ack.put(2, (short) 1);
			// ACKs go to the address block 1 came from, which is the transfer's own port and not
			// the listening port.
			socket.send(new DatagramPacket(ack.bytes, 4, data.getSocketAddress()));
			socket.receive(data);
			assertEquals(2, new UdpData(data.getData()).get(2));
			// 600 bytes leave 88 after the first 512, so block 2 is short and final.
			assertEquals(4 + 88, data.getLength());
		}
	}

	@Test
	void refusals() throws Exception {
		TftpClientAPI api = client(port);
		api.setTarget(dir.resolve("missing").toString());
		refusal(api, "missing.bin", (short) 1);
		assertFalse(new File(dir.resolve("missing").toString()).exists());
		Files.writeString(dir.resolve("outside"), "secret");
		// Once resolved, the relative name leaves the root, which the server refuses with code 2.
		assertTrue(refusal(api, "../outside", (short) 2).getErrorMessage().startsWith("Permission denied"));

		api.setTimeout(300);
		// The test expects the put to time out and the server's log to show both the refused write
		// and the client's ERROR packet with code 0 and message Timed Out.
		TftpException te = assertThrows(TftpException.class, () -> api.put(dir.resolve("outside").toString()));
		assertEquals("Timed Out", te.getErrorMessage());
		waitFor(serverLog, "Inavalid Write attempted");
		waitFor(serverLog, "Error packet received by TftpServer:  Error Code: 0 Error Message: Timed Out");

		Path badLog = dir.resolve("bad.log");
		// A root that does not exist must make the server exit within 10 seconds with a could not
		// be started message.
		Process bad = startServer(badLog, "TFTP_ROOT_DIRECTORY", dir.resolve("nosuch").toString(), "PORT", "" + freePort());
		boolean ended = bad.waitFor(10, TimeUnit.SECONDS);
		bad.destroy();
		assertTrue(ended && Files.readString(badLog).contains("could not be started"), Files.readString(badLog));

		Path busyLog = dir.resolve("busy.log");
		int busyPort = freePort();
		// With MAX_CLIENTS 0 even the first read request is over the limit and is refused with
		// code 0.
		Process busy = startServer(busyLog, "TFTP_ROOT_DIRECTORY", root.toString(), "PORT", "" + busyPort, "MAX_CLIENTS", "0");
		try {
			waitFor(busyLog, "Tftp Server Started");
			write(root, "any.bin", 10);
			assertEquals("Server reached max client limit 0", refusal(client(busyPort), "any.bin", (short) 0).getErrorMessage());
		} finally {
			busy.destroy();
		}
	}

	@Test
	void loggerReceivesEvents() throws Exception {
		write(root, "logged.bin", 700);
		TftpClientAPI api = client(port);
		api.setTarget(dir.resolve("logged").toString());
		api.get("logged.bin");
		refusal(api, "notthere.bin", (short) 1);
		String out = waitFor(serverLog, "fileName=" + root + "/notthere.bin");
		// Each lookahead must hold inside a single {...} group, so one event's keys may appear in
		// any order.
		assertTrue(out.matches("(?s).*EVENT \\{(?=[^}]*type=101)(?=[^}]*fileName=" + root + "/logged.bin)(?=[^}]*clientIP=127.0.0.1)[^}]*}.*"), out);
		assertTrue(out.matches("(?s).*EVENT \\{(?=[^}]*type=5)(?=[^}]*errorCode=1)(?=[^}]*notthere.bin)[^}]*}.*"), out);
	}

	@Test
	void rootChangedRemotely() throws Exception {
		Path other = Files.createDirectories(dir.resolve("other"));
		byte[] data = write(other, "new.bin", 100);
		write(root, "old.bin", 100);
		TftpAPI remote = (TftpAPI) LocateRegistry.getRegistry("127.0.0.1").lookup("TftpAPI");
		remote.setTftpRoot(other.toString());
		try {
			// A root that does not exist is rejected, and the root set just before stays in force.
			assertThrows(IllegalArgumentException.class, () -> remote.setTftpRoot(dir.resolve("nosuch").toString()));
			TftpClientAPI api = client(port);
			api.setTarget(dir.resolve("new.bin").toString());
			api.get("new.bin");
			assertArrayEquals(data, Files.readAllBytes(dir.resolve("new.bin")));
			refusal(api, "old.bin", (short) 1);
		} finally {
			// Puts the shared server back on its original root for the other tests.
			remote.setTftpRoot(root.toString());
		}
	}
}

/*
 * Runs puts from TftpClientImpl.main and from TftpClientAPI against a commons-net server started
 * once on a free loopback port, which stores incoming files in the written directory. copy polls
 * for each stored file before it is compared byte for byte. The helpers for random data, free
 * ports and API clients come from TftpServerTest.
 */
package com.me.osd.server.tftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.commons.net.tftp.TFTPServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Put to a TFTP server that accepts writes: commons-net's TFTPServer in its put mode.
 */
class TftpClientTest {
	@TempDir
	static Path dir;
	static Path written;
	static TFTPServer server;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		written = Files.createDirectory(dir.resolve("written"));
		port = TftpServerTest.freePort();
		server = new TFTPServer(written.toFile(), written.toFile(), port, InetAddress.getLoopbackAddress(),
				TFTPServer.ServerMode.PUT_ONLY, null, null);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/** The server closes its copy after its last ACK: wait for it to be whole. */
	static byte[] copy(String name, long size) throws Exception {
		Path copy = written.resolve(name);
		// Up to 50 waits of 100 ms, about 5 seconds; after that the file is read as it stands and
		// the comparison reports any shortfall.
		for (int i = 0; i < 50 && (!Files.exists(copy) || Files.size(copy) < size); i++) {
			Thread.sleep(100);
		}
		return Files.readAllBytes(copy);
	}

	@Test
	void putFromCommandLineShowsProgress() throws Exception {
		// Seeded random data: 300000 bytes take 585 full blocks and a last one of 480 bytes.
		byte[] data = TftpServerTest.write(dir, "source.bin", 300000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			TftpClientImpl.main(new String[] {"DEBUG", "true", "SERVER", "127.0.0.1", "PORT", "" + port, "COMMAND", "put",
					"SOURCE", dir.resolve("source.bin").toString(), "MODE", "octet"});
		} finally {
			System.setOut(stdout);
		}
		assertArrayEquals(data, copy("source.bin", data.length));
		// With DEBUG true the client prints progress marks, which start with #.
		assertTrue(out.toString().startsWith("#"), "DEBUG progress: " + out);
	}

	@Test
	void putThroughApi() throws Exception {
		Files.writeString(dir.resolve("text.txt"), "line one\nline two\n".repeat(100));
		TftpClientAPI api = TftpServerTest.client(port);
		api.setMode("netascii");
		api.setTarget("copy.txt");
		api.put(dir.resolve("text.txt").toString());
		byte[] text = Files.readAllBytes(dir.resolve("text.txt"));
		assertArrayEquals(text, copy("copy.txt", text.length));

		// A missing local source must raise a TftpException whose message begins with File Not
		// Found.
		TftpException te = assertThrows(TftpException.class, () -> api.put(dir.resolve("absent.txt").toString()));
		assertTrue(te.getErrorMessage().startsWith("File Not Found"), te.getErrorMessage());
	}
}

/*
 * Before each test, copies the shipped settings file with PORT changed to 6969 into a fresh
 * temporary server.home. The tests then check that TFTPUtil reads it into its NAME|value| string
 * and into TFTPConstants, rejects an empty value, and rewrites one key while keeping the others.
 */
package com.me.osd.server.tftp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TFTPUtil on a copy of the shipped settings file in a temporary server.home.
 */
class TFTPUtilTest {
	@TempDir
	Path home;
	Path conf;

	@BeforeEach
	void copySettings() throws Exception {
		conf = Files.createDirectories(home.resolve("conf/OSDeployer")).resolve("tftpSettings.conf");
		// The path is relative to the working directory, so the tests run from the project root;
		// the changed port shows the values come from this copy and not from defaults.
		Files.writeString(conf, Files.readString(Path.of("conf/OSDeployer/tftpSettings.conf")).replace("PORT=69", "PORT=6969"));
		System.setProperty("server.home", home.toString());
	}

	@Test
	void readsSettings() throws Exception {
		String parameters = TFTPUtil.getInstance().getTFTPParameters();
		for (String pair : new String[] {"TFTP_HOSTED_IN|localhost|", "PORT|6969|", "BLKSIZE|516|", "MAX_CLIENTS|15|",
				"RETRIES|0|", "TFTP_ROOT_DIRECTORY|/|", "TIMEOUT|5|", "MODE|netascii|"}) {
			assertTrue(parameters.contains(pair), pair + " not in " + parameters);
		}
		assertEquals(6969, TFTPConstants.tftpPortNumber);

		// A second MODE line with no value must make reading fail with a message naming the file.
		Files.writeString(conf, "MODE=\n", java.nio.file.StandardOpenOption.APPEND);
		Exception e = assertThrows(Exception.class, () -> TFTPUtil.getInstance().getTFTPParameters());
		assertEquals("The value for property MODE is empty in " + conf, e.getMessage());
	}

	@Test
	void modifiesOneSetting() throws Exception {
		assertTrue(TFTPUtil.getInstance().modifyTFTPSettings("RETRIES", "3"));
		Properties prop = new Properties();
		prop.load(Files.newInputStream(conf));
		assertEquals("3", prop.getProperty("RETRIES"));
		assertEquals("6969", prop.getProperty("PORT"));
		// Still eight keys: the rewrite adds and drops none.
		assertEquals(8, prop.size());
	}
}

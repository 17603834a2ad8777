package com.me.osd.server.tftp;

/**
 * TFTP settings: TFTPUtil sets them from tftpSettings.conf, the client and the server take them as defaults.
 */
public class TFTPConstants {
	public static String tftpHostedIn = "localhost";
	public static int tftpPortNumber = 69;
	public static int tftpBlockSize = 516;
	public static int tftpMaxClientsCount = 15;
	public static int tftpRetryCount = 0;
	public static String tftpDirectory = "/";
	public static int tftpTimeoutInSecs = 5;
	public static int tftpTimeout = 5000;
	public static String tftpMode = "netascii";
}

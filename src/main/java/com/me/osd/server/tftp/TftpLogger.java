package com.me.osd.server.tftp;

/**
 * Receives the server's transfer events; named with the server's TFTP_LOGGER option.
 */
public interface TftpLogger {
	void log(TftpLogEvent event);

	void logException(Exception e);
}

/*
 * Builds and sends TFTP ERROR packets (opcode 5, error code, zero-terminated message), and turns a
 * received ERROR packet into a TftpException; a failed send is only logged.
 */
package com.me.osd.server.tftp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends and checks TFTP ERROR packets.
 */
class TftpError {
	private static Logger logger = Logger.getLogger("OSDTFTPLogger");

	void sendErr(short code, String message, DatagramPacket to, DatagramSocket from) {
		// The size is two bytes of opcode, two of code, the message bytes and one terminating
		// zero.
		UdpData data = new UdpData(4 + message.getBytes().length + 1);
		data.put(0, (short) 5);
		data.put(2, code);
		data.put(4, message);
		try {
			from.send(new DatagramPacket(data.bytes, data.bytes.length, to.getAddress(), to.getPort()));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Tftp: Cannot able to send error " + message + " : " + e);
		}
	}

	/**
	 * Does nothing when toThrow is false or the packet is not an ERROR.
	 */
	void checkErr(UdpData data, boolean toThrow) throws TftpException {
		if (toThrow && data.get(0) == 5) {
			throw new TftpException(data.get(2), data.get(4, (byte) 0));
		}
	}
}

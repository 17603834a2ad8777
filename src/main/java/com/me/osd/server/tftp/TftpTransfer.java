/*
 * Streams a file as TFTP DATA blocks, waits for each ACK and resends on socket timeouts. The
 * server constructor resolves the requested name against the root, checks it and opens a new
 * socket, so the transfer answers from its own port. The client constructor reuses the socket that
 * sent the write request and begins by waiting for the server's ACK 0. run wraps doTransfer, which
 * ends through close or through fail, and it decrements TftpServer.clients whatever the outcome.
 */
package com.me.osd.server.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Sends a file over TFTP: the server's answer to a read request, or the client's side of a put.
 */
class TftpTransfer implements Runnable, TFTPDefaultConstants {
	private DatagramSocket socket;
	private InetAddress client;
	private int port;
	private TftpError errObj = new TftpError();
	private FileInputStream in;
	private DatagramPacket last;	// the packet sent again on a timeout
	private int retries;
	private int blksize = 516;
	private String sfile;
	private long transferID = 0;

	//From TftpServer
	public TftpTransfer(DatagramPacket request, String tftpRoot, int timeout, int retries, int blksize) throws TftpException {
		transferID = TftpServer.id;
		client = request.getAddress();
		port = request.getPort();
		this.retries = retries;
		this.blksize = blksize;
		String sfname = new UdpData(request.getData(), request.getLength()).get(2, (byte) 0).replace('\\', '/');
		sfile = sfname.startsWith("/") ? sfname : tftpRoot + sfname;
		File file = new File(sfile);
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			//security check in fileName, as in TftpReceive
			String root = tftpRoot;
			String parent = file.getParent().replace('\\', '/') + "/";
			String path = file.getCanonicalPath().replace('\\', '/');
			if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
				root = root.toLowerCase();
				parent = parent.toLowerCase();
				path = path.toLowerCase();
			}
			// Example: root /srv/t/ and name ../x give parent /srv/t/../, which passes, but
			// canonical path /srv/x does not, so code 2 is sent. A root of / skips this check.
			if (!root.equals("/") && !(parent.startsWith(root) && path.startsWith(root))) {
				throw new TftpException((short) 2, "Permission denied : " + file);
			}
			if (!file.isFile()) {
				throw new TftpException((short) 1, "File Not Found " + file);
			}
			if (!file.canRead()) {
				throw new TftpException((short) 2, "Access Violation " + file);
			}
			in = new FileInputStream(file);
		} catch (Exception e) {
			// Logs the failure, sends the ERROR from the new socket to the requester, closes and
			// rethrows.
			throw fail(e, true);
		}
	}

	//From Client, after the write request is sent
	public TftpTransfer(DatagramPacket send, DatagramSocket sock, String path, int retries) throws FileNotFoundException {
		socket = sock;
		// The write request is kept as last so that timeouts before ACK 0 resend it.
		last = send;
		client = send.getAddress();
		port = send.getPort();
		this.retries = retries;
		sfile = path;
		in = new FileInputStream(path);
	}

	public void run() {
		try {
			doTransfer();
		} catch (TftpException te) {
			TftpServer.logException(te);
		} finally {
			synchronized(TftpServer.AVOID_DEAD_LOCK) {
				TftpServer.clients--;
			}
		}
	}

	void doTransfer() throws TftpException {
		byte[] buf = new byte[blksize];
		UdpData data = new UdpData(buf);
		DatagramPacket reply = new DatagramPacket(new byte[blksize], blksize);
		int block = 0;
		int length = blksize;
		int retryCount = 0;
		boolean errorPacket = false;
		boolean acked = last == null;	// the server has nothing to be acknowledged before block 1
		try {
			// Stops once a block shorter than blksize is acknowledged, so a file whose size is a
			// multiple of 512 ends with an empty 4-byte block: 512 bytes go as 516 bytes, then 4.
			while (!acked || length == blksize) {
				if (acked) {
					length = 4 + in.readNBytes(buf, 4, blksize - 4);
					// Block numbers wrap from 65535 to 0.
					block = (block + 1) & 0xffff;
					data.put(0, (short) 3);
					data.put(2, (short) block);
					last = new DatagramPacket(buf, length, client, port);
					socket.send(last);
					retryCount = 0;
					acked = false;
				}
				try {
					socket.receive(reply);
				} catch (InterruptedIOException ioe) {
					// With retries 2 the packet is resent twice and the third timeout ends the
					// transfer; retryCount restarts at each new block.
					if (retryCount++ >= retries) {
						throw new TftpException((short) 0, "Timed Out");
					}
					socket.send(last);
					continue;
				}
				UdpData ack = new UdpData(reply.getData(), reply.getLength());
				errorPacket = true;
				// errorPacket stays true only when the peer sent an ERROR, so fail does not answer
				// it with another one.
				errObj.checkErr(ack, true);
				errorPacket = false;
				// Any other packet, such as a stale ACK, leaves acked false and the loop receives
				// again without resending. An accepted ACK's address becomes the destination,
				// which is how the client follows the server to its transfer port.
				acked = ack.get(0) == 4 && ack.getBlockNo(2) == block;
				if (acked) {
					client = reply.getAddress();
					port = reply.getPort();
				}
			}
			log(101, (short) 0, "File Sending Finished");
			close();
		} catch (Exception e) {
			throw fail(e, !errorPacket);
		}
	}

	private TftpException fail(Exception e, boolean sendErr) {
		// Failures that are not TftpExceptions become code 0 with the exception's text.
		TftpException te = e instanceof TftpException ? (TftpException) e : new TftpException(e.toString());
		log(5, te.getErrorCode(), te.getErrorMessage());
		if (sendErr) {
			errObj.sendErr(te.getErrorCode(), te.getErrorMessage(), new DatagramPacket(new byte[0], 0, client, port), socket);
		}
		close();
		return te;
	}

	private void log(int type, short errorCode, String message) {
		if (TftpServer.tftpLogger == null) {
			return;
		}
		Properties prop = new Properties();
		prop.put("command", (short) 1);
		prop.put("transactionID", transferID);
		prop.put("clientIP", client.getHostAddress());
		prop.put("portNo", port);
		prop.put("fileName", sfile);
		prop.put("time", System.currentTimeMillis());
		prop.put("type", (short) type);
		if (type == 5) {
			prop.put("errorCode", errorCode);
		}
		prop.put("message", message);
		// The running transfer is still counted until run's finally block, hence the minus one.
		prop.put("currentClients", TftpServer.clients - 1);
		TftpServer.log(prop);
	}

	private void close() {
		if (socket != null) {
			socket.close();
		}
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) { }
	}
}

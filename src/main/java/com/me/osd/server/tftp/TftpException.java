/*
 * Carries a TFTP error code with its message; the one-argument constructor uses code 0, the TFTP
 * code for an error explained only by its message.
 */
package com.me.osd.server.tftp;

/**
 * A failed TFTP transfer, with its TFTP error code.
 */
class TftpException extends Exception {
	private short errorCode;
	private String errorMessage;

	public TftpException(String message) {
		this((short) 0, message);
	}

	public TftpException(short code, String message) {
		super(message);
		errorCode = code;
		errorMessage = message;
	}

	public short getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}

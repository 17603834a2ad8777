package com.me.osd.server.tftp;

import java.util.EventObject;

/**
 * One transfer event; its source is the java.util.Properties that the transfer logged.
 */
public class TftpLogEvent extends EventObject {
	public TftpLogEvent(Object source) {
		super(source);
	}
}

/*
 * On each get or put a new BaseTftpClient is built from the stored settings, given this object's
 * port, timeout and retries, and run synchronously, so failures reach the caller as TftpException.
 * Settings persist across calls on one instance; overloads that take a server or source use them
 * for that call only.
 */
package com.me.osd.server.tftp;

/**
 * Convenience API for TFTP get and put transfers. Server, source, target,
 * mode, port, timeout and retries can be set before calling get or put.
 */

class TftpClientAPI {

	private BaseTftpClient bci;
	private int		port = 69;
	/**
	 * Copied from TFTPConstants when the object is built, so later changes to those constants
	 * affect only objects created afterwards.
	 */
	private int		timeout = TFTPConstants.tftpTimeout;
	private String	mode = TFTPConstants.tftpMode;
	private String 	server = TFTPConstants.tftpHostedIn;
	private String 	source = null;
	private String 	target = null;
	private int		retries = 0;
	
	public TftpClientAPI(){
	}

	public TftpClientAPI(String serverName, String sourceFname){
		this.server = serverName;
		this.source = sourceFname;
	}

	public TftpClientAPI(String serverName, String sourceFname, int tftp_port){
		this.server = serverName;
		this.source = sourceFname;
		this.port = tftp_port;
	}
	
	public void setTftpPort(int tftp_port) {
		this.port = tftp_port;
	}
	
	/**
	 * BaseTftpClient keeps "octet" in any case and turns every other value into "netascii".
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setRemoteHost(String serverName) {
		this.server = serverName;
	}

	public void setSource(String sourceFname) {
		this.source = sourceFname;
	}
	
	/**
	 * A null or blank target makes BaseTftpClient use the last path segment of the source.
	 */
	public void setTarget(String targetFname) {
		this.target = targetFname;
	}

	/**
	 * The server and source given here are not stored; the stored target and mode are used.
	 */
	public void put(String server, String source) throws TftpException{
		put(server, source, target);
	}
	
	private void put(String server, String source, String target) throws TftpException{
		put(server, source, target, mode);
	}
	
	/**
	 * The public put overloads that take a server end up here.
	 */
	private void put(String server, String source, String target, String mode) throws TftpException{
		bci = new BaseTftpClient(server,"put",source, target, mode);
		bci.port = port;
		bci.timeout= timeout;
		bci.retries = retries;
		bci.doFileTransfer();		
	}
	
	/**
	 * Uses only the stored fields, so a source must have been set first.
	 */
	public void put() throws TftpException{
		bci = new BaseTftpClient(server,"put",source, target, mode);
		bci.port = port;
		bci.timeout= timeout;
		bci.retries = retries;
		bci.doFileTransfer();		
	}
	
	public void put(String sourceFileName) throws TftpException{
		bci = new BaseTftpClient(server,"put",sourceFileName, target, mode);
		bci.port = port;
		bci.timeout= timeout;
		bci.retries = retries;
		bci.doFileTransfer();		
	}
	
	public void get(String server, String source) throws TftpException{
		get(server, source, target);
	}
	
	private void get(String server, String source, String target) throws TftpException{
		get(server, source, target, mode);
	}
	
	private void get(String server, String source, String target, String mode) throws TftpException{
		bci = new BaseTftpClient(server,"get",source, target, mode);
		bci.port = port;
		bci.timeout= timeout;
		bci.retries = retries;
		bci.doFileTransfer();		
	}

	public void get() throws TftpException{
		bci = new BaseTftpClient(server,"get",source, target, mode);
		bci.port = port;
		bci.timeout= timeout;
		bci.retries = retries;
		bci.doFileTransfer();		
	}
	
	public void get(String sourceFileName) throws TftpException{
		bci = new BaseTftpClient(server,"get",sourceFileName, target, mode);
		bci.port = port;
		bci.timeout= timeout;
		bci.retries = retries;
		bci.doFileTransfer();		
	}
	
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	
	/**
	 * Passed on to the receiver or sender object that runs the transfer.
	 */
	public void setRetries(int retries)
	{
		this.retries = retries;
	}
}

/*
 * Command-line TFTP client: main reads keyword and value pairs case-insensitively, starting from
 * TFTPConstants defaults, and runs one get or put through the inherited doFileTransfer. With DEBUG
 * true a background thread prints "#" every half second until stop clears the volatile flag it
 * polls. Help, a bad or missing command value, or a missing source value ends the process through
 * exit, which logs the usage line.
 */
package com.me.osd.server.tftp;

import java.util.logging.Level;
import java.util.logging.Logger;

class TftpClientImpl extends BaseTftpClient {
	private Thread printThread = null;
	/**
	 * True means keep printing; stop sets it to false.
	 */
	private volatile boolean stopThread = true;
    private static Logger logger = Logger.getLogger("OSDTFTPLogger");

	
	/**
	 * Target is the source name and mode is netascii.
	 */
	public TftpClientImpl(String server, String command, String source){
		this(server, command, source, source, "netascii");
	}
	
	public TftpClientImpl(String server, String command, String source, String target) {
		this(server, command, source, target, "netascii");
	}

	
	/**
	 * Private so that only main can pass a mode of its choice.
	 */
	private TftpClientImpl(String server, String command, String source, 
						String target, String mode) {
		super( server, command, source, target, mode );
	}



	public static void main(String [] arg){
		String serverName = TFTPConstants.tftpHostedIn;
		String command = null;
		String mode = TFTPConstants.tftpMode;
		String source = null;
		String target = null;
		int timeout = TFTPConstants.tftpTimeout;
		int tftp_port = TFTPConstants.tftpPortNumber;
		int retries = 0;
		String debug = "false"; //set the default
		// Each keyword takes the next argument through ++i and unknown tokens are skipped;
		// "COMMAND get SOURCE a.txt PORT 6969" sets command get, source a.txt and port 6969.
		for(int i=0;i<arg.length;i++)
		{
			if(arg[i].equalsIgnoreCase("-help") || arg[i].equalsIgnoreCase("--help"))
				exit();
			else if(arg[i].equalsIgnoreCase("DEBUG")){
				try{
					// When the keyword is the last token, ++i still runs before the array access
					// throws, so the loop ends after the catch.
					String debugTemp = arg[++i];
					if(debugTemp.equalsIgnoreCase("true") || debugTemp.equalsIgnoreCase("false"))
						debug = debugTemp;
					else
						logger.log(Level.INFO, "Invalid debug value, taking default value false");
				}
				catch(ArrayIndexOutOfBoundsException aiobe){
					logger.log(Level.INFO, "Invalid debug value, taking default value false");
				}
			}
			else if(arg[i].equalsIgnoreCase("PORT")){
				String tftpPort = null;
				try{
					tftpPort = arg[++i];
					// A bad value is still consumed as the value, and tftp_port keeps its earlier
					// setting.
					tftp_port = Integer.parseInt(tftpPort);
				}
				catch(NumberFormatException nfe){
					logger.log(Level.WARNING, "Tftp: Invalid port number: "+tftpPort);
					logger.log(Level.WARNING, "Assigning default port 69. ");
				}
				catch(ArrayIndexOutOfBoundsException aobe){
					logger.log(Level.WARNING, "Tftp: Invalid port number: "+tftpPort);
					logger.log(Level.WARNING, "Assigning default port 69. ");
				}
			}
			else if(arg[i].equalsIgnoreCase("SERVER")){
				try{
					// Taken as given; an unknown host fails later in InetAddress.getByName.
					serverName = arg[++i];
				}
				catch(ArrayIndexOutOfBoundsException e){
					logger.log(Level.WARNING, "Invalid server name, taking default server as localhost.");
				}
			}
			else if(arg[i].equalsIgnoreCase("MODE")){
				try{
					String mod = arg[++i];
					if(mod.equalsIgnoreCase("netascii") || mod.equalsIgnoreCase("octet"))
						mode = mod;
					else
						logger.log(Level.WARNING, "Invalid mode value, using default mode netascii. ");
				}
				catch(ArrayIndexOutOfBoundsException ai){
					logger.log(Level.WARNING, "Invalid mode value, using default mode netascii. ");
				}
			}
			else if(arg[i].equalsIgnoreCase("TIMEOUT")){
				try{
					// Milliseconds, passed to DatagramSocket.setSoTimeout.
					timeout = Integer.parseInt(arg[++i]);
				}
				catch(NumberFormatException nf){
					logger.log(Level.WARNING, "Invalid timeout value, taking default value as 5000. ");
				}
				catch(ArrayIndexOutOfBoundsException aie){
					logger.log(Level.WARNING, "Invalid timeout value, taking default value as 5000. ");
				}
			}
			else if(arg[i].equalsIgnoreCase("RETRIES")){
				try{
					retries = Integer.parseInt(arg[++i]);
				}
				catch(NumberFormatException nf){
					logger.log(Level.WARNING, "Invalid retries value, taking default value as 0. ");
				}
				catch(ArrayIndexOutOfBoundsException aie){
					logger.log(Level.WARNING, "Invalid retries value, taking default value as 0. ");
				}
			}
			else if(arg[i].equalsIgnoreCase("COMMAND")){
				try{
					// An invalid value exits at once, before any later arguments are read.
					String val = arg[++i];
					if(val.equalsIgnoreCase("get") || val.equalsIgnoreCase("put"))
						command = val;
					else{
						logger.log(Level.WARNING, "Invalid command, command should be either 'get' or 'put'. ");
						exit();
					}
				}
				catch(ArrayIndexOutOfBoundsException aoe){
					logger.log(Level.WARNING, "Command value not present in argument. ");
					exit();
				}
			}
			else if(arg[i].equalsIgnoreCase("SOURCE")){
				try{
					source = arg[++i];
				}
				catch(ArrayIndexOutOfBoundsException abe){
					logger.log(Level.WARNING, "Source file name  not present in argument. ");
					exit();
				}
			}
			else if(arg[i].equalsIgnoreCase("TARGET")){
				try{
					// When TARGET is the last token, target takes the source read so far; a SOURCE
					// appearing later does not update it.
					target = arg[++i];
				}
				catch(ArrayIndexOutOfBoundsException be){
					logger.log(Level.WARNING, "Target file name  not present in argument. ");
					logger.log(Level.WARNING, "Taking source file name as target file name. ");
					target = source;
				}
			}
		}
		// Only command and source are required; a missing target is derived from the source by
		// BaseTftpClient.
		if(command == null){
			logger.log(Level.INFO, "Command not given in argument. ");
			exit();
		}
		else if(source == null){
			logger.log(Level.INFO, "Source file not given in argument. ");
			exit();
		}
		else{
			TftpClientImpl cli = new TftpClientImpl(serverName,command,source, target,mode);
			cli.port = tftp_port;
			cli.timeout= timeout;
			cli.retries = retries;
			try{
				// Only "true" or "false" can reach here, so any value but "false" means progress
				// output.
				if(debug.equalsIgnoreCase("false")){
					cli.doFileTransfer();
					logger.log(Level.INFO, "File transfer completed successfully. ");
				}
				else{
					// Started before the transfer so "#" marks appear while it runs.
					cli.print("#");
					cli.doFileTransfer();
					cli.stop();
					logger.log(Level.INFO, "\nFile transfer completed successfully. ");
				}
			} catch(Exception exc) {
				// Also reached with debug off, when no thread exists; clearing the flag then has
				// no effect.
				cli.stop();
				logger.log(Level.WARNING, "Exception : ", exc); 
			} 
		}
	}

	
	private static void exit(){
		String usage = " Usage: java com.me.osd.server.tftp.TftpClientImpl [DEBUG {true|false}] [SERVER hostname] [PORT port] COMMAND {get|put} SOURCE filename [TARGET filename] [MODE {netascii|octet}] [TIMEOUT timeout] [RETRIES retries]";
		logger.log(Level.INFO, usage);
		// Exits with status 0 in every case, including errors.
		System.exit(0);
	}
	
	private void print(String str){
		// An anonymous Thread subclass, so sleep is Thread.sleep; since the flag is polled every
		// 500 ms, one more "#" may appear after stop.
		printThread = new Thread(){
				@Override
				public void run(){
					while(stopThread){
						try{
							System.out.print(str);
							sleep(500); 
						}catch(Exception e){
							logger.log(Level.WARNING, "Exception : ",e);
							e.printStackTrace();
						}
					}
				}
		};
		printThread.start();
	}
	
	/**
	 * Only clears the flag; it neither interrupts nor waits for the thread.
	 */
	private void stop(){
		stopThread = false;
	}
}

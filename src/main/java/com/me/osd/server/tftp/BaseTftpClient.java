package com.me.osd.server.tftp;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Sends TFTP read (get) and write (put) requests to a server and runs the transfer.
 */
class BaseTftpClient implements TFTPDefaultConstants {

	int  		port;				// Port
	int			timeout = TFTPConstants.tftpTimeout;
	Vector 		args;

private String		command;				// front side command
private String 		mode = TFTPConstants.tftpMode;				// File Transfer Mode  
private String 		sourceFname;		// Full path where the source file is located.
private String 		targetFname;		// Full path where the target file should be copied.
int 		retries = 0;
private InetAddress	ip;					// TFTP Server IP Address
private String		serverName;			// Server Name.
private String 		errStr;				// Error String 

	public BaseTftpClient(String server, String com, String source){
		serverName = server;
		command = com;
		sourceFname = source;
        port = 69;		
	}

	public BaseTftpClient(String server, String com, String source, String target){
		serverName = server;
		command = com;
		sourceFname = source;
		targetFname = target;
        port = 69;		
	}

	public BaseTftpClient(String server, String com, String source, String target, String mod){
		serverName = server;
		command = com;
		sourceFname = source;
		targetFname = target;
		if(mod.equalsIgnoreCase("octet"))
			mode = mod;
		else
			mode = "netascii";
        port = 69;		
	}

	private void check(){
		sourceFname = sourceFname.replace('\\','/');
		if (targetFname == null || targetFname.trim().length() == 0)
			if(sourceFname.lastIndexOf("/") > 0)
				targetFname = sourceFname.substring(sourceFname.lastIndexOf("/")+1);
			else
				targetFname = sourceFname;

		command = command.toLowerCase();
		mode = mode.toLowerCase();
	}


	public void run() {
		try {
			doFileTransfer();
		}catch (Exception e) {
			TftpServer.logException(e);
		}
	}

	public void doFileTransfer() throws TftpException {
		check();
		try {
		      DatagramSocket socket = new DatagramSocket();
              socket.setSoTimeout(timeout);
			  errStr = "Socket Creation Error";
		      ip   = InetAddress.getByName(serverName);
		      if (command.equals("get")) {
		        //get the rrq packet 
		   		int len = 2+ sourceFname.length() + 1 + mode.length() + 1;
		        UdpData data = new UdpData(len);
				errStr = "In Read";
		        data.put(0, (short) 1);            
		        data.put(2, sourceFname);
		        data.put(2+sourceFname.length()+1,mode);
		        DatagramPacket send = new DatagramPacket(data.bytes,len, ip, port);
		        socket.send(send);
		        // Good to receive files
		        TftpReceive recv_Obj = new TftpReceive(send, socket, targetFname, retries);
		        recv_Obj.clirun();
		      }
		      else if (command.equals("put")) {
		   		errStr = "Source file not found";
		        checkFile();
		        //get the wrq packet 
		    	int len = 2+ targetFname.length() + 1 + mode.length() + 1;
		        UdpData data = new UdpData(len);
		        data.put(0, (short) 2);
		        data.put(2, targetFname); 
               	data.put(2 + targetFname.length()+1, mode);      
                DatagramPacket send = new DatagramPacket(data.bytes, len, ip, port);
                socket.send(send);
                TftpTransfer tf = new TftpTransfer(send, socket, sourceFname, retries);            
                tf.doTransfer();            
		      }
		      else
				  throw new TftpException("Unknown Command:"+command);
         } catch (Exception e) {
			if (e instanceof TftpException)
				throw (TftpException) e;
         	    throw new TftpException(e.toString());
		}
    }
	
	private void checkFile()throws TftpException{
		File file = new File(sourceFname);
		//checking whether the file exists
		if ( !file.exists() )
			throw new TftpException((short) 1,"File Not Found "+file);
		//checking whether the file is file or not.
		if ( !file.isFile() )
			throw new TftpException((short) 1,"Not a File "+file);   
		//checking whether the file can be read by the user or not.
		if ( !file.canRead() )
			throw new TftpException((short) 2,"File Read Failed "+file);   
	}  
}

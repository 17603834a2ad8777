/*
 * Receives a file over TFTP: it checks the requested path and then writes incoming data blocks to
 * disk. When built from a server-side write request, it answers from a fresh socket bound to an
 * ephemeral port. When built for a client, it reuses the caller's socket. doReceive acknowledges
 * each block and appends its payload to the shared receivedData queue. A WriterThread, started on
 * the first valid packet, drains that queue into the file. The two threads coordinate through the
 * volatile receiving and writingProperly flags and a final wait/notify on receivedData, and the
 * transfer count in TftpServer.clients is decremented when the transfer ends.
 */
package com.me.osd.server.tftp;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

class TftpReceive implements Runnable, TFTPDefaultConstants {    
  private DatagramSocket socket;
  private InetAddress client;
  private int port;
  private TftpError errObj = new TftpError();
  private String mode = TFTPConstants.tftpMode;
  private File file;
  private boolean toThrow = false;
  /**
   * Queue of byte[] payloads, filled by the receive loop and emptied in order by WriterThread; it
   * is also the monitor for the end-of-transfer handshake.
   */
  private java.util.Vector receivedData = new java.util.Vector(50);
  /**
   * Set true for each received packet and cleared just before the final wait; WriterThread stops
   * only once this is false and the queue is empty.
   */
  private volatile boolean receiving = true;
  /**
   * Cleared by WriterThread when opening or writing the file fails, which ends the receive loop
   * with an error.
   */
  private volatile boolean writingProperly = true;
  private int retries = 1;
  private String errorString = null;
  private long receiveID = 0;
  private String sfile = null;
    
  private static Logger logger = Logger.getLogger("OSDTFTPLogger");
  
  //From TftpServer
  public TftpReceive(DatagramPacket request, String tftproot, int timeout, int retries) throws TftpException {
    toThrow = true;
    receiveID = TftpServer.id;
    try {
      this.retries = retries;
      socket = new DatagramSocket();
      socket.setSoTimeout(timeout);
      client = request.getAddress();
      port = request.getPort();
            
      // A write request holds a 2-byte opcode, the NUL-terminated file name at offset 2, then the
      // NUL-terminated mode; for the name "a.txt" the mode starts at 2 + 5 + 1 = 8.
      UdpData data = new UdpData(request.getData());
      String sfname = data.get(2, (byte)0);
      mode = data.get(2 + sfname.length() + 1, (byte)0);
                      
  	  // A trailing slash makes the prefix checks below compare whole directory names, so a root of
  	  // "/srv/tftp" does not match "/srv/tftpx/".
  	  if(!tftproot.endsWith("/")) {
  		  tftproot = tftproot + "/";
      }
      sfname = sfname.replace('\\', '/');
      
      // Names beginning with "/" are taken as absolute paths and used unchanged; any other name is
      // resolved under the root.
      if (!sfname.startsWith("/")) {
        sfile = tftproot + sfname;
      }
      else {
        sfile = sfname;
      }
	  file = new File(sfile);
          
	  //security check in fileName
	  String parentPath = file.getParent();
	  parentPath = parentPath.replace('\\', '/');

	  if(!parentPath.endsWith("/")) {
      	 parentPath = parentPath + "/";
      }
          
	  String tftprootdir = tftproot; //tftprootdir will be the temporary string which is either the tftproot or in lowercase in windows	
	  String osName = null;
	  String originalPath = null;
	  try {
	    osName = System.getProperty("os.name");
	    // The canonical path resolves ".." segments; if resolving it fails, the parent path stands
	    // in for it.
	    originalPath = file.getCanonicalPath();
      }catch (IOException ioe) {
      	originalPath = parentPath;
      }
	  originalPath = originalPath.replace('\\', '/');
	  // On Windows all three strings are lowercased so the prefix checks ignore letter case.
	  if(osName.startsWith("Windows") || osName.startsWith("windows")) { //for windows convert the parent string in to lowercase
  	    parentPath = parentPath.toLowerCase();
		tftprootdir = tftproot.toLowerCase();
		originalPath = originalPath.toLowerCase();
	  }
	  // With root "/srv/tftp/", the name "../etc/x" passes this parent check ("/srv/tftp/../etc/")
	  // but fails the canonical check ("/srv/etc/x"). A root of "/" skips both checks.
	  if(!parentPath.startsWith(tftprootdir)  && !tftprootdir.equals("/"))  { 
		throw new TftpException((short) 2, "Permission denied : " + file);
      } 
	  if (!originalPath.startsWith(tftprootdir) && !tftprootdir.equals("/")) {
		throw new TftpException((short) 2, "Permission denied : " + file);
      }  
	   
      // A new file is allowed; an existing one must be writable and must not be a directory.
      if (file.isDirectory()) {
		throw new TftpException((short) 2, "File Not Found " + file);
	  }
      if (file.exists() && !file.canWrite()) {
        throw new TftpException((short) 2, "Access Violation " + file);		
	  }
	}	catch (TftpException te) {
      // The error goes back to the requester's address before the socket is closed and the
      // exception rethrown.
      errObj.sendErr(te.getErrorCode(), te.getErrorMessage(), request, socket);
      close(socket);
      throw te;
	}	catch (Exception e) {
      close(socket);
      throw new TftpException(e.toString());
	}
  }
    
  //From Client
  public TftpReceive(DatagramPacket send, DatagramSocket sock, String path, int retries) throws TftpException {
    // client and port stay unset here, so ACKs go to whatever address sent the last data packet.
    this.retries = retries;
    try {
      socket = sock;
      toThrow = true;
                
      UdpData data = new UdpData(send.getData());
      String sfname = data.get(2, (byte)0);
      mode = data.get(2 + sfname.length() + 1, (byte)0);
      file = new File(path);
	} catch (Exception e) {
      throw new TftpException(e.toString());		
    }	    
  }

    
  public void run() {
    try {
      // 0 marks the server side, which must first acknowledge the write request with block 0.
      doReceive(0);
    }  catch (TftpException te) {
      TftpServer.logException(te);
    }
  }

    
  public void clirun() throws TftpException {
    // Starting at 1 skips the initial ACK, and block 1 is expected as the first data packet.
    doReceive(1);
  } 

  private void doReceive(int ackNo) throws TftpException {
    // 516 bytes is a 4-byte header plus a 512-byte data block.
    DatagramPacket data = new DatagramPacket(new byte[516], 516);                
    int blockCount = ackNo;
    boolean errorPacket = false;
        
    java.util.Properties prop = null;
    UdpData tmpData = null;
    UdpData ackPacket = null;
    
    if(TftpServer.tftpLogger != null) {
      prop = new java.util.Properties();
      prop.put("command",  new Short((short)2));
      prop.put("transactionID", new Long(receiveID));
      prop.put("clientIP", client.getHostAddress());
      prop.put("portNo", new Integer(port));
      prop.put("fileName", sfile);
    }

	try {
      ackPacket = new UdpData(new byte[4]);
      // The server-side ACK 0 accepts the write request, after which block 1 is expected.
      if(ackNo == 0) {
		ackPacket.put(0, (short)4);		
        ackPacket.put(2, (short)blockCount);
                
        socket.send(new DatagramPacket(ackPacket.bytes, 4, client, port));
        blockCount++;
	  }
    
        receiving = true;
        int retryCount = 0;
        // Starts at the last acknowledged block, so a timeout before any data arrives resends that
        // same ACK.
        int blockNumber = blockCount - 1;        
        boolean firstTime = true;
        do {
          try {
            // While this is true, a failure here means the peer sent an error packet (checkErr
            // throws), and the catch below then sends no error in reply.
            errorPacket = true;
            socket.receive(data);
            
            tmpData = new UdpData(data.getData(), data.getLength());
            this.errObj.checkErr(tmpData, this.toThrow);
            errorPacket = false;
                            
            // The WriterThread constructor opens the file; if that throws, the outer catch reports
            // the failure to the peer.
            if(firstTime) {
			  firstTime = false;
              Thread saveThread = new Thread(new WriterThread());
              saveThread.setPriority(Thread.NORM_PRIORITY + 2);
              saveThread.start();
			}
            blockNumber = tmpData.get(2);
				
			// A negative signed read means a block number above 32767, so it is re-read with
			// getBlockNo. After block 65535, blockCount reaches 65536 and resets to 0 here so that
			// the wrapped block 0 still matches.
			if(blockNumber < 0) {
			  blockNumber = tmpData.getBlockNo(2);
			} else {
			  if(blockCount > 65535)
                blockCount = 0;
			}
            
            receiving = true;
            // Only the expected block is queued. A duplicate or out-of-order block is still
            // acknowledged with its own number but is not written.
            if (blockNumber == blockCount) {
              blockCount++;
              byte[] tmpBytes = tmpData.getDataInBytes(4);
              receivedData.addElement(tmpBytes);
              try {
                // This pauses briefly when more than 50 blocks are waiting, letting the writer
                // catch up.
                if(receivedData.size() > 50) {
                  Thread.sleep(1);
                }
              } catch(Exception iex) {
                  iex.printStackTrace();
              }  
            } 
          } catch (InterruptedIOException ioe) {
            // retryCount is never reset, so with retries = 3 the fourth timeout over the whole
            // transfer fails it.
            if (retryCount >= retries) {
              errorPacket = false;
              throw new TftpException((short) 0, "Timed Out");
            }

            String errorMessage = "InterruptedIOException Occurred (Retry Count: " + (retryCount + 1) + "), Retransmitting the ACK Packet";
      			if(prop != null) {
              prop.put("time",  new Long(System.currentTimeMillis()));
              prop.put("type",  new Short((short)5));
              prop.put("errorCode",  new Short((short)0));
              prop.put("message", errorMessage);
              TftpServer.log(prop);
            }
			else {
              logger.log(Level.INFO,errorMessage);
            }
            retryCount++;
          }

          //send ACK (received data packet)               
          ackPacket.put(0, (short)4);
		    
          ackPacket.put(2,(short)blockNumber);
		    
          //before any data packet, the ACK goes back to the client of a write request
          if(data.getAddress() != null) {
            socket.send(new DatagramPacket(ackPacket.bytes, 4, data.getAddress(), data.getPort()));
          } else if(client != null) {
            socket.send(new DatagramPacket(ackPacket.bytes, 4, client, port));
          }
          if(!writingProperly) {
  		    errorPacket = false;
            throw new TftpException((short) 0, errorString == null ? "Writer Thread Exception" : errorString);
          }
        } while(writingProperly && data.getLength() == 516);	
        synchronized(receivedData) {
          // If the writer has already stopped, receiving is false and no wait is made; otherwise
          // the writer's notifyAll wakes this wait.
          if(receiving) {
            receiving = false;
            receivedData.wait();
          }	
        }
        if(prop != null) {
          prop.remove("errorCode");
          prop.put("message", "File Receiving Finished");
          prop.put("time",  new Long(System.currentTimeMillis()));
          prop.put("type",  new Short((short)101));
          // The count is reduced by one because the decrement in the finally block has not run
          // yet.
          prop.put("currentClients",  new Integer(TftpServer.clients - 1));
          TftpServer.log(prop);
		}
    } catch (Exception e) {
      if(!writingProperly) {
          errorPacket = false;
      }                
      short errorCode = 0;
      String errorMessage = e.getMessage();
        
      if(errorMessage == null) {
      	errorMessage = e.toString();
      }

      if (e instanceof TftpException) {
        TftpException te = (TftpException) e;
      	errorCode = te.getErrorCode();
        if(te.getErrorMessage() != null) {
          errorMessage = te.getErrorMessage();
        }
      }
        
      //logging error
      if(prop != null) {
        prop.put("message", errorMessage);
        prop.put("errorCode",  new Short(errorCode));
        prop.put("time",  new Long(System.currentTimeMillis()));
        prop.put("type",  new Short((short)5));
        prop.put("currentClients",  new Integer(TftpServer.clients - 1));
        TftpServer.log(prop);
      } 

     // An error is sent for local failures, timeouts and writer failures, but never in answer to
     // an error packet from the peer.
     if(!errorPacket) {
      try {
        DatagramPacket request = null;
        UdpData errorData = new UdpData(516);
                
        if(client == null) {
      	  client = data.getAddress();
          port = data.getPort();
        }
        if(client != null) {
          request = new DatagramPacket(errorData.bytes, errorData.bytes.length, client, port);
          errObj.sendErr(errorCode, errorMessage, request, socket);
		}
        else {
		  logger.log(Level.WARNING, "Tftp:  Cannot able to send error, " + e.toString());
		}
      }catch(Exception ex) {
      	TftpServer.logException(ex);
      }
    }
                        
    // TftpExceptions are rethrown unchanged; any other exception is logged and wrapped.
    if (e instanceof TftpException) {     
      throw (TftpException) e;
	} else {
	  TftpServer.logException(e);
	  throw new TftpException(e.toString());
	}
   } finally {
	  // Runs on success and on failure, so each transfer releases its slot in the server's client
	  // count.
	  synchronized(TftpServer.AVOID_DEAD_LOCK) {
			TftpServer.clients--;
	  }
	  close(socket);
	  receiving = false;
	}
  }
    
  /**
   * Closes a socket or stream and ignores null input and any exception raised while closing.
   */
  private void close(Object obj) {
    try {
      //if obj is null then no need to continue the process return back.
      if(obj == null) {
         return;
      }
             
      if (obj instanceof DatagramSocket) {
		((DatagramSocket)obj).close(); 
	  } 				
      if (obj instanceof java.net.Socket) {
		((java.net.Socket)obj).close(); 
	  } 				
	  if(obj instanceof java.io.InputStream) {
		((java.io.InputStream)obj).close(); 
      }
	  if (obj instanceof java.io.OutputStream){
		((java.io.OutputStream)obj).close(); 
      } 						
    } catch (Exception e) { }
  }
    
  class WriterThread implements Runnable {
	java.io.OutputStream out = null;
	  
    public WriterThread() throws TftpException {
      try {
        // This opens the file and truncates it. FileNotFoundException maps to TFTP error code 1
        // and any other failure to code 0.
        out = new java.io.FileOutputStream(file); 					          
      } catch (Exception e) {
		    short errorCode = 0;
        if(e instanceof java.io.FileNotFoundException) {
		      errorCode = 1;
        } 
		    writingProperly = false;
			throw new TftpException(errorCode, e.toString());
      }
    }
	  
    public void run() {
      try {
        byte[] partialData;
        int receivedDataSize; 
		// In netascii mode each block is decoded and re-encoded with the platform default charset
		// before it is written.
		boolean netasciiMode = mode.equalsIgnoreCase("netascii");
        while(true) {
          // Only this thread removes entries, so the head read by elementAt(0) is still the head
          // when it is removed.
          receivedDataSize = receivedData.size();
          if(receivedDataSize > 0) {
            partialData = (byte[])receivedData.elementAt(0);
            receivedData.removeElementAt(0);
			
            if(netasciiMode) {
              out.write(new String(partialData).getBytes());
            } else {
              out.write(partialData);
            }
          } 
          else {
            // While the receiver is still active, an empty queue is polled every 10 ms.
            if(!receiving) {
              break;
            } else {
              try {
                Thread.sleep(10);
              } catch(InterruptedException irex) {
              }
            }
          }
        }		  
      } catch (IOException ex) {
        // The message is kept so that the receive loop can report it to the peer.
        errorString = ex.getMessage();
        TftpServer.logException(ex);
        writingProperly = false;
        receiving = false;
      } finally {
        // Wakes the receiver blocked in its final wait, whether writing succeeded or failed.
        synchronized (receivedData) {
          receivedData.notifyAll();
		}
      	close(out);
      }
    }
  }
}

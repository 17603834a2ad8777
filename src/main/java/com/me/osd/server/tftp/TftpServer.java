/*
 * Runs a TFTP listener on one UDP socket and hands each accepted read request to a TftpTransfer
 * thread. Write requests, error packets and unknown opcodes are only logged. The static clients
 * counter, guarded by AVOID_DEAD_LOCK, caps concurrent transfers at maxClients; each transfer
 * increments it here and decrements it when it finishes. Log events and exceptions from any thread
 * are queued in logVector and delivered to the pluggable TftpLogger by a LogThread. main parses
 * arguments, binds the socket and starts the listener thread, then exposes the server through the
 * RMI registry.
 */
package com.me.osd.server.tftp;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

class TftpServer implements TFTPDefaultConstants, Runnable {
  
  /**
   * Lock object shared with transfer threads; it guards clients and id.
   */
  static final Integer AVOID_DEAD_LOCK = new Integer(0);
  /**
   * Number of transfers in progress; checked against maxClients before a request is accepted.
   */
  static int clients = 0;
  /**
   * Transaction id, copied by each transfer when it is built and incremented after each packet
   * that passes the capacity check.
   */
  static long id = 1;
  static TftpLogger tftpLogger = null;
  
  /**
   * Queue of Properties events and Exceptions; it is filled by log and logException and drained by
   * LogThread.
   */
  private static java.util.Vector logVector = new java.util.Vector(10);
  
  private String tftpRoot = "/";
  private int tftpPort = 69;
  private int timeout = TFTPConstants.tftpTimeout;
  private int retries = 0;
  private boolean isRunning = false;
  private DatagramSocket listen;
  private TftpError errObj = new TftpError();
  private int maxClients = 15;
  /**
   * Size of the buffer for incoming requests; it is also passed to each TftpTransfer.
   */
  private int blksize = 516; 
  private LogThread logThread = null;
    
  private static Logger logger = Logger.getLogger("OSDTFTPLogger");

  private TftpServer() {
    this("/",69);
  }
    
  private TftpServer(String root) {
    this(root,69, TFTPConstants.tftpTimeout, 0, 15, null);
  }
    
  private TftpServer(String root, int port) {
    this(root,port, TFTPConstants.tftpTimeout, 0, 15, null);
  }
  
  private TftpServer(String root, int port, int timeout) {
    this(root,port,timeout,0,15,null);
  }

  private TftpServer(String root, int port, int timeout, int retries) {
    this(root,port,timeout,retries,15,null);
  }
  
  private TftpServer(String root, int port, int timeout,int retries, int maxClients) {
    this(root, port, timeout, retries, maxClients, null);
  }
  
  private TftpServer(String root, int port, int timeout, int retries, int maxClients, TftpLogger tftpLogger) {
    setTftpRoot(root, port);
    this.timeout = timeout;
  	this.retries = retries;
  	this.maxClients = maxClients;
  	TftpServer.tftpLogger = tftpLogger;
  }

  /**
   * Startup errors end main before registration. An RMI failure is only logged, and the listener
   * keeps running.
   */
  public static void main(String args[]) {
    TftpServer server = new TftpServer();
    try {
      server.call(args, "allip");
    }
    catch (Exception e) {
      logger.log(Level.WARNING,"TftpServer could not be started : ",e);
      return;
    }
    try {
      java.rmi.registry.LocateRegistry.createRegistry(java.rmi.registry.Registry.REGISTRY_PORT).rebind("TftpAPI", new TftpImpl(server));
    }catch(Exception e) {
      logger.log(Level.WARNING,"Exception while binding TftpAPI in the RMI registry " + e);
    }
  }

  /**
   * Events are queued even when no logger is set.
   */
  static void log(java.util.Properties prop) {
    synchronized(logVector) {
      logVector.addElement(prop);
      logVector.notifyAll();
    }
  }
    
  /**
   * Without a logger nothing would drain the queue, so the stack trace is printed instead.
   */
  static void logException(Exception e) {
    if(tftpLogger == null) {
      e.printStackTrace();
      return;
    }
    synchronized(logVector) {
      logVector.addElement(e);
      logVector.notifyAll();
    }
  }
  
  /**
   * Example: "C:\tftp" becomes "C:/tftp/". null, "/" and "\" all select "/", and a path that is
   * not a directory throws IllegalArgumentException.
   */
  private void setTftpRoot(String root, int port) { 
    if(root == null || root.equals("/") || root.equals("\\")) {
      tftpRoot = "/";
	}
    else {
	  	File dirPath = new File(root);
		if(dirPath.isDirectory()) {
			tftpRoot = dirPath.getAbsolutePath();
			tftpRoot = tftpRoot.replace('\\', '/');
		}
		else {
			logger.log(Level.WARNING, "Tftp Server : Invalid Root Directory " + root);
			throw new IllegalArgumentException("Invalid Root Directory " + root);
		}
    }
    if(!tftpRoot.endsWith("/")) {
		  tftpRoot = tftpRoot + "/";
	  }
    tftpPort = port;
  }
  
  /**
   * Each keyword is matched case-insensitively and takes the next argument as its value. A missing
   * value is logged and the current setting is kept, except PORT, which falls back to 69.
   */
  private void call(String[] args, String oneIpOrAllIp) throws java.net.SocketException {    
    if(args != null) {
      for(int i = 0; i < args.length; i++) {
			if(args[i].equalsIgnoreCase("-help") || args[i].equalsIgnoreCase("--help")) {
        String usage = "Usage: java com.me.osd.server.tftp.TftpServer [TFTP_ROOT_DIRECTORY rootdirectory] [PORT port] [TIMEOUT timeout] [RETRIES retries] [MAX_CLIENTS maxClients] [TFTP_LOGGER tftpLogger]";
				logger.log(Level.INFO, usage);
				System.exit(0);
			} else if(args[i].equalsIgnoreCase("TFTP_ROOT_DIRECTORY")) {
				try {
					tftpRoot = args[++i];
				} catch (java.lang.ArrayIndexOutOfBoundsException ae1) {
					logger.log(Level.WARNING,"Exception in parsing the argument TFTP_ROOT_DIRECTORY " + ae1.toString());
				}
			} else if(args[i].equalsIgnoreCase("PORT")) {
				try {
					tftpPort = getVal("PORT", args[++i], 69);			 
				} catch (java.lang.ArrayIndexOutOfBoundsException ae1) {
					logger.log(Level.WARNING,"Exception in parsing the argument PORT " + ae1.toString());					
					tftpPort = 69;
				}
			} else if(args[i].equalsIgnoreCase("TIMEOUT")) {
				try {					
					timeout = getVal("TIMEOUT", args[++i], TFTPConstants.tftpTimeout);
				} catch (java.lang.ArrayIndexOutOfBoundsException ae1) {
					logger.log(Level.WARNING,"Exception in parsing the argument TIMEOUT " + ae1.toString());		
                    
				}
			} else if(args[i].equalsIgnoreCase("RETRIES")) {
				try {					
					retries = getVal("RETRIES", args[++i], 0);
				} catch (java.lang.ArrayIndexOutOfBoundsException ae1) {
					logger.log(Level.WARNING,"Exception in parsing the argument RETRIES " + ae1.toString());		                    
				}
			} else if(args[i].equalsIgnoreCase("MAX_CLIENTS")) {
				try {					
					maxClients = getVal("MAX_CLIENTS", args[++i], 15);
				} catch (java.lang.ArrayIndexOutOfBoundsException ae1) {
					logger.log(Level.WARNING,"Exception in parsing the argument MAX_CLIENTS " + ae1.toString());		                    
				}
			} else if(args[i].equalsIgnoreCase("TFTP_LOGGER")) {
				try {					
					String className = args[++i];
					assignClassInstance(className,TftpLogger.class);
				} catch (java.lang.ArrayIndexOutOfBoundsException ae1) {
					logger.log(Level.WARNING,"Exception in parsing the argument TFTP_LOGGER " + ae1.toString());		                    
				}
			} else if(args[i].equalsIgnoreCase("BLKSIZE")) {
				    logger.log(Level.INFO,"FOUND BLKSIZE");
				    blksize = getVal("BLKSIZE", args[++i], 516);
				    logger.log(Level.INFO,"FOUND BLKSIZE" + blksize);
      }
    }
  }
			setTftpRoot(tftpRoot, tftpPort);
			// "allip" binds the wildcard address; any other value is resolved as the single
			// address to bind.
			if("allip".equalsIgnoreCase(oneIpOrAllIp)) {
      try {
		  listen = new DatagramSocket(tftpPort);
			}catch(Exception ee) {
       	logger.log(Level.WARNING,"Exception while starting tftp at all IP" + ee);
       	throw new java.net.SocketException(ee.toString());
			}
      } else {
       try {
			listen = new DatagramSocket(tftpPort, InetAddress.getByName(oneIpOrAllIp));
			}catch(Exception e) {
       	logger.log(Level.WARNING,"Exception While starting tftp at one ip" + e);
       	throw new java.net.SocketException(e.toString());
			}
			
      }
      start();
    }
  
    /**
     * A class that does not implement TftpLogger is still instantiated, and the failed cast is
     * caught and logged by the generic handler.
     */
    private void assignClassInstance(String className,Class loggerClass) {
    	try {
			Class classInstance = Class.forName(className);
			if(! loggerClass.isAssignableFrom(classInstance)) {
				logger.log(Level.INFO,"The class " +className+" does not implement "+loggerClass);
			}
			tftpLogger = (TftpLogger) classInstance.newInstance();
		}
		catch (ClassNotFoundException ce) {
			logger.log(Level.WARNING,"Could not find the class "+ce);   
			
    	}
    	catch (Exception ex) {
    		logger.log(Level.WARNING,"Exception in instantiating the class "+ex);
    	}
    }
  
    /**
     * "-5" and "abc" both return defaultVal with a warning; "0" is accepted.
     */
    private int getVal(String propName, String val, int defaultVal) {
      try {
        int n = Integer.parseInt(val);
        if(n >= 0) {
	  return n;
       	}	
      } catch(NumberFormatException nfe) {
	logger.log(Level.WARNING, "NumberFormatException : " + nfe);
      }

      logger.log(Level.WARNING, "Tftp Server : Invalid " + propName + " " + val + " , Taking default value " + defaultVal);
      return defaultVal;
    }

    private void start() {
      if(isRunning) {
		return;
	}
      Thread thread = new Thread(this);
      thread.start();
    }

    /**
     * Closing the socket makes the blocked receive in run throw, ending its loop. notifyAll wakes
     * LogThread so it can see that isRunning is false.
     */
    public void stop() {
	isRunning = false;
      if (listen != null) {
			listen.close();
      }
      synchronized(logVector) {
	logVector.notifyAll();
      }
      logger.log(Level.INFO, "Tftp Server has been stopped.");
    }

    public void changeTftpRoot(String root) {      
      setTftpRoot(root, tftpPort);
    }     
   
    public void run() {
      try {
	isRunning= true;
  
  // LogThread is started only when a logger is configured, and a new one replaces any that has
  // stopped.
  if(tftpLogger != null) {
        if(logVector == null) {
              logVector = new java.util.Vector(10);
	}   
        if(logThread == null || !logThread.isAlive()) {
          logThread = new LogThread("Tftp Logger");
          logThread.start();
    }
      }
  logger.log(Level.INFO, "Tftp Server Started on PORT " + listen.getLocalPort() + " with TFTP_ROOT_DIRECTORY " + tftpRoot
    + ", RETRIES "+ retries + ", TIMEOUT " + timeout + ", MAX_CLIENTS " + maxClients 
    + (tftpLogger != null ? ", TFTP_LOGGER "+tftpLogger.getClass().getName() : ""));	

	// A fresh buffer for each packet means an earlier request's bytes are never reused.
	while(isRunning) {
	  UdpData data = new UdpData(blksize);
	  DatagramPacket request = new DatagramPacket(data.bytes, data.bytes.length);
	  listen.receive(request);
	  synchronized(AVOID_DEAD_LOCK) {
	  		// With maxClients 15 and 15 transfers active, the next request receives an error, and
	  		// id is not advanced for it.
	  		if(clients + 1> maxClients) { 
				 errObj.sendErr((short)0, "Server reached max client limit "+maxClients, request, listen);
				 continue;
		  	} 	
	  }
	  // Opcode 1 is a read request, 2 a write request and 5 an error packet.
	  if(data.get(0)==1) {
		try {
			// The slot is taken before TftpTransfer is built and given back if its constructor
			// throws.
			synchronized(AVOID_DEAD_LOCK) {
				clients++; 
		  	}
		    TftpTransfer tf = new TftpTransfer(request, tftpRoot, timeout, retries, blksize);
		    new Thread(tf).start();  
		} catch (TftpException te) {
				synchronized(AVOID_DEAD_LOCK) {
					clients--;
				}
		}
	  } else if(data.get(0) == 2) {
		logger.log(Level.WARNING, "Inavalid Write attempted");
	  } else if(data.get(0) == 5) {
                logger.log(Level.WARNING, " Error packet received by TftpServer:  Error Code: " + data.get(2)  +  " Error Message: " + data.get(4, (byte)0));
	  } else {
		logger.log(Level.WARNING, "Invalid Request to TftpServer: " + data.get(0));
	  }
	  synchronized(AVOID_DEAD_LOCK) {
	  	 id++;
	  }
        }	
      }
      catch (Exception e) {
	logger.log(Level.WARNING, "Exception : " + e);	
      }	    	 
    }	    

      
    // Variable Accessors

    public boolean isRunning() {
      return isRunning;
    }

    public int getRetries() {
      return this.retries;
    }

    public int getTimeout() {
      return this.timeout;
    }
	    
    public String getRootDirectory() {
      return this.tftpRoot;
    }

    public int getPort() {
      // -1 means no socket has been bound yet.
      if(listen != null) {
	return listen.getLocalPort();
      } else {
	return -1;
      }
    }

    public int getMaxClients() {
      return this.maxClients;
    }


     
/**
 * Delivers queued events to tftpLogger in order until the server stops.
 */
class LogThread extends Thread {
  LogThread(String name) {
    super(name);
  }

  public void run() {
    while(isRunning) {
      try {          
        Object obj = null;
        // The size is checked again under the lock, so an event added between the two checks is
        // not missed by waiting.
        if(logVector.size() == 0 ) {
          synchronized(logVector) {
	    if(logVector.size() == 0) logVector.wait();
	  }
        } else {
	  obj = logVector.elementAt(0);
	  logVector.removeElementAt(0);
	  if(obj instanceof java.util.Properties) {
	    tftpLogger.log(new TftpLogEvent(obj));
	  } else {
	    tftpLogger.logException((Exception)obj);
	  }
        }
      } catch (Exception e) {
	TftpServer.logException(e);
      }
    }
    // Reports how many events were still queued when the loop ended.
    logger.log(Level.INFO," Tftp Log Thread Stop Called ( Remaining Events )" + logVector.size());
  }
}
   
}

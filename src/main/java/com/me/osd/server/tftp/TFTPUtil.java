/*
 * Loads the TFTP settings file found under the server.home system property, copies the keys it
 * recognises into static fields of TFTPConstants, and returns every setting as one pipe-delimited
 * string. modifyTFTPSettings rewrites one key in the same file and then runs the batch script
 * twice, with " -p" and then " -t". Only the static logger and singleton field hold state;
 * instances keep none.
 */
package com.me.osd.server.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and updates the TFTP server settings file.
 */
public class TFTPUtil{
	/**
	 * Loggers are shared by name, so TftpClientImpl, which asks for the same name, writes to this
	 * same logger.
	 */
	private static Logger tftpLogger =  Logger.getLogger("OSDTFTPLogger");
	private static TFTPUtil tftpUtil = null;

	/**
	 * Synchronized so that two threads calling first at the same time cannot each create an
	 * instance.
	 */
	public static synchronized TFTPUtil getInstance()
	{
		if (tftpUtil == null) {
			tftpUtil = new TFTPUtil();
		}
		return tftpUtil;

	}

	/**
	 * This method is used to get parameters related to TFTP.
	 */
	public String getTFTPParameters() throws Exception
	{

		try
		{
			String tftpConfFile =  System.getProperty("server.home") + File.separator + "conf"+ File.separator +"OSDeployer"+ File.separator +"tftpSettings.conf";
			//getting various details from the file.
			Properties tftpProperties =getProperties(tftpConfFile);
			Set tftpPropertiesKeys =tftpProperties.keySet();
			// Runs before the loop below rejects empty values, so TFTPConstants may already be
			// partly changed when that exception is thrown; an empty numeric value makes parseInt
			// throw here first.
			setTFTPConstants(tftpProperties,tftpPropertiesKeys);
			StringBuilder parameters= new StringBuilder();
			// Keys come in Hashtable order, not file order; PORT=69 and MODE=octet give
			// "PORT|69|MODE|octet|" or "MODE|octet|PORT|69|".
			for(Object property:tftpPropertiesKeys)
			{
				Object value=tftpProperties.get(property);
				if(value!=null && value.toString().length()>0)
				{
					parameters.append(property).append("|").append(value).append("|");
				}
				else
				{
					throw new Exception("The value for property "+property+" is empty in "+tftpConfFile);
				}
			}
			tftpLogger.log(Level.INFO, "Parameters for TFTP Connection : " + parameters.toString());
			// trim removes only whitespace, so the trailing "|" stays.
			return parameters.toString().trim();
		}
		catch(Exception e)
		{
			tftpLogger.log(Level.WARNING, "Exception while fetching server info : ", e);
			throw e;
		}

	}

	/**
	 * Keys not in the switch are ignored; a value that is not an integer makes parseInt throw
	 * NumberFormatException, leaving the fields set earlier in the loop changed.
	 */
	public void setTFTPConstants(Properties tftpProperties,Set tftpPropertiesKeys) throws Exception
	{
		for(Object property:tftpPropertiesKeys)
		{
			Object value=tftpProperties.get(property);
			switch(property.toString())
			{
			case "TFTP_HOSTED_IN":
				TFTPConstants.tftpHostedIn=value.toString();
				break;
			case "PORT":
				TFTPConstants.tftpPortNumber=Integer.parseInt(value.toString());
				break;
			case "BLKSIZE":
				TFTPConstants.tftpBlockSize=Integer.parseInt(value.toString());
				break;
			case "MAX_CLIENTS":
				TFTPConstants.tftpMaxClientsCount=Integer.parseInt(value.toString());
				break;
			case "RETRIES":
				TFTPConstants.tftpRetryCount=Integer.parseInt(value.toString());
				break;
			case "TFTP_ROOT_DIRECTORY":
				TFTPConstants.tftpDirectory=value.toString();
				break;
			case "TIMEOUT":
				TFTPConstants.tftpTimeoutInSecs=Integer.parseInt(value.toString());
				break;
			case "MODE":
				TFTPConstants.tftpMode=value.toString();
				break;
			}}
	}

	/**
	 * Read or load errors are only logged, so the caller gets an empty or partly filled Properties
	 * instead of an exception.
	 */
	public Properties getProperties(String confFileName)
	{
		Properties properties = new Properties();
		FileInputStream fileInputStream = null;
		try
		{
			if (new File(confFileName).exists()) {
				fileInputStream = new FileInputStream(confFileName);
				properties.load(fileInputStream);
				fileInputStream.close();
			}
		}
		catch (Exception ex)
		{
			tftpLogger.log(Level.SEVERE, "Caught exception: " + ex);
		}
		finally
		{
			try{
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			}
			catch (Exception ex){
				tftpLogger.log(Level.SEVERE, "Exception while closing Stream : " + ex);
			}        
		}
		return properties;
	}

	/**
	 * A missing file raises FileNotFoundException, an IOException, so false is returned before
	 * anything is written. store writes the whole set back, dropping the file's own comments and
	 * order.
	 */
	public boolean modifyTFTPSettings(String key , String updatedValue)
	{
		try {
			String tftpConfFile =  System.getProperty("server.home") + File.separator + "conf"+ File.separator +"OSDeployer"+ File.separator +"tftpSettings.conf";
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(tftpConfFile)) { prop.load(in); }
			prop.setProperty(key, updatedValue);
			try (FileOutputStream out = new FileOutputStream(tftpConfFile)) { prop.store(out, "# This file contains settings for TFTP Server hosting"); }
			// The script's results are ignored, so true means only that the file was saved.
			tftpBatCmd(" -p");
			tftpBatCmd(" -t");
			return true;
		} catch(IOException e) {
			tftpLogger.log(Level.SEVERE, "Exception in modifyTFTPSettings : "+e);
			return false;
		}
	}

	// To call bat file 
	public Boolean tftpBatCmd(String option)
	{
		// The option is appended directly, so it must begin with a space.
		String runCmd="cmd /c osd-tftp.bat";
		runCmd=runCmd.concat(option);
		Process pro = executeRuntimeCmd(runCmd);
		// exitValue is safe to call here because executeRuntimeCmd has already waited for the
		// process; null means the start failed or the wait was interrupted.
		if (pro == null || pro.exitValue() != 0) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	// To execute command 
	public Process executeRuntimeCmd(String cmd)
	{
		try {
			Process pro = Runtime.getRuntime().exec(cmd);
			// Blocks the caller until the script exits.
			pro.waitFor();
			return pro;
		} catch (IOException e) {
			tftpLogger.log(Level.INFO, "Exception in running command :{0}", cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}


}

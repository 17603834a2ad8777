/*
 * RMI object that, once exported by the UnicastRemoteObject constructor, forwards each setTftpRoot
 * call to the TftpServer it was built with.
 */
package com.me.osd.server.tftp;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class TftpImpl extends UnicastRemoteObject implements TftpAPI, Serializable
{
	
	private TftpServer server;
	public TftpImpl(TftpServer serv) throws RemoteException
	{
		super();
		server = serv;
	}
	
	@Override
	public void setTftpRoot(String root) throws RemoteException
	{
		server.changeTftpRoot(root);
	}
}

/*
 * Remote interface through which an RMI client changes a running server's TFTP root.
 */
package com.me.osd.server.tftp;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface TftpAPI extends Remote
{
     void setTftpRoot(String root) throws RemoteException;

}

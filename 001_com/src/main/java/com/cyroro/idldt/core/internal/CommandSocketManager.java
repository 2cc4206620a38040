/*
 * Opens a loopback-only command listener and runs it on its own thread. The constructor starts
 * everything. The port is 53000 plus the Unix user id modulo 1000, or plain 53000 on Windows, so
 * different users on one host usually get different ports. Any failure is printed and no listener
 * thread starts.
 */
package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.jdml.ips.PlatformSupport;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

public class CommandSocketManager {
	final int BEGIN_LISTEN_PORT = 52000;

	public CommandSocketManager() {
		startSocketListenThread();
	}

	protected int getUID() {
		int userId = 0;
		try {
			String [] cmd = new String[2];
			cmd[0] = "id";
			cmd[1] = "-u";
			Process process = Runtime.getRuntime().exec(cmd);
			InputStream in = process.getInputStream();
			StringBuffer sb = new StringBuffer(512);
			try {
				int ch;
		        // All of stdout is read before waitFor, so the child cannot stall on a full output
		        // pipe.
		        while ((ch = in.read()) != -1) {
		        	sb.append((char) ch);
		        }
		        process.waitFor();
			} finally {
				in.close();
				process.getOutputStream().close();
				process.getErrorStream().close();
			}
	        String sUID = sb.toString().trim();
	        // Empty or non-numeric output throws here and leaves userId at 0, giving port 53000.
	        userId = Integer.parseInt(sUID);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return userId;
	}
	
	protected void startSocketListenThread() {
		try {
			int userId;
			if( PlatformSupport.isWindows() )
				userId = 0;
			else {
				userId = getUID();
				// For example, uid 1001 gives 1 and port 53001, and uid 501 gives port 53501. Uids
				// 1001 and 2001 share a port.
				userId = userId % 1000;
			}
			int listen_port = 53000 + userId;
			// getByName(null) yields the loopback address, so only local clients can connect. The
			// backlog is 50.
			ServerSocket ss = new ServerSocket(listen_port, 50, InetAddress.getByName(null));
			String msg = "CommandSocketManager listening on port: " + listen_port + System.getProperty("line.separator");
			IPS.proxy().getLogWindowHandler().idlOutput(0, msg);
			CommandConnectionHandler ch = new CommandConnectionHandler(ss);
			Thread listenThread = new Thread(ch);
			listenThread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}

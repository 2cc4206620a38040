package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.ips.IPS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**	
 *  CommandConnectionHandler handles new connections and commands.
 */

class CommandConnectionHandler implements Runnable 
{
	ServerSocket m_ss;
	
	public CommandConnectionHandler(ServerSocket ss) 
	{
		m_ss = ss;
	}
	
	/**
	 * Accepts connections and queues each non-blank line received as a command.
	 */
	@Override
	public void run() 
    {
    	// Loop until interrupted, waiting for commands.
    	while(!Thread.interrupted())
    	{
	    	try (Socket clientSocket = m_ss.accept();
	    		BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())))
	    	{
		        String strIdlCommand;
		        while ((strIdlCommand = in.readLine()) != null) 
		        {
		        	if (strIdlCommand.trim().length() > 0) {
		        		/*
		        		 * If this is a command that tends to occur frequently then only
		        		 * queue it when the queue is empty, to avoid piling up commands.
		        		 */
		        		if (highVolumeCommand(strIdlCommand)) {
		        			if (IPS.proxy().isQueueEmpty()) {
				        		IPS.commands().queueSilentExecuteString(strIdlCommand, false, false);
		        			}
		        		} else {
	        				IPS.commands().queueExecuteString(strIdlCommand, false);
		        		}
		        	}
		        }
	    	} 
	        catch (Exception e) {
	        	e.printStackTrace();
	        	if (m_ss.isClosed()) {
	        		break;
	        	}
	        }
    	}
    }
	
	boolean highVolumeCommand(String command) 
	{
		if (command.contains("OnMouseMotion")) {
			return true;
		}
		return false;
	}
}

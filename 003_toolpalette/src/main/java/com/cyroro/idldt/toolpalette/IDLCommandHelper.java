package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.internal.interp.commands.GetIDLVariableCommand;
import com.cyroro.idldt.core.internal.interp.commands.SilentExecuteStringCommand;
import com.cyroro.jdml.IDLVariable;

public class IDLCommandHelper
{
	/**
	 * This field is static, so each new helper replaces the process for all helpers.
	 */
	static IIDLProcessProxy m_idlProcess = null;
		
	public IDLCommandHelper(IIDLProcessProxy idlProcess)
	{
		m_idlProcess = idlProcess;
	}
	
	/** 
	 * Does NOT return until IDL has completed running the command.
	 * Does NOT print any output from the command.  If you need more than
	 * just to run the command, then use the JDMLib directly.
	 * @param command String
	 */
	public void silentExecuteStringAndWait(String command)
	{
		// Without a process the command is not run.
		if (m_idlProcess == null)
			return;
		SilentExecuteStringCommand idlCmd = new SilentExecuteStringCommand(command);
		m_idlProcess.queueCommand(idlCmd);
		// Polls every 100 ms. On interrupt it stops waiting even though the command may still be
		// queued or running.
		while (!idlCmd.hasFinished())
		{
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
		}
	}
	
	/** 
	 * Pause until IDL sends variableName's string value back to Eclipse. 
	 * If IDL returns no string value, or the wait is interrupted,
	 * blank is returned.
	 * IDL should show no side-effects of running this command.
	 * @param idlVariableName
	 * @return String
	 */
	public String getIdlVariableValueAsString(String idlVariableName) 
	{
		// m_idlProcess must be non-null here; there is no null check as in
		// silentExecuteStringAndWait.
		GetIDLVariableCommand idlCmd = new GetIDLVariableCommand(idlVariableName);
		m_idlProcess.queueCommand(idlCmd);
		while (!idlCmd.hasFinished())
		{
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				return "";
			}
		}
		IDLVariable v = idlCmd.getIDLVariable();
		
		// get the value as a string
		String value = v.getString();
		// A variable with no string value gives "" rather than null.
		if (value == null) value = "";
		return value;
	}
}

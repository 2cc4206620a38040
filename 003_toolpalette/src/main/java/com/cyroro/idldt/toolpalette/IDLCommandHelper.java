package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.jdml.ips.IDLVariable;

public class IDLCommandHelper
{
	/**
	 * This field is static, so each new helper replaces the process for all helpers.
	 */
	static IIPSProxy m_idlProcess = null;
		
	public IDLCommandHelper(IIPSProxy idlProcess)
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
		// Sent synchronously (no debug model update), so IDL has run it when this returns.
		IPS.commands().queueSilentExecuteString(command, false, true);
	}
	
	/** 
	 * Pause until IDL sends variableName's string value back to Eclipse. 
	 * If IDL returns no string value, blank is returned.
	 * IDL should show no side-effects of running this command.
	 * @param idlVariableName
	 * @return String
	 */
	public String getIdlVariableValueAsString(String idlVariableName) 
	{
		// IDL must be up here (see ToolPalette2IDLComms.waitForIDLToBecomeActive); there is no
		// check as in silentExecuteStringAndWait.
		IDLVariable v = IPS.commands().getIDLVariable(idlVariableName);
		
		// get the value as a string; an undefined variable gives no value
		String value = (v == null) ? null : v.getString();
		// A variable with no string value gives "" rather than null.
		if (value == null) value = "";
		return value;
	}
}

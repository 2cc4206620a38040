package com.cyroro.idldt.core.ips;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.jdml.ips.IDLVariable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * IPS_Manager against the IDL stand-in (libidl_ips from stubs/, backed by GDL). Without a running
 * workbench serverReady cannot finish, so commands go through IPS_Access as its direct callers do,
 * and IDL being up shows as IDL answering.
 */
class IPS_ManagerTest
{
	private static final StringBuffer output = new StringBuffer();

	@BeforeAll
	static void startIDL() throws InterruptedException
	{
		IPS_Manager.start();
		IPS_Manager.get().setLogWindowHandler(new IOutputLogHandler() {
			public void idlOutput(int outputType, String text) { output.append(text); }
			public Rectangle getTTYSize() { return null; }
			public void setTTYSize(Rectangle rect) { }
			public void echoAfterPrompt(String commandString) { }
			public void setSuppressOutput(boolean suppressOutput) { }
			public void transfer(IOutputLogHandler ob) { }
		});
		// the manager shows the IDL prompt before IDL starts: IDL is up once it answers
		for (int i = 0; i < 300 && IPS_Access.get().IPS_GetVar("!pi").getType() != IDLVariable.VARTYPE_FLOAT; i++)
			Thread.sleep(100);
		assertEquals("IDL> ", IPS_Manager.get().getIDLPrompt());
	}

	@AfterAll
	static void stopIDL()
	{
		IPS_Access.get().IPS_Stop();
	}

	private static boolean outputArrives(String text) throws InterruptedException
	{
		for (int i = 0; i < 100 && output.indexOf(text) < 0; i++)
			Thread.sleep(50);
		return output.indexOf(text) >= 0;
	}

	@Test
	void printOutputReachesTheLogHandler() throws InterruptedException
	{
		IPS_Access.get().IPS_ExecuteString("print, 1+2", false, false, true);
		assertTrue(outputArrives("       3\n"), output.toString());
	}

	@Test
	void badStatementReportsTheInterpretersError() throws InterruptedException
	{
		IPS_Access.get().IPS_ExecuteString("print, no_such_var", false, false, true);
		assertTrue(outputArrives("Variable is undefined: NO_SUCH_VAR"), output.toString());
	}

	@Test
	void variableSetByACommandComesBackWithTypeAndValue()
	{
		IPS_Access.get().IPS_ExecuteString("answer = 42L", true, false, true);
		IDLVariable v = IPS_Access.get().IPS_GetVar("answer");
		assertEquals(IDLVariable.VARTYPE_LONG, v.getType());
		assertEquals(42, v.getValue());
	}
}

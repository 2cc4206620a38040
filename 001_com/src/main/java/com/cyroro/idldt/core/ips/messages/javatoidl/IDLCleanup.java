package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;

public class IDLCleanup extends JavaToIDLMessage
{
	/**
	 * Marks whether IPS_Stop or IPS_DetachRemoteClient was called.
	 */
	public static volatile boolean wasCalled = false;
	
	/**
	 * A flag that the idl.exit fired.
	 */
	public static volatile boolean idlExited = false;

	@Override
	public void process()
	{
		// Does nothing once IDL has exited. Otherwise wasCalled is set before the stop call. A
		// remote session detaches the client instead of stopping IDL.
		if(!idlExited) {
			IDLCleanup.wasCalled = true;
			if(IPS.proxy().isRemote())
			{
				IPS_Access.get().IPS_DetachRemoteClient();
			} else {
				IPS_Access.get().IPS_Stop();
			}
		}
	}
}

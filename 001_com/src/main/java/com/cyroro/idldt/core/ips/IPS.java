package com.cyroro.idldt.core.ips;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.jdml.ips.IInterpreterResponses;

/**
 * IPS
 * 
 * Handles access to the actual IPS object.
 * 
 */
public class IPS 
{
    /**
     * Returns the interface that represents the local proxy for IDL
     * @return proxy for IDL
     */
    public static IIPSProxy proxy() {
        // All three accessors return whatever IPS_Manager.get() returns, seen through the proxy,
        // command and response interfaces.
        return IPS_Manager.get();
    }

    /**
     * Returns the interface that represents the commands the caller can invoke
     * @return proxy for IDL
     */
    public static IInterpreterCommands commands() {
        return IPS_Manager.get();
    }
    
    /**
     * Returns the interface that represents the responses the caller will get
     * @return proxy for IDL
     */
    public static IInterpreterResponses responses() {
        return IPS_Manager.get();
    }
}

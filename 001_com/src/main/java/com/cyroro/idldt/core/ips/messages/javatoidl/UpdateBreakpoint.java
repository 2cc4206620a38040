package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.jdml.ips.BreakpointDTO;

/**
 * Class definition for the message to transfer a command to update a
 * breakpoint to the IDL agent.
 */
public class UpdateBreakpoint extends JavaToIDLMessage {
   private int _operation;
   private BreakpointDTO _breakpointDTO;
   
   public UpdateBreakpoint(int operation, BreakpointDTO breakpointDTO) {
      _operation = operation;
      _breakpointDTO = breakpointDTO;
   }

   /**
    * The operation code and breakpoint data go to the agent as given, with no validation here.
    */
   public void process() {
      IPS_Access.get().IPS_UpdateBreakpoint(_operation, _breakpointDTO);
   }

}

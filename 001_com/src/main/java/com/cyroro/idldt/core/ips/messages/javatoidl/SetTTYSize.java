package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Message for sending information about the TTY size to the agent.
 */
public class SetTTYSize extends JavaToIDLMessage {
  
   protected int _lines = 0;
   protected int _columns = 0;
   
   public SetTTYSize(int lines, int columns) {
      _lines = lines;
      _columns = columns;
   }

   /**
    * Lines first, then columns, matching the constructor's argument order.
    */
   public void process() {
      IPS_Access.get().IPS_SetTTYSize(_lines, _columns);
   }

}

package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Class definition for the message to clear the recall history.
 */
public class ClearRecallHistory extends JavaToIDLMessage {

   /**
    * Clears the agent's history, and the local command history is not touched here.
    */
   public void process() {
      IPS_Access.get().IPS_ClearRecallHistory();
   }
   
}

package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Class definition for the message to find out if the IDL output queue is
 * empty.
 */
public class IsQueueEmpty extends JavaToIDLMessage {

   private boolean _isEmpty;

   public IsQueueEmpty() {

   }


   public void process() {
      _isEmpty = IPS_Access.get().IPS_IsQueueEmpty();
   }


   /**
    * False until process() has run, then holds the agent's answer from that call.
    */
   public boolean isEmpty() {
      return _isEmpty;
   }

}

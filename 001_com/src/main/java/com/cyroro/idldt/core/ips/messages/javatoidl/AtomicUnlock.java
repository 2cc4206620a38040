package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Class definition for the message to allow IDL output after an atomic set of
 * IDL commands.
 */
public class AtomicUnlock extends JavaToIDLMessage {

   /**
    * Follows a matching AtomicLock and re-enables the IDL output it held back.
    */
   public void process() {
      IPS_Access.get().IPS_AtomicUnlock();
   }
}

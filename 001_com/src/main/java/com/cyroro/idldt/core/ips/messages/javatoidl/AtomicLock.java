package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Class definition for the message to stop IDL output before an atomic set of
 * IDL commands.
 */
public class AtomicLock extends JavaToIDLMessage {

   /**
    * Pair with AtomicUnlock after the atomic commands so that IDL output resumes.
    */
   public void process() {
      IPS_Access.get().IPS_AtomicLock();
   }

}

package com.cyroro.idldt.core.ips.messages.javatoidl;

/**
 * Abstract superclass of messages that will go to IDL.
 */
public abstract class JavaToIDLMessage {

   /**
    * Performs this message's call on the agent. Subclasses may store a result for later reading.
    */
   public abstract void process();

}

package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * Class definition for the message to answer an IDL getKeyboard request from
 * the agent.
 */
public class AnswerGetKeyboard extends JavaToIDLMessage {

   private KeyboardEvent _key = null;

   public AnswerGetKeyboard(KeyboardEvent key) {
      _key = key;
   }


   /**
    * Passes the stored key event to the agent as the reply to its getKeyboard request.
    */
   public void process() {
     IPS_Access.get().IPS_AnswerGetKeyboard(_key);
   }

}

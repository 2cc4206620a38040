package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Class definition for the message to answer a modal message prompt.
 */
public class AnswerModalMessage extends JavaToIDLMessage {

   private boolean _answer = false;

   public AnswerModalMessage(boolean answer) {
      _answer = answer;
   }


   /**
    * Replies to the agent's modal prompt with the boolean given at construction.
    */
   public void process() {
     IPS_Access.get().IPS_AnswerModalMessage(_answer);
   }

}

package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Class definition for the message to send an answer to an IDL Read_IO request
 * from the agent.
 */
public class AnswerReadIOLine extends JavaToIDLMessage {

   private String _line;

   public AnswerReadIOLine(String line) {
      _line = line;
   }

   /**
    * Hands the stored line to the agent as the reply to its pending Read_IO request.
    */
   public void process() {
     IPS_Access.get().IPS_AnswerReadIOLine(_line);
   }

}

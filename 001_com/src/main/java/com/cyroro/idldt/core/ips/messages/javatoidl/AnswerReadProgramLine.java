package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Class definition for the message to answer an IDL ReadProgram request from
 * the agent.
 */
public class AnswerReadProgramLine extends JavaToIDLMessage {

   private String _line = "";

   public AnswerReadProgramLine(String line) {
      _line = line;
   }

   /**
    * Replies to the agent's ReadProgram request with the line given at construction.
    */
   public void process() {
     IPS_Access.get().IPS_AnswerReadProgramLine(_line);
   }

}

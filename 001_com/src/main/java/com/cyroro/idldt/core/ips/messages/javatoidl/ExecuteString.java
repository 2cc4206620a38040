package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Class definition for the message to send an IDL command to the agent to
 * execute.
 */
public class ExecuteString extends JavaToIDLMessage {

   protected String _command = null;
   
   protected boolean _silent = false;
   protected boolean _updateDebugModel = true;
   protected boolean _synchronous = false;


   public ExecuteString(String command) {
      // By default the debug model is updated and the command runs asynchronously.
      this(command, true, false);
   }


   public ExecuteString(String command, boolean updateDebugModel) {
      this(command, updateDebugModel, false);
   }

   
   /**
    * Constructor
    * 
    * Sends a command through the messaging system to the IDL Agent to
    * be executed by IDL.
    *
    */
   public ExecuteString(String command, boolean updateDebugModel, boolean synchronous) {
      assert command != null : "null command";
      _command = command;
      _updateDebugModel = updateDebugModel;
      _synchronous = synchronous;
   }
   

   /**
    * Unlike SilentExecuteString, this echoes the command to the log and records it in the command
    * history before sending it to the agent.
    */
   public void process() {
     IPS.proxy().getLogWindowHandler().echoAfterPrompt(_command);
     IPS.proxy().getCommandHistory().addCommand(_command);
     IPS_Access.get().IPS_ExecuteString(_command, _silent, _updateDebugModel, _synchronous);
   }
   
}

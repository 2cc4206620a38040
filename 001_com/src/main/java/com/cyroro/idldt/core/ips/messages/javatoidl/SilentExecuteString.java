package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Message for sending an IDL command to the agent without echoing it to the
 * log or adding it to the command history.
 */
public class SilentExecuteString extends ExecuteString {
  
   public SilentExecuteString(String command) {
      super(command);
      // Set after super() because the parent constructors always leave _silent false.
      _silent = true;
   }


   public SilentExecuteString(String command, boolean updateDebugModel){
      super(command, updateDebugModel);
      _silent = true;
   }


   public SilentExecuteString(String command, boolean updateDebugModel, boolean synchronous){
      super(command, updateDebugModel, synchronous);
      _silent = true;
   }


   /**
    * Overrides the parent to skip the log echo and history entry that ExecuteString.process
    * performs.
    */
   public void process() {
      IPS_Access.get().IPS_ExecuteString(_command, _silent, _updateDebugModel, _synchronous);
   }

}

package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;

/**
 * Class definition for the message to transfer a command to update an IDL
 * variable's value to the IDL agent.
 */
public class UpdateVariableValue extends JavaToIDLMessage {
  
   /**
    * -1 is only the field default, and the constructor always overwrites it with the caller's
    * handle.
    */
   private long _handle = -1;
   private String _value = null;
   
   public UpdateVariableValue(long handle, String value) {
      _handle = handle;
      _value = value;
   }

   public void process()
   {
      IPS_Access.get().IPS_UpdateVariableValue(_handle, _value);
   }
   
}

/*
 * Message that looks up an IDL variable by name through the IPS access layer when processed,
 * keeping the result for later reading.
 */
package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.jdml.ips.IDLVariable;

/**
 * Message for getting the value of an IDL variable.
 */
public class GetIDLVariable extends JavaToIDLMessage {

   protected String _variableName = null;
   private IDLVariable _idlVariable;

   public GetIDLVariable(String variableName) {
      _variableName = variableName;
   }

   public void process() {
      _idlVariable = IPS_Access.get().IPS_GetVar(_variableName);
   }
   
   /**
    * Returns null until process() has run.
    */
   public IDLVariable getIDLVariable() {
      return _idlVariable;
   }
}

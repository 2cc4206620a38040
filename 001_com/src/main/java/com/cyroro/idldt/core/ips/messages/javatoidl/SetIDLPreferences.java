/*
 * Message that, when processed, passes the preferences object given at construction to the IPS
 * access layer's set-preferences call.
 */
package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.jdml.ips.IDLPreferencesDTO;

/**
 * Message for sending IDL Debugger preferences to the agent.
 */
public class SetIDLPreferences extends JavaToIDLMessage {
  
   protected IDLPreferencesDTO _preferences = null;
   
   public SetIDLPreferences (IDLPreferencesDTO preferences) {
      _preferences = preferences;
   }

   /**
    * Nothing is sent until process() is called.
    */
   public void process() {
      IPS_Access.get().IPS_SetPreferences(_preferences);
   }

}

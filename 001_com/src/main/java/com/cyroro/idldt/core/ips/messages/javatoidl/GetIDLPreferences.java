/*
 * Message that, when processed, passes the preferences object given at construction to the IPS
 * access layer's get-preferences call.
 */
package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.jdml.ips.IDLPreferencesDTO;

/**
 * Message for getting IDL preferences from the agent.
 */
public class GetIDLPreferences extends JavaToIDLMessage {
  
   protected IDLPreferencesDTO _preferences = null;
   
   public GetIDLPreferences(IDLPreferencesDTO preferences) {
      _preferences = preferences;
   }

   public void process() {
      // Passes the stored reference itself, not a copy.
      IPS_Access.get().IPS_GetPreferences(_preferences);
   }

}

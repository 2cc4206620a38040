package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.jdml.ips.RecallHistoryList;

/**
 * Class definition for the message to get the recall history.
 */
public class GetRecallHistory extends JavaToIDLMessage {

   private RecallHistoryList _list = new RecallHistoryList();

   public void process() {
      // Fetches into _list first, because the local command history is initialized from that list
      // next.
      IPS_Access.get().IPS_GetRecallHistory(_list);
      IPS.proxy().getCommandHistory().initializeHistory(_list);
   }
}

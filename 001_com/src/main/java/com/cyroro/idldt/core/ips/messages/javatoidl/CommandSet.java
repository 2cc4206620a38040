package com.cyroro.idldt.core.ips.messages.javatoidl;

import com.cyroro.idldt.core.ips.IPS;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Class definition for creating a set of messages to send to IDL.  Does not
 * let them be sent until process() is called.
 * 
 */
public class CommandSet extends JavaToIDLMessage {

   /**
    * Commands run in insertion order. The Vector starts with 10 slots and grows by 10.
    */
   private Vector<Command> m_commands = new Vector<Command>(10, 10);

   boolean m_silent;
   boolean m_synchronous;


   public CommandSet() {
      // The default set is silent and asynchronous.
      this(true);
   }


   /**
    * Constructor
    * 
    * Creates a new command set.
    *
    */
    
   public CommandSet(boolean silent) {
     this(silent, false);
   }


   public CommandSet(boolean silent, boolean synchronous) {
     m_silent = silent;
     m_synchronous = synchronous;
   }
   
   
   /**
    * Adds a command.
    */
   public void addCommand(String s) {
      m_commands.add(new Command(s));
   }

   
   public void addCommand(JavaToIDLMessage c) {
      m_commands.add(new Command(c));
   }

   
   /**
    * o and m name a public no-argument method on o returning Boolean, called after s is queued. A
    * false result stops the set.
    */
   public void addCommand(String s, Object o, String m) {
     m_commands.add(new Command(s, o, m));
   }

   
   public void addCommand(JavaToIDLMessage c, Object o, String m) {
      m_commands.add(new Command(c, o, m));
   }


   /**
    * Sends a list of commands to the agent to execute.  Each command is an 
    * IDL command.  It halts the process if any of the callbacks return false.
    *
    */
   public void process() {
      // Any exception from a command or callback ends the set at that command and its stack trace
      // is printed. Later commands are not run, and nothing propagates to the caller.
      try {
         for (int i = 0; i < m_commands.size(); i++) {
            Command c = m_commands.get(i);

            // A false callback stops the set here, and commands already queued are not withdrawn.
            if (!c.execute()) {
               return;
            }
         }
         
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   
   /**
    * Holds either a string to execute or a message to process, plus an optional callback.
    */
   private class Command {

      protected String m_string;
      protected JavaToIDLMessage m_command;
      protected Object m_object;
      protected Method m_method;

      
      public Command(String s) {
         init(s, null, null, null);
      }

      
      public Command(JavaToIDLMessage c) {
         init(null, c, null, null);
      }

      
      public Command(String s, Object o, String m) {
         init(s, null, o, m);
      }
      

      public Command(JavaToIDLMessage c, Object o, String m) {
         init(null, c, o, m);
      }

      private void init(String s, JavaToIDLMessage cmd, Object object,
            String methodName) {
         m_string = s;
         m_command = cmd;

         m_object = null;
         m_method = null;

         // A callback is set only when both object and method name are given. getMethod finds
         // public members only, so the method must be public and take no arguments.
         if ((object != null) && (methodName != null)) {
            Class<? extends Object> c = object.getClass();

            Class[] parameterTypes = new Class[0];
            Method method = null;
            try {
               method = c.getMethod(methodName, parameterTypes);
            }
            catch (NoSuchMethodException e) {
               e.printStackTrace();
            }

            m_object = object;
            // If the lookup failed, m_method stays null and the command runs with no callback.
            m_method = method;
         }
      }

      
      public boolean execute() {
         boolean continueExecuting = true;
         
         // A string takes precedence over a message, and the constructors never set both.
         if (m_string != null) {
            if (m_silent) {
               SilentExecuteString e = 
                  new SilentExecuteString(m_string, false, m_synchronous);
               
               // Queued, not executed here, so the callback below may run before IDL finishes the
               // command.
               IPS.commands().queueCommand(e);
            }
            else {
               ExecuteString e = new ExecuteString(m_string, false, m_synchronous);
               
               IPS.commands().queueCommand(e);
            }
         }
         else if (m_command != null) {
            m_command.process();
         }

         if (m_method != null) {
            try {
               Object[] parameters = new Object[0];
               // The callback must return a Boolean. Another type or a null result throws, which
               // process() catches and treats as a stop.
               Boolean b = (Boolean) m_method.invoke(m_object, parameters);
               continueExecuting = b.booleanValue();
            }
            catch (IllegalArgumentException e) {
               e.printStackTrace();
               continueExecuting = false;
            }
            catch (IllegalAccessException e) {
               e.printStackTrace();
               continueExecuting = false;
            }
            catch (InvocationTargetException e) {
               e.printStackTrace();
               continueExecuting = false;
            }
         }

         return continueExecuting;
      }
   }

}

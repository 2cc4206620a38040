package com.cyroro.idldt.core.ips.interpreter;

import com.cyroro.idldt.core.ips.messages.javatoidl.CommandSet;
import com.cyroro.idldt.core.ips.messages.javatoidl.JavaToIDLMessage;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.jdml.ips.IDLPreferencesDTO;
import com.cyroro.jdml.ips.IDLVariable;
import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * Queue methods add work for the interpreter, while answer methods reply to a request the
 * interpreter is already waiting on: a text line, a program line at a PROMPT, a key or a modal
 * yes/no. The yes/no answer comes from IModalAnswers. The silent variants run a command without
 * echoing it to the console, and force lets it run despite an active debug or program launch.
 * notifyListeners chooses whether listeners hear of completion. queueSetIDLPreferences never
 * notifies listeners. getRecallBuffer(true) steps up through the recall history and false steps
 * down. reset is meant for debugger shutdown.
 */
public interface IInterpreterCommands extends IModalAnswers
{

   /**
    * Send the text input line.
    * 
    * @param line
    *                the text line input.
    */
   public void answerReadIOLine(String line);

   /**
    * Send the program line as if it was typed in at the command line..
    * 
    * @param line
    *                the text line input.
    */
   public void answerReadProgramLine(String line);

   /**
    * Echo text after the prompt in the output log.
    * 
    * @param text
    *                the text to echo.
    */
   public void echoAfterPrompt(String text);

   /**
    * If the interpreter is in running state it must be in a waiting for
    * keyboard input so send the key
    * 
    * @param key
    *                keyboard input
    */
   public void answerGetKeyboard(KeyboardEvent key);

   /**
    * Queue a generic IDL command.
    * 
    * @param command
    *                request describing the IDL operation.
    */
   public void queueCommand(JavaToIDLMessage command);

   /**
    * Queue the command to execute the passed string.
    * 
    * @param string
    *                the command to compile and execute.
    */
   public void queueExecuteString(String string);

   /**
    * Queue the command to execute the passed string.
    * 
    * @param string
    *                the command to compile and execute.
    * @param notifyListeners
    *                tracks the listener notification.
    */
   public void queueExecuteString(String string, boolean notifyListeners);

   /**
    * Queue the command to compile and execute the passed string without
    * echoing it to the console.
    * 
    * @param string
    *                the command to compile and execute.
    */
   public void queueSilentExecuteString(String string);

   /**
    * Queue the command to compile and execute the passed string without
    * echoing it to the console.
    * 
    * @param string
    *                the command to compile and execute.
    * @param force
    *            override active debug/program launch restriction
    */
   public void queueSilentExecuteString(String string, boolean force);

   /**
    * Queue the command to silently compile and execute the string.
    * 
    * @param string
    *            the command to compile and execute.
    * @param force
    *            override active debug/program launch restriction
    * @param notifyListeners
    *            whether or not listeners are notified after the command is
    *            executed.
    */
   public void queueSilentExecuteString(String string, boolean force,
         boolean notifyListeners);

   /**
    * Queue the command to change a variable value.
    * 
    * @param variableId
    *            The Variable id
    * @param value
    *            The new value of the variable
    */
   public void updateVariableValue(long variableId, String value);

   /**
    * @param var
    * the IDL variable name.
    * @return the IDLVariable from the passed name.
    */
   public IDLVariable getIDLVariable(String var);

   /**
    * @param up
    * true if next recal is up else false for down
    * @return the recall buffer.
    */
   public String getRecallBuffer(boolean up);

   /**
    * clears recall history.
    */
   public void clearRecallHistory();

   /**
    * Queue a set preferences request. Does not notify listeners.
    * 
    * @param prefs
    *                the new prefs
    */
   public void queueSetIDLPreferences(IDLPreferencesDTO prefs);

   /**
    * Queue a get preferences request.
    * 
    * @param prefs
    *                   the queried preferences.
    */
   public void queueGetIDLPreferences(IDLPreferencesDTO prefs);

   /**
    * Sets the terminal console size.
    * 
    * @param rectangle
    *                the tty size.
    */
   public void setTTYSize(Rectangle rectangle);
   
   /**
    * called to reset the debugger on debugger shutdown.
    */
   public void reset();

   /**
    * Queue a set of commands to be executed.
    * 
    * @param request
    */
   public void queueCommand(CommandSet request);
}

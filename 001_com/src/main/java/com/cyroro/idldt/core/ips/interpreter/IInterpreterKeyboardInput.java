package com.cyroro.idldt.core.ips.interpreter;

import com.cyroro.jdml.ips.KeyboardEvent;

/**
 * One text path serves both GET_IOLINE (isPString true) and READ, the same in program modal and
 * debug launch. Keys for which isKeyValid returns false, such as mouse keys after exit, are to be
 * dropped. When useBufferedKeys is false, sendKey forces the key into the buffer.
 */
public interface IInterpreterKeyboardInput
{
   /**
    * @return true if interpretor is expecting a line of text.
    */
   public boolean isExpectingTextLine();

   /**
    * sends a line of text to interpreter. this is treated the same way in
    * program modal as debug program launch. this interface supports both
    * GET_IOLINE and READ.
    * 
    * @param input
    *                the text to send.
    * @param leaveRecall
    *                true to add to recall buffer
    * @param isPString
    *                true if wait for pstring (get_ioline)
    */
   public void sendTextLine(final String input, final boolean leaveRecall,
         final boolean isPString);

   /**
    * @return true if expecting key and buffer keys
    */
   public boolean isBufferingKeys();

   /**
    * @return true if expecting key
    */
   public boolean isExpectingKey();

   /**
    * @return true if buffer keys is being return in curent key request else
    *         return false.
    */
   public boolean useBufferedKeys();

   /**
    * @param key
    *                key to test
    * @return true if key can be processed else drop, N.B. this is filtering
    *         mouse and other keys after exit.
    */
   public boolean isKeyValid(KeyboardEvent key);

   /**
    * sends key to interpreter. if !useBufferKeys key will be forced to buffer
    * else if in buffer mode key is written to buffer.
    * 
    * @param key
    *                to send.
    */
   public void sendKey(KeyboardEvent key);

}

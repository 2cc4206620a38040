package com.cyroro.idldt.core.ips.messages.idltojava;

/**
 * Class to represent output producded by IDL commands.
 */
public class Output {
   private String _string = null;
   /**
    * The broker merges consecutive messages whose context values are equal. The default is 0.
    */
   private int _context = 0;

   /**
    * Constructor
    * 
    * Takes a String to output as the only argument.
    *
    */
   public Output(String string) {
      this(string, 0);
   }

   /**
    * Constructor
    * 
    * Takes a String to output as the first argument and a context
    * as the second argument. The context is specified as integer value,
    * 0 by default.
    *
    */
   public Output(String string, int context) {
      assert string != null : "null string";
      _string = string;
      _context = context;
   }
   
   
   /**
    * Mutates this instance with no separator inserted. The broker uses it to join consecutive
    * same-context messages.
    */
   public void append(String s) {
      _string = _string + s;
   }
   
   
   public String getString() {
      return _string;
   }


   public int getContext() {
      return _context;
   }

   @Override
   public String toString() {
      return "command: " + _string + ", context: " + _context;
   }

}

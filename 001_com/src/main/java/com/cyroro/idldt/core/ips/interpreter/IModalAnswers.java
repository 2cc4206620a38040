package com.cyroro.idldt.core.ips.interpreter;

/**
 * Extended by IInterpreterCommands and IInterpreterStateTracker, so both of them take the modal
 * yes/no answer.
 */
public interface IModalAnswers
{
   /**
    * answer modal yes/no question.
    * 
    * @param answerYes
    *                true for yes else false.
    */
   public void answerModalMessage(boolean answerYes);

}

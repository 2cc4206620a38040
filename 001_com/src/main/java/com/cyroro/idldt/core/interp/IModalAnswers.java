/*
 * The user's yes or no answers to the reset and modal-message popups.
 */
package com.cyroro.idldt.core.interp;

public interface IModalAnswers {
    void answerResetSessionConfirm(boolean answer);
    void answerModalMessage(boolean answer);
}

package com.cyroro.jdml;

/**
 * Describes the dialog passed to IInterpreterResponses.requestModalResponse. isQuestion and
 * hasCancel together select the buttons; for example, a question with cancel needs Yes-No-Cancel.
 */
public interface IModalDialogInfo {

    /**
     * Gets true if this is a Question Dialog, false if it is an Information Dialog.
     * @return true if this is a Question Dialog, false if it is an Information Dialog.
     */
    boolean isQuestion();

    /**
     * Does this Modal dialog have a 'cancel' option? For example, "Yes-No-Cancel" requires 'true';
     * "OK" only requires 'false'.
     * @return boolean of result.
     */
    boolean hasCancel();

    /**
     * Gets the severity of the modal dialog -- to indicate simple info, warning, or error.
     * @return The severity code.
     */
    int getSeverity();

    /**
     * Gets the title of the Modal dialog that is about to be presented.
     * @return The title of the Modal dialog.
     */
    String getTitle();

    /**
     * Gets the message that is used in the Modal dialog that is about to be presented.
     * @return The message of the Modal dialog.
     */
    String getMessage();

}

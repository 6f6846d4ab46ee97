/*
 * Checked exception that pairs its message with a DialogType; the one-argument constructor
 * defaults the type to ERROR.
 */
package it.brasabex.mobipos_order.utils;

import it.brasabex.mobipos_order.evalue.DialogType;

public class MessageException extends Exception {
    
    private final DialogType dialogType;
    
    public MessageException(String message) {
        this(message, DialogType.ERROR);
    }
    
    public MessageException(String message, DialogType dialogType) {
        super(message);
        this.dialogType = dialogType;
    }
    
    public DialogType getDialogType() {
        return dialogType;
    }
}

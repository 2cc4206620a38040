package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.preferences.PPC_Radio;

import org.eclipse.swt.widgets.Composite;

/**
 * Preference controller to set the default layout position of the vis palette
 */
public class PPC_VisPaletteLayout extends PPC_Radio {
    
    
    /**
     * Constructor
     */
    public PPC_VisPaletteLayout(){
        super();
        prefName = "IDLDT_VISMGR_LAYOUT_PALETE_SIDE";
    }
    /**
     * Creates two radio buttons
     */
    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        // The buttons are added in this order, Left then Right, once the superclass control has
        // been built.
        createRadioButton(radioBase, Messages.PPC_Left);
        createRadioButton(radioBase, Messages.PPC_Right);
    }
}

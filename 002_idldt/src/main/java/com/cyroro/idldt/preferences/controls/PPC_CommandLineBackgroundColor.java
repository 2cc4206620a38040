/*
 * Builds a row with a label, a color button and a "use system default" checkbox for the command
 * line background color. It loads both values from the UI preference store and writes them back in
 * performOk. The color button is enabled only while the checkbox is clear, and createControl,
 * performDefaults and the checkbox listener each keep that rule. createControl must run before
 * performDefaults or performOk, because it sets the store and the widgets they use.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.preferences.ColorButton;
import com.cyroro.idldt.preferences.IPrefPageControl;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * preference controller for the command line background color
 */
public class PPC_CommandLineBackgroundColor implements IPrefPageControl{

    ColorButton colorButton;
    Button useBackgroundButton;
    private IPreferenceStore prefStore;

    /**
     * Create the page containing options on controlling the color of the command
     * line
     * 
     * @param parent
     *            parent composite
     */
    public void createControl(Composite parent) {
        // The store is fetched here and nowhere else, so performDefaults and performOk depend on
        // createControl having run.
        prefStore = UIPreferenceManager.getPreferenceStore();
        Composite base = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        // Three columns hold the label, the color button and the checkbox, while the composite
        // itself spans two columns of the parent grid.
        gridLayout.numColumns = 3;
        base.setLayout(gridLayout);
        GridData data;
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = true;
        base.setLayoutData(data);

        Label label = new Label(base, SWT.LEFT);
        label.setText(Messages.PrefPage_BackgroundColor);
        colorButton = new ColorButton(base, SWT.CENTER);
        // PreferenceConverter reads the RGB stored under this key.
        colorButton.setColor(PreferenceConverter.getColor(prefStore,
                "IDLDT_COMMAND_LINE_BACKGROUND_COLOR"));
        colorButton.addListener(SWT.Selection, new ColorButtonListener());

        useBackgroundButton = new Button(base, SWT.CHECK);
        data = new GridData();
        data.horizontalIndent = 5;
        useBackgroundButton.setLayoutData(data);
        useBackgroundButton.setText(Messages.PrefPage_UseSystemDefault);
        useBackgroundButton
        .setSelection(prefStore
                .getBoolean("IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR"));
        useBackgroundButton.addListener(SWT.Selection,
                new UseBackgroundButtonListener());
        // Starts in the same state the checkbox listener keeps: checked means the color cannot be
        // picked.
        colorButton.setEnabled(! useBackgroundButton.getSelection());
    }

    /**
     * Disables the color button whenever the system default checkbox is checked and enables it
     * when cleared.
     */
    class UseBackgroundButtonListener implements Listener {
        public void handleEvent(Event event) {
            boolean useSysDef = useBackgroundButton.getSelection();
            colorButton.setEnabled(!useSysDef);
        }
    }

    /**
     * Opens a ColorDialog seeded with the current color; open returns null on cancel, which leaves
     * the button's color as it was.
     */
    class ColorButtonListener implements Listener {
        public void handleEvent(Event event) {
            ColorDialog clrDlg = new ColorDialog(colorButton.getShell());
            clrDlg.setRGB(colorButton.getRGB());
            RGB rgb = clrDlg.open();
            if (rgb != null) {
                colorButton.setColor(rgb);
            }
        }
    }

    /**
     * Refresh to default values
     */
    public void performDefaults() {
        boolean val = prefStore
                .getDefaultBoolean("IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR");
        // Only the widgets are reset to the store defaults; nothing is written until performOk.
        useBackgroundButton.setSelection(val);
        colorButton.setColor(PreferenceConverter.getDefaultColor(prefStore,
                "IDLDT_COMMAND_LINE_BACKGROUND_COLOR"));
        colorButton.setEnabled(!val);
    }
    @Override
    public void performOk() {
        // Both values are saved together, so a picked color is kept even while the system default
        // is in use.
        prefStore.setValue("IDLDT_COMMAND_LINE_USE_DEFAULT_BGCOLOR", useBackgroundButton.getSelection());
        PreferenceConverter.setValue(prefStore,
                "IDLDT_COMMAND_LINE_BACKGROUND_COLOR", colorButton.getRGB());
    }
    
    public String[] getPrefName() {
        //not implemented
        return new String[]{""};
    }
    public String[] getValue() {
        // not implemented
        return null;
    }
    public void setValue(Object[] value) {
        //not implemented
    }

}

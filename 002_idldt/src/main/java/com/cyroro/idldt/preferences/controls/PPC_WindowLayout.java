/*
 * Edits the default graphics window size: a quarter-screen checkbox plus width and height text
 * fields of at most four characters each. These map to three preference keys that contain "WIN" on
 * Windows and "X" elsewhere. setValue loads values and records the first non-null value of each
 * field as a baseline, and getPrefName returns a key only where the field has no baseline or
 * differs from it. performOk writes all three values and makes them the new baselines. The size
 * fields are disabled while the checkbox is checked, and typing is limited to digits, backspace
 * and delete except while setFlag marks a programmatic update.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.internal.ui.Messages;
import com.cyroro.idldt.preferences.IPrefPageControl;
import com.cyroro.idldt.ui.UIPreferenceManager;
import com.cyroro.jdml.PlatformSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Enter the window size to be displayed by default
 */
public class PPC_WindowLayout implements IPrefPageControl{

    /**
     * preference names for the 'quarter screen' option, the width and the height
     */
    protected String[] prefName;
    /**
     * Labels for the GUI components
     */
    protected String[] labelText;
    Button button;
    Text widthText;
    Text heightText;
    private Composite sizeBase;

    private int numCols = 4;    // number of digits allowed in each text field
    /**
     * Baselines by key index (0 quarter screen as "1" or "0", 1 width, 2 height), meaningful only
     * where the matching initialValueFlag entry is true.
     */
    private String[] initialValue;
    private boolean[] initialValueFlag;
    /**
     * True while code itself sets field text, so TextVerifyListener lets that text through
     * unchecked.
     */
    boolean setFlag;
    
    /**
     * constructor
     */
    public PPC_WindowLayout(){
        // For example, on Windows the keys become IDL_GR_WIN_QSCREEN, IDL_GR_WIN_WIDTH and
        // IDL_GR_WIN_HEIGHT.
        String platform = "X";
        if (PlatformSupport.isWindows()) {
            platform = "WIN";
        }
        
        prefName = new String[] {
                "IDL_GR_" + platform
                        + "_QSCREEN",
                "IDL_GR_" + platform
                        + "_WIDTH",
                "IDL_GR_" + platform
                        + "_HEIGHT"
                };

        // Indices 0 to 2 label the checkbox, width and height; index 3 is the heading shown above
        // the size row.
        labelText = new String[] { Messages.PPC_WindowLayout_QScreenSize,
                Messages.PPC_WindowLayout_Width,
                Messages.PPC_WindowLayout_Height,
                Messages.PPC_WindowLayout_DefaultSize
                };
        // Both arrays have one slot per key (three), and no baseline exists until setValue or
        // performOk records one.
        initialValue = new String[prefName.length];
        initialValueFlag = new boolean[prefName.length];
    	for(int i = 0;i < initialValueFlag.length;i++) {
    		initialValueFlag[i] = false;
    	}
    }

    /**
     * Creates to GUI to set the prefName property
     */
    public void createControl(Composite parent) {

        Composite base = new Composite(parent, SWT.NONE);
        GridData data;
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.horizontalSpan = 2;
        base.setLayoutData(data);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginWidth = 0;
        base.setLayout(gridLayout);
        Label label = new Label(base, SWT.NONE);
        label.setText(labelText[3]);
        sizeBase = new Composite(base, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.horizontalSpacing = 20;
        sizeBase.setLayout(gridLayout);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        sizeBase.setLayoutData(data);
        Composite widthBase = new Composite(sizeBase, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        widthBase.setLayout(gridLayout);
        widthText = new Text(widthBase, SWT.SINGLE | SWT.BORDER);
        data = new GridData();
        data.horizontalAlignment = SWT.LEFT;
        data.grabExcessHorizontalSpace = false;
        // The GC is used only to read font metrics and is disposed at once.
        GC gc = new GC(widthText);
        FontMetrics fm = gc.getFontMetrics();
        gc.dispose();
        // The hint is four average character widths passed through computeSize, which adds the
        // border trim, so the field is sized for four digits.
        data.widthHint = widthText.computeSize(numCols
                * fm.getAverageCharWidth(), widthText.getLineHeight()).x;
        widthText.setTextLimit(numCols);
        widthText.setLayoutData(data);
        Label widthLabel = new Label(widthBase, SWT.NONE);
        widthLabel.setText(labelText[1]);
        Composite heightBase = new Composite(sizeBase, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        heightBase.setLayout(gridLayout);
        heightText = new Text(heightBase, SWT.SINGLE | SWT.BORDER);
        data = new GridData();
        // Unlike the width field, the height field fills and grabs spare space.
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        gc = new GC(heightText);
        fm = gc.getFontMetrics();
        gc.dispose();
        data.widthHint = heightText.computeSize(numCols
                * fm.getAverageCharWidth(), heightText.getLineHeight()).x;
        heightText.setTextLimit(numCols);
        heightText.setLayoutData(data);
        Label heightLabel = new Label(heightBase, SWT.NONE);
        heightLabel.setText(labelText[2]);
        // The checkbox is the third column of sizeBase, after the width and height groups.
        button = new Button(sizeBase, SWT.CHECK);
        button.setText(labelText[0]);
        button.addSelectionListener(new ButtonListener());
        widthText.addVerifyListener(new TextVerifyListener());
        heightText.addVerifyListener(new TextVerifyListener());
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
     */
    public String[] getPrefName() {
        String currentValue;
        // Each slot starts as "" and is replaced by its key only when that field counts as
        // changed.
        String names[] = new String[prefName.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = "";
        }

        int pos = 0;
        // The checkbox is turned into "1" or "0" so it compares with a baseline in the same form.
        currentValue = (button.getSelection() ? "1" : "0");
        if (!(initialValueFlag[pos] && currentValue.equals(initialValue[pos]))) {
            names[pos] = prefName[pos];
        }

        pos = 1;
        currentValue = widthText.getText();
        // For example, with a width baseline of "640", text "800" reports the width key and text
        // "640" leaves "".
        if (!(initialValueFlag[pos] && currentValue.equals(initialValue[pos]))) {
            names[pos] = prefName[pos];
        }
        
        pos = 2;
        currentValue = heightText.getText();
        if (!(initialValueFlag[pos] && currentValue.equals(initialValue[pos]))) {
            names[pos] = prefName[pos];
        }
        return names;
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#setValue(java.lang.Object[])
     */
    public void setValue(Object[] value) {
        // Only an array with exactly one entry per key is applied; anything else leaves the
        // widgets untouched.
        if (value == null || value.length != prefName.length) {
            return;
        }
        try {
            // A nonzero number or "true" (as the store holds the default) checks the box, "false"
            // clears it; a null or other non-numeric entry clears it without recording a baseline.
            String qscreen = (String) value[0];
            button.setSelection("true".equals(qscreen) || !"false".equals(qscreen) && Integer.parseInt(qscreen) != 0); //$NON-NLS-1$ //$NON-NLS-2$
            // The baseline is taken only on the first successful load; later loads keep it, and
            // only performOk replaces it.
            if(!initialValueFlag[0]) {
            	initialValue[0] = (button.getSelection() ? "1" : "0");
            	initialValueFlag[0] = true;
            }
        } catch (NumberFormatException e) {
            button.setSelection(false);
        }
        // Raised around setText so the verify listener does not reject stored text.
        setFlag = true;
        // A null width clears the field without recording a baseline, so getPrefName keeps
        // reporting the key until a non-null load or performOk.
        if (value[1] == null) {
            widthText.setText("");
        } else {
            widthText.setText((String) value[1]);
            if (!initialValueFlag[1]) {
                // The baseline is read back from the widget so getPrefName compares against
                // exactly what the field shows.
                initialValue[1] = widthText.getText();
                initialValueFlag[1] = true;
            }
        }
        setFlag = false;
        setFlag = true;
        if (value[2] == null) {
            heightText.setText("");
        } else {
            heightText.setText((String) value[2]);
            if (!initialValueFlag[2]) {
                initialValue[2] = heightText.getText();
                initialValueFlag[2] = true;
            }
        }
        setFlag = false;
        
        // Field enablement is refreshed to match the loaded checkbox state.
        boolean selected = button.getSelection();
        widthText.setEnabled(!selected);
        heightText.setEnabled(!selected);
    }

    /**
     * @see com.cyroro.idldt.preferences.IPrefPageControl#getValue()
     */
    public String[] getValue() {
        // Values come back in key order, using the same "1"/"0" form as performOk.
        String QScreenVal = (button.getSelection() ? "1" : "0");
        String wVal = widthText.getText();
        String hVal = heightText.getText();
        return new String[]{QScreenVal, wVal, hVal};
    }

    /**
     * Save contents 
     */
    public void performOk() {
        // Every value is written, even an empty width or height, and each baseline is reset so
        // getPrefName reports no change until the user edits again.
        String QScreenVal = (button.getSelection() ? "1" : "0");
        UIPreferenceManager.getPreferenceStore().setValue(prefName[0], QScreenVal);
        initialValue[0] = QScreenVal;
        initialValueFlag[0] = true;
        String wVal = widthText.getText();
        UIPreferenceManager.getPreferenceStore().setValue(prefName[1], wVal);
        initialValue[1] = wVal;
        initialValueFlag[1] = true;
        String hVal = heightText.getText();
        UIPreferenceManager.getPreferenceStore().setValue(prefName[2], hVal);
        initialValue[2] = hVal;
        initialValueFlag[2] = true;
    }

    /**
     * Reload the preferences store to default values
     */
    public void performDefaults() {
        int i;
        String str;
        // setFlag lets default strings into the fields without passing the digit check; baselines
        // are left as they were.
        setFlag = true;
        // The quarter-screen default is "true" or an int; any nonzero value checks the box.
        i = UIPreferenceManager.getPreferenceStore().getDefaultInt(prefName[0]);
        // For example, a default of "1" checks the box through the int test, "true" through the
        // boolean test, and "0" leaves it clear.
        button.setSelection(i != 0 || UIPreferenceManager.getPreferenceStore().getDefaultBoolean(prefName[0]));
        str = UIPreferenceManager.getPreferenceStore().getDefaultString(
                prefName[1]);
        widthText.setText(str);
        str = UIPreferenceManager.getPreferenceStore().getDefaultString(
                prefName[2]);
        heightText.setText(str);
        setFlag = false;
        boolean selected = button.getSelection();
        widthText.setEnabled(!selected);
        heightText.setEnabled(!selected);
    }

    /**
     * Button listener
     */
    class ButtonListener implements SelectionListener {
        public void widgetDefaultSelected(SelectionEvent e) {
            // do nothing right now
        }

        /**
         * Checking the box disables both size fields, and clearing it enables them.
         */
        public void widgetSelected(SelectionEvent e) {
            boolean selected = button.getSelection();
            widthText.setEnabled(!selected);
            heightText.setEnabled(!selected);
        }
    }

    /**
     *  verify that all text is numbers
     */
    class TextVerifyListener implements VerifyListener {
        public void verifyText(VerifyEvent e) {
            // Programmatic updates skip all checks.
            if (setFlag) {
                return;
            }
            // e.character is the typed character, so any single digit is accepted.
            if (e.character >= '0' && e.character <= '9') {
                return;
            }
            // Backspace and delete (127) must pass, or the user could not erase digits.
            if (e.character == '\b' || e.character == 127) {
                return;
            }
            // Any other input, such as a letter or a minus sign, is vetoed.
            e.doit = false;
        }
    }
}

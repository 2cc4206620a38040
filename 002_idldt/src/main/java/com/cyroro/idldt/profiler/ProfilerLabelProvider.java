/*
 * Renders each profiler table cell. Name, count and the four time columns get text, the count and
 * time columns get a proportional bar image, and system routine names get an italic font. Bars are
 * scaled against the maxima held in the shared RoutineList, so those must be current before the
 * table repaints. All bar images are built up front in the constructor. They are released in
 * dispose along with the colors and the lazily created italic font. Times are multiplied by 1000
 * while millisecond mode is on, and setUnits switches the mode and relabels the column headers.
 */
package com.cyroro.idldt.profiler;

import com.cyroro.idldt.ui.Messages;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ProfilerLabelProvider implements ITableLabelProvider,
        ITableFontProvider {
	
    /**
     * When this is null, all three cell methods return null.
     */
    private ProfilerView m_view = null;

    private final Color colorGreen;
    private final Color colorOrange;
    private final Color colorBlue;
    /**
     * Serves as both the number of prebuilt images per color and the largest bar index, plus one.
     */
    private static final int barWidth = 50;
    private boolean isMillisecond = true;

    private NumberFormat numberFormatter;

    private Image[] imageGreen = new Image[barWidth];
    private Image[] imageOrange = new Image[barWidth];
    private Image[] imageBlue = new Image[barWidth];

    private Font fontItalic = null;

    /**
     * The natural log of 10, used to turn Math.log into a base-10 logarithm.
     */
    private static final double LN10 = 2.302585092994046;

    private RoutineList routineList;

    public ProfilerLabelProvider(ProfilerView view, RoutineList rList) {
        colorGreen = new Color(Display.getCurrent(), 153, 255, 153);
        colorOrange = new Color(Display.getCurrent(), 255, 204, 51);
        colorBlue = new Color(Display.getCurrent(), 153, 204, 255);
        m_view = view;
        // One formatter is shared by all cells, and getColumnText resets its fraction digits on
        // each call.
        numberFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
        // Grouping is off, so 12345.6 is shown without a thousands separator.
        numberFormatter.setGroupingUsed(false);
        routineList= rList;

        // Each image is 52 by 15 pixels. Image i has its leftmost i+2 pixels filled, so index 0
        // shows a 2-pixel bar and index 49 shows a 51-pixel bar.
        Rectangle rect = new Rectangle(0, 0, 52, 15);
        for (int i = 0; i < barWidth; i++) {
            imageGreen[i] = new Image(Display.getCurrent(), rect);
            GC gc = new GC(imageGreen[i]);
            gc.setBackground(colorGreen);
            gc.fillRectangle(0, 0, i + 2, 15);
            // Each GC is disposed right after its fill so no graphics context outlives this loop.
            gc.dispose();

            imageOrange[i] = new Image(Display.getCurrent(), rect);
            gc = new GC(imageOrange[i]);
            gc.setBackground(colorOrange);
            gc.fillRectangle(0, 0, i + 2, 15);
            gc.dispose();

            imageBlue[i] = new Image(Display.getCurrent(), rect);
            gc = new GC(imageBlue[i]);
            gc.setBackground(colorBlue);
            gc.fillRectangle(0, 0, i + 2, 15);
            gc.dispose();
        }
    }
    
    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        Routine routine = (Routine) element;
        Image image = null;

        double time;
        int count, width;

        if (m_view == null) {
            return null;
        }

        switch (columnIndex) {
       
        case ProfilerConst.COLUMN_COUNT:
        	   // A zero maximum skips the bar, which avoids dividing by zero.
        	   if (routineList.maxCount == 0) {
                   break;
               }
               count = routine.getCount();
               // Example: count 30 with maxCount 120 gives 50 * 0.25 = 12.5, which truncates to 12
               // and selects imageGreen[11].
               width = (int) ((float) barWidth * ((float) count / (float)routineList.maxCount));

               // The clamp covers a count that exceeds the stored maximum.
               if (width > barWidth) {
                   width = barWidth;
               }

               // A share too small to reach width 1 gets no image. Width w uses image w-1.
               image = width > 0 ? imageGreen[width - 1] : null;
               break;
               
            case ProfilerConst.COLUMN_TIME_SELF:
            		if(routineList.maxTimeSelf == 0.0){
            			break;
            		}
                    time = routine.getTimeSelf();

            		
                    // Example: a self time of 0.3 against a maximum of 1.2 gives 12.5, which
                    // truncates to 12 and selects imageOrange[11].
                    width = (int) (time * barWidth / routineList.maxTimeSelf);

                    if (width > barWidth) {
                        width = barWidth;
                    }

                    image = width > 0 ? imageOrange[width - 1] : null;
                    break;
                    
            case ProfilerConst.COLUMN_TIME_CHILDREN:
            	if(routineList.maxTimeChildren == 0.0){
            		break;
            	}
                time = routine.getTimeChildren();

            	
                width = (int) (time * barWidth / routineList.maxTimeChildren);

                if (width > barWidth) {
                    width = barWidth;
                }

                image = width > 0 ? imageBlue[width - 1] : null;
                break;
                
            case ProfilerConst.COLUMN_TIME_SELF_HIT:
            	if(routineList.maxTimeSelfHit == 0.0){
            			break;
            		}
                count = routine.getCount();
                // A zero count skips the bar, which keeps the per-hit division from dividing by
                // zero.
                if (count == 0) {
                    break;
                }
                time = routine.getTimeSelf() / count;

                // The per-hit time is scaled against its own maximum, not against the total
                // self-time maximum.
                width = (int) (time * barWidth / routineList.maxTimeSelfHit);

                if (width > barWidth) {
                    width = barWidth;
                }

                image = width > 0 ? imageOrange[width - 1] : null;
                break;
                
            case ProfilerConst.COLUMN_TIME_CHILDREN_HIT:
            	if(routineList.maxTimeChildrenHit == 0.0){
            			break;
            		}
                count = routine.getCount();
                if (count == 0) {
                    break;
                }
                // This case mirrors the self-per-hit case but uses child time and the blue bar
                // set.
                time = routine.getTimeChildren() / count;

                width = (int) (time * barWidth / routineList.maxTimeChildrenHit);

                if (width > barWidth) {
                    width = barWidth;
                }

                image = width > 0 ? imageBlue[width - 1] : null;
                break;
            default:
            	break;
        }
        return image;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        Routine routine = (Routine) element;
        // This empty label is returned for column 0 and for any cell left blank below.
        String label = ""; //$NON-NLS-1$
        int count;

        double time = -1;
        int digits;

        if (m_view == null) {
        	return null;
        }

        switch (columnIndex) {
            case ProfilerConst.COLUMN_NAME:
                label = routine.getName();
                break;

            case ProfilerConst.COLUMN_COUNT:
            	count = routine.getCount();
                // A zero count shows as blank rather than "0".
                if (count > 0) {
                    label = String.valueOf(count);
                }
                break;

            case ProfilerConst.COLUMN_TIME_SELF:
            case ProfilerConst.COLUMN_TIME_SELF_HIT:
            case ProfilerConst.COLUMN_TIME_CHILDREN:
            case ProfilerConst.COLUMN_TIME_CHILDREN_HIT:
            	count = routine.getCount();
                // All four time columns stay blank for zero-count routines, which also keeps the
                // per-hit divisions from dividing by zero.
                if (count == 0) {
                    break;
                }
                switch (columnIndex) {
                    case ProfilerConst.COLUMN_TIME_SELF:
                        time = routine.getTimeSelf();
                        break;
                    case ProfilerConst.COLUMN_TIME_SELF_HIT:
                        time = routine.getTimeSelf() / count;
                        break;
                    case ProfilerConst.COLUMN_TIME_CHILDREN:
                        time = routine.getTimeChildren();
                        break;
                    case ProfilerConst.COLUMN_TIME_CHILDREN_HIT:
                        time = routine.getTimeChildren() / count;
                        break;
					default:
						break;
                }
                if (isMillisecond) {
                    time = time * 1000;
                }
                // roughly four significant digits
                digits = 4 - (int) (Math.log(time) / LN10);
                // The caps stop tiny values from getting long fractions. In ms mode, 0.0005 gives
                // log10 of about -3.3, which truncates to -3, so digits = 7, capped to 4. Example:
                // 12.345 ms gives 4 - 1 = 3 digits, shown as "12.345".
                if (isMillisecond) {
                    if (digits > 4) {
                        digits = 4;
                    }
                } else {
                    if (digits > 7) {
                        digits = 7;
                    }
                }
                // Setting both bounds fixes the fraction to exactly digits places and pads with
                // zeros, so 2.5 at 3 digits shows as "2.500".
                numberFormatter.setMinimumFractionDigits(digits);
                numberFormatter.setMaximumFractionDigits(digits);
                label = numberFormatter.format(time);
                break;
			default:
				break;
        }
        return label;
    }

    public boolean getUnits() {
        return isMillisecond;
    }

    /**
     * This only changes the flag and the header texts. Cell text already drawn keeps the old unit
     * until the viewer relabels its rows.
     */
    public void setUnits(boolean units) {
        isMillisecond = units;
        String sUnit = units ? "(ms)" : "(sec)"; //$NON-NLS-1$ //$NON-NLS-2$

        // The view's viewer and its table columns must already exist. Only the four time headers
        // get the unit suffix.
        Table table = m_view.getViewer().getTable();
        TableColumn tc = table.getColumn(ProfilerConst.COLUMN_NAME);
        tc.setText(Messages.ProfilerTable_Routine);
        tc.setToolTipText(Messages.ProfilerTable_RoutineTooltip);

        tc = table.getColumn(ProfilerConst.COLUMN_COUNT);
        tc.setText(Messages.ProfilerTable_Count);
        tc.setToolTipText(Messages.ProfilerTable_CountTooltip);

        tc = table.getColumn(ProfilerConst.COLUMN_TIME_SELF);
        tc.setText(Messages.ProfilerTable_TimeSelf + sUnit);
        tc.setToolTipText(Messages.ProfilerTable_TimeSelfTooltip);

        tc = table.getColumn(ProfilerConst.COLUMN_TIME_SELF_HIT);
        tc.setText(Messages.ProfilerTable_TimePerHit + sUnit);
        tc.setToolTipText(Messages.ProfilerTable_TimePerHitTooltip);

        tc = table.getColumn(ProfilerConst.COLUMN_TIME_CHILDREN);
        tc.setText(Messages.ProfilerTable_TimeSub + sUnit);
        tc.setToolTipText(Messages.ProfilerTable_TimeSubTooltip);

        tc = table.getColumn(ProfilerConst.COLUMN_TIME_CHILDREN_HIT);
        tc.setText(Messages.ProfilerTable_TimeSubPerHit + sUnit);
        tc.setToolTipText(Messages.ProfilerTable_TimeSubPerHitTooltip);
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public void dispose() {
        // This releases the three colors and all 150 prebuilt images, after which the provider
        // must not draw again.
        colorGreen.dispose();
        colorOrange.dispose();
        colorBlue.dispose();
        for (int i = 0; i < barWidth; i++) {
            imageGreen[i].dispose();
            imageOrange[i].dispose();
            imageBlue[i].dispose();
        }
        if (fontItalic != null) {
            fontItalic.dispose();
        }
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Returning false tells the viewer that no element property change affects these labels.
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }

    @Override
    public Font getFont(Object element, int columnIndex) {
        Routine routine = (Routine) element;
        if (m_view == null) {
            return null;
        }
        if (columnIndex == ProfilerConst.COLUMN_NAME && routine.getIsSystem()) {
            // The italic font is built once from the table's first font data and then reused for
            // every system name until dispose.
            if (fontItalic == null) {
                Table table = m_view.getViewer().getTable();
                Font font = table.getFont();
                FontData[] fontData = font.getFontData();
                FontData fontData1 = fontData[0];
                fontData1.setStyle(SWT.ITALIC);
                fontItalic = new Font(Display.getCurrent(), fontData1);
            }
            return fontItalic;
        }
        return null;
    }

}

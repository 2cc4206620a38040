/*
 * Renders the rows currently in the profiler table, after filtering and sorting, as fixed-width
 * text in a StyledText parented to the view's shell, ready to print, copy or save. The constructor
 * does all the layout. It writes a bold header line from the column titles and then one line per
 * row, following the table's current column order, with system routine names in italics. Each
 * instance serves one operation, and callers dispose it afterward to release the widget. The last
 * save folder is kept in a static field shared across instances.
 */
package com.cyroro.idldt.profiler;

import com.cyroro.idldt.actions.OpenLocalFileAction;
import com.cyroro.idldt.ui.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextPrintOptions;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;

public class ProfilerText {

    private ProfilerView m_view;
    private StyledText m_text;

    /**
     * This is seeded from OpenLocalFileAction on the first save and then keeps the last chosen
     * folder for later instances.
     */
    private static String m_filterPath = null;

    public ProfilerText(IViewPart view) {
        m_view = (ProfilerView) view;

        TableViewer tv = m_view.getViewer();
        Table table = tv.getTable();
        int count = table.getItemCount();

        Shell shell = m_view.getSite().getShell();
        m_text = new StyledText(shell, SWT.MULTI);

        // character width of each column, indexed by column number
        int[] widths = { 0, 40, 10, 15, 15, 15, 15 };
        // 40 + 10 + 4 * 15 gives a 110-character row. The extra 3 only enlarge the initial
        // capacity, which later holds the line delimiter.
        int size = widths[ProfilerConst.COLUMN_NAME]
                + widths[ProfilerConst.COLUMN_COUNT]
                + widths[ProfilerConst.COLUMN_TIME_SELF]
                + widths[ProfilerConst.COLUMN_TIME_SELF_HIT]
                + widths[ProfilerConst.COLUMN_TIME_CHILDREN]
                + widths[ProfilerConst.COLUMN_TIME_CHILDREN_HIT] + 3;
        StringBuffer buffer = new StringBuffer(size);
        for (int i = 0; i < size - 3; i++) {
            buffer.append(' ');
        }

        // This maps display position to column index, so the text follows any user reordering of
        // columns. Display positions 1 to 6 are read, so column 0 is expected to stay first.
        int[] indices = table.getColumnOrder();
        int curPosition = 0;

        for (int col = ProfilerConst.COLUMN_NAME; col < ProfilerConst.COLUMN_TIME_CHILDREN_HIT + 1; col++) {
            TableColumn tc = table.getColumn(indices[col]);
            String label = tc.getText();
            int len = label.length();
            // Each field holds width-1 characters plus one separating space, and longer text is
            // truncated. Example: a 5-character title in the 10-wide count column is right-aligned
            // 4 spaces in.
            int w = widths[indices[col]] - 1;
            if (len > w) {
                len = w;
            }
            int index = curPosition;
            if (indices[col] != ProfilerConst.COLUMN_NAME) {
                index += w - len;
            }
            for (int i = 0; i < len; i++) {
                buffer.setCharAt(index + i, label.charAt(i));
            }
            curPosition += w + 1;
        }

        // Copy the header
        String crlf = m_text.getLineDelimiter();
        // The delimiter is appended past the 110 padded characters and stays in the buffer for
        // every data row.
        buffer.append(crlf);
        m_text.append(buffer.toString());
        // Bold covers the whole header, delimiter included.
        StyleRange style = new StyleRange(0, m_text.getCharCount(), null, null,
                SWT.BOLD);
        m_text.setStyleRange(style);
        int nameStart = 0;

        for (int item = 0; item < count; item++) {
            Routine routine = (Routine) tv.getElementAt(item);
            curPosition = 0;
            // Only the padded area is blanked, so each row reuses the delimiter already at the
            // buffer's end.
            for (int i = 0; i < size - 3; i++) {
                buffer.setCharAt(i, ' ');
            }
            for (int col = ProfilerConst.COLUMN_NAME; col < ProfilerConst.COLUMN_TIME_CHILDREN_HIT + 1; col++) {
                TableItem tableItem = table.getItem(item);
                String label = tableItem.getText(indices[col]);
                int len = label.length();
                int w = widths[indices[col]] - 1;
                if (len > w) {
                    len = w;
                }
                int index = curPosition;
                if (indices[col] == ProfilerConst.COLUMN_NAME) {
                    // This is an absolute offset in the text: the length before this row is
                    // appended, plus the name's offset within the row.
                    nameStart = m_text.getCharCount() + index;
                } else {
                    index += w - len;
                }
                for (int i = 0; i < len; i++) {
                    buffer.setCharAt(index + i, label.charAt(i));
                }
                curPosition += w + 1;
            }
            m_text.append(buffer.toString());
            if (routine.getIsSystem()) {
                // The italic range spans the full 40-character name field, not just the name's
                // length.
                style = new StyleRange(nameStart,
                        widths[ProfilerConst.COLUMN_NAME], null, null,
                        SWT.ITALIC);
                m_text.setStyleRange(style);
            }
        }
    }

    public void print() {
        Shell shell = m_view.getSite().getShell();
        PrintDialog dialog = new PrintDialog(shell);
        PrinterData printerData;
        // Cancelling the dialog returns before any printer is created.
        if ((printerData = dialog.open()) == null) {
            return;
        }

        Printer printer = new Printer(printerData);
        // This first job exists only to measure a character on the printer.
        if (printer.startJob(Messages.ProfilerPrintAction_Header)) {
            Rectangle rect = printer.getBounds();
            Point dpi = printer.getDPI();
            GC gc = new GC(printer);
            Font measureFont = new Font(printer, "Courier New", 10, SWT.NORMAL); //$NON-NLS-1$
            gc.setFont(measureFont);
            int charWidth = gc.stringExtent(" ").x; //$NON-NLS-1$
            // 7+15+15+15+15+40+3 sums to the 110-character row, and 2 * dpi.x leaves about an inch
            // on each side. Example: with 3900 usable pixels and a 50-pixel space, 10 * 3900 / (50
            // * 110) = 7 points.
            int pointSize = 10 * (rect.width - 2 * dpi.x)
                    / ((charWidth) * (7 + 15 + 15 + 15 + 15 + 40 + 3));
            if (pointSize < 6) {
                pointSize = 6;
            }
            if (pointSize > 12) {
                pointSize = 12;
            }
            gc.dispose();
            measureFont.dispose();
            // The print runnable starts its own job, so the measuring job is cancelled here.
            printer.cancelJob();

            Font font = new Font(shell.getDisplay(), "Courier New", pointSize, //$NON-NLS-1$
                    SWT.NORMAL);
            m_text.setFont(font);

            StyledTextPrintOptions options = new StyledTextPrintOptions();
            options.printTextFontStyle = true;
            // The tabs split the header and footer into left, center and right parts, and
            // StyledText replaces <page> with the page number.
            options.header = "\t" + Messages.ProfilerPrintAction_Header + "\t"; //$NON-NLS-1$ //$NON-NLS-2$
            options.footer = DateFormat.getDateTimeInstance().format(new Date()) + "\t\t<page>"; //$NON-NLS-1$
            options.jobName = Messages.ProfilerPrintAction_Header;
            Runnable printRunnable = m_text.print(printer, options);
            // The runnable prints synchronously here, so the font can be disposed right after it.
            printRunnable.run();
            font.dispose();
        }
        // The printer is disposed whether or not the job started.
        printer.dispose();
    }

    public void copy() {
        Shell shell = m_view.getSite().getShell();
        // The font is set before copying so the rich-text clipboard data carries a small
        // monospaced font. The plain text is unaffected.
        Font font = new Font(shell.getDisplay(), "Courier New", 7, SWT.NORMAL); //$NON-NLS-1$
        m_text.setFont(font);
        m_text.selectAll();
        m_text.copy();
        font.dispose();
    }

    public void save() {
        if (m_filterPath == null) {
            m_filterPath = OpenLocalFileAction.getFilterPath();
        }

        Shell shell = m_view.getSite().getShell();
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setFilterPath(m_filterPath);
        dialog.setFileName("IDLProfiler.txt"); //$NON-NLS-1$
        // With overwrite on, the dialog asks before replacing an existing file.
        dialog.setOverwrite(true);
        String path;
        if ((path = dialog.open()) != null) {
            // The chosen folder is remembered for the next save in any instance.
            m_filterPath = dialog.getFilterPath();
            File file = new File(path);
            try {
                FileOutputStream fout = new FileOutputStream(file);
                PrintStream ps = new PrintStream(fout);
                // PrintStream writes with the platform's default charset.
                ps.print(m_text.getText());
                ps.close();
                fout.close();
                // PrintStream hides write failures, so checkError after closing is the only way
                // they surface here.
                if (ps.checkError()) {
                    throw new IOException(file.getPath());
                }
            } catch (Exception e) {
                // Every failure, including the path-only IOException thrown above, is reported
                // through its message in an error box.
                showError(shell, e);
            }
        }
    }

    private void showError(Shell shell, Exception e) {
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setText(Messages.SaveAction_ShowErrorMsgBoxText);
        box.setMessage(Messages.bind(Messages.SaveAction_ShowErrorMsgBoxMessage, e.getMessage()));
        box.open();
    }

    public void dispose() {
        // After this, print, copy and save can no longer be used on this instance.
        m_text.dispose();
    }

}

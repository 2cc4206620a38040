/*
 * Routes IDL process output into an Eclipse message console and keeps that console in step with
 * the debug UI's console preferences. The console and its three streams (output, error, echoed
 * input) are created when the object is constructed. setControl then attaches the text widget,
 * applies the current preferences and registers for preference, font and resize events. Text from
 * idlOutput and echoAfterPrompt is printed through a short-lived thread, and resizes send the size
 * in characters to the IDL command layer. Two pattern listeners turn file references in IDL
 * messages into hyperlinks.
 */
package com.cyroro.idldt.outputlog;

import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.utils.Rectangle;
import com.cyroro.idldt.proeditor.pro.ProWordFinder;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IPatternMatchListener;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.console.PatternMatchEvent;
import org.eclipse.ui.console.TextConsole;

public class IDLOutputLog implements IOutputLogHandler, 
                                     ControlListener, 
                                     IPropertyChangeListener
{

  /**
   * Set up by a field initializer, so the console is added to the console manager as soon as an
   * instance exists, before setControl runs; the stream fields below rely on it being set first.
   */
  MessageConsole idlConsole = createConsole();
  // MessageConsole contains IStreams.  Create an output stream
  // for stdout, stderr and stdin messages
  private MessageConsoleStream stdoutStream = idlConsole.newMessageStream();
  /**
   * Separate streams let output, errors and echoed input each have their own color and activation
   * setting.
   */
  private MessageConsoleStream stderrStream = idlConsole.newMessageStream();
  private MessageConsoleStream stdinStream = idlConsole.newMessageStream();

  /**
   * Static so that the static showHelp can reach it; each setControl call replaces it for all
   * instances.
   */
  private static StyledText textControl;
  /**
   * Terminal size in characters. It starts at 80 by 24 and is updated in place by
   * computeConsoleRect.
   */
  private Rectangle consoleRect = new Rectangle(80, 24);

  /**
   * While true, idlOutput drops IDL output; echoAfterPrompt still prints.
   */
  private boolean m_bSuppressOutput;

  private static final String PREF_CONSOLE_WRAP = "Console.wrap"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_WIDTH = "Console.width"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_TAB_WIDTH = "Console.console_tab_width"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_LIMIT_CONSOLE_OUTPUT = "Console.limitConsoleOutput"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_HIGH_WATER_MARK = "Console.highWaterMark"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_LOW_WATER_MARK = "Console.lowWaterMark"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_SYS_OUT_COLOR = "org.eclipse.debug.ui.outColor"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_SYS_IN_COLOR = "org.eclipse.debug.ui.inColor"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_SYS_ERR_COLOR = "org.eclipse.debug.ui.errorColor"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_OPEN_ON_OUT = "DEBUG.consoleOpenOnOut"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_OPEN_ON_ERR = "DEBUG.consoleOpenOnErr"; //$NON-NLS-1$
  private static final String PREF_CONSOLE_BAKGROUND_COLOR = "org.eclipse.debug.ui.consoleBackground";
  private static final String PREF_CONSOLE_FONT = "org.eclipse.debug.ui.consoleFont";
  
  
  /**
   * The control is cast to StyledText. A null control skips the resize listener and F1 help, but
   * the preferences are still applied to the console.
   */
  public void setControl(Control c)
  {
    textControl = (StyledText)c;
    if (textControl != null) {
      // The control notifies us of size changes
      textControl.addControlListener(this);
    }
    IPreferenceStore store = DebugUIPlugin.getDefault().getPreferenceStore();
    store.addPropertyChangeListener(this);
    JFaceResources.getFontRegistry().addListener(this);

    // A fixed width is applied only when the wrap preference is on; otherwise the console keeps
    // its default width.
    if (store.getBoolean(PREF_CONSOLE_WRAP))
      idlConsole.setConsoleWidth(store.getInt(PREF_CONSOLE_WIDTH));
    idlConsole.setTabWidth(store.getInt(PREF_CONSOLE_TAB_WIDTH));

    // Water marks bound the buffered text: once it grows past the high mark, the console trims it
    // back toward the low mark.
    if (store.getBoolean(PREF_CONSOLE_LIMIT_CONSOLE_OUTPUT)) {
      int highWater = store.getInt(PREF_CONSOLE_HIGH_WATER_MARK);
      int lowWater = store.getInt(PREF_CONSOLE_LOW_WATER_MARK);      
      idlConsole.setWaterMarks(lowWater, highWater);
    }

    idlConsole.setFont(JFaceResources.getFont(PREF_CONSOLE_FONT));
    Color color = DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_BAKGROUND_COLOR);
    idlConsole.setBackground(color);
    
    // These decide whether writing to a stream brings the console to the front.
    boolean activateOnOut = store.getBoolean(PREF_CONSOLE_OPEN_ON_OUT);
    stdoutStream.setActivateOnWrite(activateOnOut);
    boolean activateOnErr = store.getBoolean(PREF_CONSOLE_OPEN_ON_ERR);
    stderrStream.setActivateOnWrite(activateOnErr);
    
    // Set the character colors
    color = DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_SYS_OUT_COLOR);
    stdoutStream.setColor(color);

    color = DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_SYS_ERR_COLOR);
    stderrStream.setColor(color);
    
    color = DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_SYS_IN_COLOR);
    stdinStream.setColor(color);
    
    // Needs textControl, so it must run after the control is stored above.
    wireUpF1ContextHelp();
  }
  
  protected void wireUpF1ContextHelp() {
    StyledText styledText = textControl;
    if (styledText == null)
      return;
    styledText.addHelpListener(new HelpListener() {
        public void helpRequested(HelpEvent event) {
          showHelp();
        }
    });
  }

  public static void showHelp() {
    String helpTopic = null;
    // A selection takes priority as the help topic; without one, the word at the caret is used.
    if (textControl.getSelectionCount() > 0) {
      Point selRange = textControl.getSelectionRange();
      helpTopic = textControl.getTextRange(selRange.x, selRange.y);
    }
    if (helpTopic == null) {
      int caretOffset = textControl.getCaretOffset();
      // A caret past the last character gets no word lookup. For example, with 10 characters,
      // caret 10 yields null while caret 9 searches for a word.
      IRegion region = textControl.getCharCount() - 1 < caretOffset ? null : 
        ProWordFinder.findWord(textControl, caretOffset, true);
      // When no word is found, the console view's general help page is shown instead.
      if (region == null || region.getLength() <= 0) {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.cyroro.idldt.ui.view_console");
        return;
      }
      helpTopic = textControl.getTextRange(region.getOffset(), region.getLength());
    }
    IDLHelpUtilities.helpTopic(helpTopic);
  }

  public StyledText getControl()
  {
    return textControl;
  }

  public Rectangle getTTYSize()
  {
    return consoleRect;
  }

  /**
   * Context 0 goes to the output stream; any other value is written as error output.
   */
  public void idlOutput(int context, String s)
  {
    if (!m_bSuppressOutput)
      print((context == 0) ? stdoutStream : stderrStream, s);
  }
  
  public void setSuppressOutput(boolean value)
  {
    m_bSuppressOutput = value;
  }
  
  // Echoes the command on the input stream, preceded by the current prompt if any
  public void echoAfterPrompt(String s)
  {
    // Example: prompt "IDL> " and s ".RESET_SESSION" print "IDL> .RESET_SESSION" plus a newline;
    // with a null prompt only the command and newline are printed.
    String prompt = IPS.proxy().getCurrentPrompt();
    if (prompt == null)
      print(stdinStream, s + '\n');
    else
      print(stdinStream, prompt + s + '\n');
  }
  
  public void transfer(IOutputLogHandler other)
  {
    
  }
  
  public void controlMoved(ControlEvent e)
  {
  }

  /**
   * Starts from 80 by 24. A fixed wrap width sets the columns. With a widget, the rows come from
   * the client height divided by the line height, and without wrap the columns come from the width
   * divided by the average character width. Example: a 640 by 480 area with 8-pixel characters and
   * 16-pixel lines gives 80 by 30.
   */
  public void computeConsoleRect()
  {
    int width = 80;
    int height = 24;
    
    IPreferenceStore store = DebugUIPlugin.getDefault().getPreferenceStore();
    boolean fixedWidth = store.getBoolean(PREF_CONSOLE_WRAP);
    if (fixedWidth) {
      width = store.getInt(PREF_CONSOLE_WIDTH);
    }
    if (textControl != null) {
      org.eclipse.swt.graphics.Rectangle rect = textControl.getClientArea();
      // The GC is made only to measure the font and is disposed right after, releasing its native
      // resources.
      GC gc = new GC(textControl.getParent());
      gc.setFont(textControl.getFont());
      FontMetrics fontMetrics = gc.getFontMetrics();
      if (!fixedWidth)
        width = rect.width / fontMetrics.getAverageCharWidth();
      height = rect.height / fontMetrics.getHeight();
      gc.dispose();
    }
    // A zero column count, as from a widget narrower than one character, leaves the previous size
    // in place.
    if (width == 0)
      return;
    consoleRect.width = width;
    consoleRect.height = height;
  }

  /**
   * Each resize recomputes the size and passes the same rectangle on through setTTYSize.
   */
  public void controlResized(ControlEvent e)
  {
    computeConsoleRect();
    setTTYSize(consoleRect);
  }
  
  private IConsoleManager getConsoleManager()
  {
    ConsolePlugin consolePlugin = ConsolePlugin.getDefault();
    return consolePlugin.getConsoleManager();
  }

  private MessageConsole createConsole()
  {
    IConsoleManager consoleManager = getConsoleManager();    
    // Created unnamed and with no image, then registered with the console manager at once.
    MessageConsole console = new MessageConsole("", null);
    consoleManager.addConsoles(new IConsole[] {console});
    IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
    // Read only once, so a later change to this preference does not alter the second listener's
    // pattern.
    final String msgPrefix = ps.getString("IDL_MSG_PREFIX"); //$NON-NLS-1$

    // Links "  At: <file>[, Line <n>]" to the file
    console.addPatternMatchListener(new IPatternMatchListener() {
      public int getCompilerFlags()
      {
        return 0;
      }
      // The qualifier lets the console skip lines without it before trying the full pattern.
      public String getLineQualifier()
      {
        return "  At: ";
      }
      public String getPattern()
      {
        return "  At: .*\\.\\w{3,4}(, Line [0-9]*)*";
      }
      public void connect(TextConsole console)
      {
      }
      public void disconnect()
      {
      }
      public void matchFound(PatternMatchEvent event)
      {
        // Skip the "  At: " prefix
        int adjust = 6;
        int offset = event.getOffset() + adjust;
        int length = event.getLength()-adjust;
        String sProcedureName;
        try {
          sProcedureName = idlConsole.getDocument().get(offset, length);
          idlConsole.addHyperlink(new IDLOutputLogFileHyperlink(sProcedureName), offset, length);
        } catch (BadLocationException e) {
        }
      }
    });
    
    // Links "<line> <file>.pro" in messages starting with the message prefix
    console.addPatternMatchListener(new IPatternMatchListener() {
      public int getCompilerFlags()
      {
        return 0;
      }
      public String getLineQualifier()
      {
        // \Q and \E quote the prefix, so any regex characters in it match literally.
        return "\\Q" + msgPrefix + "\\E";
      }
      public String getPattern()
      {
        // The top-level | splits the pattern into two alternatives: the prefixed message with a
        // number before a .pro file, or any text ending in .pro that spans at most one newline.
        return "\\Q" + msgPrefix + "\\E[ ]*[_!A-Z].*[ ]+[0-9]+[\n]?[ ](.+\\.pro)|(.+[\n]?.+\\.pro)";
      }
      public void connect(TextConsole console)
      {
      }
      public void disconnect()
      {
      }
      public void matchFound(PatternMatchEvent event)
      {
        int offset = event.getOffset();
        int length = event.getLength();
        String sProcedureName;
        try {
          sProcedureName = idlConsole.getDocument().get(offset, length);
          // Finds the first space followed by a digit and links from that digit onward. For
          // example, "... at  12 /x/foo.pro" links "12 /x/foo.pro", the line-then-file form the
          // hyperlink expects; the bound length-1 keeps i+1 in range.
          for (int i = 0; i < length-1; ++i) {
            char c = sProcedureName.charAt(i);
            if (c == ' ') {
              c = sProcedureName.charAt(i+1);
              if (Character.isDigit(c)){

                sProcedureName = sProcedureName.substring(i+1);
                // Removes wrapped-line breaks (a newline then two spaces) from the link text only;
                // offset and length still cover the original span.
                sProcedureName = sProcedureName.replaceAll("\\n  ", "");
                offset += (i + 1);
                length -= (i + 1);
                idlConsole.addHyperlink(new IDLOutputLogFileHyperlink(sProcedureName), offset, length);
                return;
              }
            }
          }
        } catch (BadLocationException e) {
        }
      }
    });
    return console;
  }
  
  public void setTTYSize(Rectangle rect)
  {
    IPS.commands().setTTYSize(rect);
  }

  /**
   * A null stream prints nothing. The caller waits for the printing thread for at most one second
   * and then returns, even if the write is still running.
   */
  private void print(final MessageConsoleStream stream, final String s)
  {
    // Print on a separate thread and wait up to one second for it to finish
    if (stream == null) return;
    Thread t = new Thread(null, 
    new Runnable(){public void run() {
      stream.print(s);
    }},
    "IDLOutputLog");
    t.start();
    try {
      t.join(1000);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
  }
  
  // This listener is notified when a preference changes.
  public void propertyChange(PropertyChangeEvent event)
  {
    // Handles one preference key per event and reads the new value from the store that sent it.
    // Turning wrap off passes -1 to drop the fixed width, and the TTY size is recomputed in both
    // cases.
    String property = event.getProperty();
    Object src = event.getSource();
    IPreferenceStore store = null;
    if (src instanceof IPreferenceStore)
      store = (IPreferenceStore)event.getSource();
    
    if (property.equals(PREF_CONSOLE_WRAP) || 
        property.equals(PREF_CONSOLE_WIDTH)) {
      boolean fixedWidth = store.getBoolean(PREF_CONSOLE_WRAP);
      if (fixedWidth) {
        int width = store.getInt(PREF_CONSOLE_WIDTH);
        idlConsole.setConsoleWidth(width);
      } else
        idlConsole.setConsoleWidth(-1);
      computeConsoleRect();
      setTTYSize(consoleRect);
    } else if (property.equals(PREF_CONSOLE_LIMIT_CONSOLE_OUTPUT) || 
               property.equals(PREF_CONSOLE_HIGH_WATER_MARK) || 
               property.equals(PREF_CONSOLE_LOW_WATER_MARK)) {
      boolean limitBufferSize = store.getBoolean(PREF_CONSOLE_LIMIT_CONSOLE_OUTPUT);
        if (limitBufferSize) {
          int highWater = store.getInt(PREF_CONSOLE_HIGH_WATER_MARK);
          int lowWater = store.getInt(PREF_CONSOLE_LOW_WATER_MARK);
          // New water marks apply only when high exceeds low; otherwise the old limits stay.
          // Passing -1, -1 below removes the limit.
          if (highWater > lowWater)
            idlConsole.setWaterMarks(lowWater, highWater);
        } else {
          idlConsole.setWaterMarks(-1, -1);
      }
    } else if (property.equals(PREF_CONSOLE_TAB_WIDTH)) {
      int tabWidth = store.getInt(PREF_CONSOLE_TAB_WIDTH);
      idlConsole.setTabWidth(tabWidth);
    } else if (property.equals(PREF_CONSOLE_OPEN_ON_OUT)) {
        boolean activateOnOut = store.getBoolean(PREF_CONSOLE_OPEN_ON_OUT);
        if (stdoutStream != null) {
          stdoutStream.setActivateOnWrite(activateOnOut);
        }
    } else if (property.equals(PREF_CONSOLE_OPEN_ON_ERR)) {
        boolean activateOnErr = store.getBoolean(PREF_CONSOLE_OPEN_ON_ERR);
        if (stderrStream != null) {
          stderrStream.setActivateOnWrite(activateOnErr);
        }
    } else if (property.equals(PREF_CONSOLE_SYS_OUT_COLOR)) {
      if (stdoutStream != null) {
        Color color = DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_SYS_OUT_COLOR);
        stdoutStream.setColor(color);
      }
    } else if (property.equals(PREF_CONSOLE_SYS_ERR_COLOR)) {
      if (stderrStream != null) {
        Color color = DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_SYS_ERR_COLOR);
        stderrStream.setColor(color);
      }
    } else if (property.equals(PREF_CONSOLE_SYS_IN_COLOR)) {
      if (stdinStream != null) {
        Color color = DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_SYS_IN_COLOR);
        stdinStream.setColor(color);
      }
    } else if (property.equals(PREF_CONSOLE_FONT)) {
      // Font and background are read again from their registries, not from the event's store.
      idlConsole.setFont(JFaceResources.getFont(PREF_CONSOLE_FONT));
    } else if (property.equals(PREF_CONSOLE_BAKGROUND_COLOR)) {
      idlConsole.setBackground(DebugUIPlugin.getPreferenceColor(PREF_CONSOLE_BAKGROUND_COLOR));
    }
  }
}

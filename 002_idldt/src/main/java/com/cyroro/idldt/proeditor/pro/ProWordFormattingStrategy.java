package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.core.internal.dom.RestructuredTextDOMTree;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This takes care of IDL indentation formatting and formatting of tokens based
 * on prefs.
 */
public class ProWordFormattingStrategy extends ContextBasedFormattingStrategy {
  final String newline = System.getProperty("line.separator"); //$NON-NLS-1$

  String m_indentChars;

  String m_currentIndentation; // current level of indentation

  boolean m_withinRoutineSignature; // true if in routine list of args

  String m_previousLine = ""; //$NON-NLS-1$

  String m_prevPrevLine = ""; //$NON-NLS-1$

  // saved preference values

  boolean m_useSpaces = false;

  int m_tabWidth = 4;

  int m_reservedWordFormatting = 0; // 0=no preference, 1=format words to
                                    // upper case, 2=lower case,
                                    // 3=capitalize first letter
                                    
  int m_systemRoutineFormatting = 0;

  int m_userRoutineFormatting = 0;

  int m_structFieldFormatting = 0;

  int m_structureFormatting = 0;

  int m_sysvarFormatting = 0;

  int m_keywordFormatting = 0;

  int m_idldocFormatting = 0;

  public ProWordFormattingStrategy() {
    super();
    setPrefs();
  }

  private void setPrefs() {
    IPreferenceStore ps = UIPreferenceManager.getPreferenceStore();
    m_useSpaces = ps.getBoolean("IDLDT_SPACES_FOR_TABS"); //$NON-NLS-1$
    m_reservedWordFormatting = ps
        .getInt("IDLDT_RESERVED_WORD_FORMATTING"); //$NON-NLS-1$
    m_systemRoutineFormatting = ps
        .getInt("IDLDT_SYSTEM_ROUTINE_FORMATTING"); //$NON-NLS-1$
    m_userRoutineFormatting = ps
        .getInt("IDLDT_USER_ROUTINE_FORMATTING"); //$NON-NLS-1$
    m_structFieldFormatting = ps
        .getInt("IDLDT_STRUCT_FIELD_FORMATTING"); //$NON-NLS-1$
    m_structureFormatting = ps
        .getInt("IDLDT_STRUCTURE_FORMATTING"); //$NON-NLS-1$
    m_sysvarFormatting = ps.getInt("IDLDT_SYSVAR_FORMATTING"); //$NON-NLS-1$
    m_keywordFormatting = ps.getInt("IDLDT_KEYWORD_FORMATTING"); //$NON-NLS-1$
    m_idldocFormatting = ps
        .getInt("IDLDT_IDLDOC_FORMATTING"); //$NON-NLS-1$

    m_indentChars = getConfiguredIndentation();
  }

  @Override
  public void formatterStarts(String initialIndentation) {
    m_currentIndentation = initialIndentation;

    ProEditor proEditor = getProEditor();
    if (proEditor != null) {
      m_tabWidth = proEditor.getTabWidth();
    }
    setPrefs();
  }

  /**
   * Moves every template variable offset at or past currentOffset by bumpAmount, so the variables
   * still point at the same text after characters are inserted. The arrays are changed in place
   * and then written back through setOffsets.
   */
  private void bumpVarOffsets(int currentOffset, TemplateVariable[] vars,
      int bumpAmount) {
    for (int i = 0; i < vars.length; i++) {
      int[] vos = vars[i].getOffsets();
      for (int k = 0; k < vos.length; k++) {
        if (vos[k] >= currentOffset)
          vos[k] += bumpAmount;
      }
      vars[i].setOffsets(vos);
    }
  }

  /**
   * Turns template content into comment lines: each line gets a "; " prefix unless it already
   * starts with ';'. The first line is left alone when the insertion is not at a line start. Lines
   * are split on '\n', '\r' is dropped, and lines are joined with the platform line separator.
   */
  public String formatIDLdocTemplates(String content, boolean isLineStart,
      TemplateVariable[] vars) {
    ArrayList<String> lines = makeLines(content, false);
    StringBuffer formattedContent = new StringBuffer();

    int nlines = lines.size();
    int currentOffset = 0;

    for (int i = 0; i < nlines; i++) {
      String line = lines.get(i);

      // Prefix lines with a comment marker, except the first line when not at
      // the start of a line. Don't add one if there is already a ; at start of
      // line, nor to the empty line after a trailing line delimiter.
      if ((i > 0 || (i == 0 && isLineStart)) && !line.startsWith(";") //$NON-NLS-1$
          && (i < nlines - 1 || line.length() > 0)) {
        formattedContent.append("; "); //$NON-NLS-1$
        // currentOffset counts characters in the output. Variables from the prefix's position on
        // are shifted past it, then the count takes in the prefix.
        bumpVarOffsets(currentOffset, vars, 2);
        currentOffset += 2;
      }

      formattedContent.append(line);
      currentOffset += line.length();

      if (i < nlines - 1) {
        formattedContent.append(newline);
        currentOffset += newline.length();
      }
    }

    String result = formattedContent.toString();
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy#format(java
   * .lang.String, boolean, java.lang.String, int[])
   */
  public String format(String content, boolean isLineStart,
      String indentation, int[] positions) {

    // Per-call state is reset here. m_currentIndentation persists unless isLineStart replaces it
    // or the document scan below finds an indented line.
    m_previousLine = ""; //$NON-NLS-1$
    m_prevPrevLine = ""; //$NON-NLS-1$
    m_withinRoutineSignature = false;
    boolean withinCommentLine = false;

    if (isLineStart) {
      m_currentIndentation = indentation;
    }

    // makeLines always returns at least one entry. Empty content gives one empty line, and a
    // trailing newline gives an empty last line, so lines.get(nlines - 1) below never fails.
    ArrayList<String> lines = makeLines(content, true);

    int startLineOffsetInSpaces = 0;

    ProEditor proEditor = getProEditor();
    if (proEditor != null) {
      ISelection selection = proEditor.getSelectionProvider().getSelection();
      if (selection instanceof ITextSelection) {
        ITextSelection ts = (ITextSelection) selection;
        int startLine = ts.getStartLine();

        // Look at the preceding document lines when there is a selection
        // or when no positions were given.
        if (ts.getLength() > 0 || positions == null) {
          IDocument document = proEditor.getDocumentProvider().getDocument(
              proEditor.getEditorInput());

          try {
            int startLineOffset = document.getLineOffset(startLine);
            int i = startLine;

            if (!isLineStart) {
              // compute current indentation in spaces
              int length = ts.getOffset() - startLineOffset;
              String startLineBeforeCursor = document.get(document
                  .getLineOffset(startLine), length);
              if (startLineBeforeCursor.lastIndexOf(';') >= 0
                  || startLineBeforeCursor.lastIndexOf('$') >= 0) // cursor is
                                                                  // past a
                                                                  // comment or
                                                                  // continuation,
                                                                  // so ignore
                                                                  // this line
                                                                  // for the
                                                                  // initial
                                                                  // check
                                                                  // whether to
                                                                  // indent.
              {
                withinCommentLine = true;
              }
              for (int j = 0; j < startLineBeforeCursor.length(); j++) {
                startLineOffsetInSpaces += (startLineBeforeCursor.charAt(j) == '\t' ? m_tabWidth
                    : 1);
              }
            }

            while (i >= 1) {

              // walk backwards to find the two previous non-empty lines
              i--;
              // getLineLength includes the line delimiter, so split[0] below is the leading
              // whitespace. It is "" when the line starts with a non-blank character.
              String line = document.get(document.getLineOffset(i), document
                  .getLineLength(i));
              String linetrim = line.trim();
              if (linetrim.length() != 0) {
                if (m_previousLine.length() == 0) {
                  String[] split = line.split("\\S+"); //$NON-NLS-1$
                  // if there is whitespace at the beginning then that means the
                  // original code had an indentation and we should try to reuse
                  // that
                  if (split.length > 0) {
                    m_currentIndentation = split[0];
                  }
                  m_previousLine = linetrim;
                } else {
                  // Only the second non-empty line above is examined. It is kept as m_prevPrevLine
                  // only if it ends in a '$' continuation, and the walk stops there either way.
                  if (getLinesLastToken(linetrim).equals("$")) //$NON-NLS-1$
                  {
                    m_prevPrevLine = linetrim;
                    // The routine-signature flag is set when the previous line ends the
                    // continuation and its leading whitespace is exactly m_tabWidth characters
                    // long.
                    if (getLinesLastToken(m_previousLine).equals("$") == false //$NON-NLS-1$
                        && m_currentIndentation.length() == m_tabWidth) {
                      m_withinRoutineSignature = true;
                    }
                  }
                  break;
                }

              }
            }

          } catch (BadLocationException ignored) {
          }
        }
      }
    }

    // Now do the new formatting.
    int nlines = lines.size();
    // Lines are trimmed, so orig_lastLine is whitespace-only only when it is empty. In that case
    // the last line gets no indentation and nothing is appended.
    String orig_lastLine = lines.get(nlines - 1);
    StringBuffer formattedContent = new StringBuffer();

    // go through all lines
    for (int i = 0; i < nlines; i++) {

      String line = lines.get(i);

      // if first line & starting in the middle of a cmt line, ignore this line
      String lineTmp = line;
      if (i == 0 && withinCommentLine) {
        lineTmp = ""; //$NON-NLS-1$
      }
      computeIndentation(lineTmp);

      // If last line contents is only whitespace, then don't put in any
      // indentation at all...this gives us the desired effect when user is at
      // last line, at start of line, and hits enter and then format eg.
      if (i != nlines - 1 || allWhitespace(orig_lastLine) == false) {

        if (i == 0 && startLineOffsetInSpaces > 0) {
          // Example with tabs, indentation "\t\t", tab width 4 and the cursor at column 4: (2*4) -
          // 4 = 4 spaces, so 4 / 4 = 1 tab. A negative result emits nothing. With tabs, a
          // remainder below one tab width is dropped.
          int nSpaces = (m_currentIndentation.length() * (m_useSpaces ? 1
              : m_tabWidth))
              - startLineOffsetInSpaces;
          int nChars = m_useSpaces ? nSpaces : nSpaces / m_tabWidth;

          for (int j = 0; j < nChars; j++) {
            formattedContent.append(m_useSpaces ? ' ' : '\t');
          }
        } else {
          formattedContent.append(m_currentIndentation);
        }
      }

      if (i == (nlines - 1) && allWhitespace(orig_lastLine)) {
        line = orig_lastLine; // This will be only whitespaces, so will add back
                              // needed newline.
      }
      formattedContent.append(line);

      // add newline character in all but last line
      if (i < nlines - 1) {
        formattedContent.append(newline);
      }
    }
    String result = formattedContent.toString();

    // Word casing runs on the indented text. A partial comment line at the start is passed through
    // unchanged.
    result = formatWords(result, withinCommentLine);

    return result;
  }

  private boolean allWhitespace(String line) {
    if (line.trim().length() == 0)
      return true;
    return false;
  }

  /**
   * Keeps text up to and including the first '$', then cuts at the first ';'. For example, "x = 1
   * $ ; note" becomes "x = 1 $".
   */
  private String trimTrailingComments(String lineIn) {
    String line = lineIn;
    int i = line.indexOf('$');
    if (i >= 0) {
      line = line.substring(0, i + 1);
    }

    i = line.indexOf(';');
    if (i >= 0) {
      return line.substring(0, i).trim();
    } else {
      return line.trim();
    }
  }

  /**
   * Makes editing decisions and computes new line indentation.
   */
  private void computeIndentation(String theLine) {
    // Keyword checks only match lowercase letters, so the line is lowercased first. The lowercased
    // text is also what is stored as m_previousLine.
    String line = theLine.toLowerCase(Locale.ROOT);

    if (line.length() == 0) {
      return;
    }

    String firstTokenPrevLine = getLinesFirstToken(m_previousLine);
    String lastTokenPrevLine = getLinesLastToken(m_previousLine);

    if (firstTokenPrevLine.equals("pro") //$NON-NLS-1$
        || firstTokenPrevLine.equals("function")) //$NON-NLS-1$
    {
      // the line after a routine declaration is indented
      m_currentIndentation += m_indentChars;

      if (lastTokenPrevLine.equals("$")) //$NON-NLS-1$
      {
        m_withinRoutineSignature = true;
      }
    } else if ((firstTokenPrevLine.equals("else") || //$NON-NLS-1$
        lastTokenPrevLine.equals("begin") || //$NON-NLS-1$
        firstTokenPrevLine.equals("case") || //$NON-NLS-1$
        firstTokenPrevLine.equals("switch")) //$NON-NLS-1$
        && !(firstTokenPrevLine.equals("else") && //$NON-NLS-1$
            !lastTokenPrevLine.equals("begin")) //$NON-NLS-1$
        && !(lastTokenPrevLine.equals("begin") && //$NON-NLS-1$
            getLinesLastToken(m_prevPrevLine).equals("$") && //$NON-NLS-1$
        !firstTokenPrevLine.equals("else")) //$NON-NLS-1$
    ) {
      m_currentIndentation += m_indentChars;
    }

    String lastTokenPrevPrevLine = getLinesLastToken(m_prevPrevLine);
    // The first continuation line (the line before did not also end in '$') adds one level. It
    // adds none inside a routine signature, whose indent was already added after pro/function.
    if (lastTokenPrevLine.equals("$") && //$NON-NLS-1$
        (!lastTokenPrevPrevLine.equals("$") || //$NON-NLS-1$
        firstTokenPrevLine.equals("else")) //$NON-NLS-1$
        && !m_withinRoutineSignature) {
      m_currentIndentation += m_indentChars;
    }

    // change the indent of the current line...
    String firstToken = getLinesFirstToken(line);
    if (firstToken.equals("endif") || //$NON-NLS-1$
        firstToken.equals("end") || //$NON-NLS-1$
        firstToken.equals("endfor") || //$NON-NLS-1$
        firstToken.equals("endforeach") || //$NON-NLS-1$
        firstToken.equals("endcase") || //$NON-NLS-1$
        firstToken.equals("endwhile") || //$NON-NLS-1$
        firstToken.equals("endswitch") || //$NON-NLS-1$
        firstToken.equals("endrep") || //$NON-NLS-1$
        firstToken.equals("endelse") || //$NON-NLS-1$
        firstToken.equals("else") || //$NON-NLS-1$
        firstToken.equals("}")) //$NON-NLS-1$
    {
      // Closing keywords outdent the current line by one level. The guard keeps the indentation
      // from going below zero.
      int endIndex = m_currentIndentation.length() - m_indentChars.length();
      if (endIndex >= 0) {
        m_currentIndentation = m_currentIndentation.substring(0, endIndex);
      }
    } else if (firstToken.equals("pro") || //$NON-NLS-1$
        firstToken.startsWith("function")) //$NON-NLS-1$
    {
      m_currentIndentation = ""; //$NON-NLS-1$
      m_withinRoutineSignature = false;
    }

    // change the indent of the next line
    boolean previousLineWasNotAComment = m_previousLine.length() == 0
        || m_previousLine.charAt(0) != ';';
    // The line after the last continued line drops the extra continuation level. Inside a routine
    // signature only the flag is cleared, so the body indent added after pro/function remains.
    if (lastTokenPrevPrevLine.equals("$") && //$NON-NLS-1$
        !lastTokenPrevLine.equals("$") && //$NON-NLS-1$
        !firstTokenPrevLine.equals("else") && //$NON-NLS-1$
        !lastTokenPrevLine.equals("begin") && //$NON-NLS-1$
        !firstTokenPrevLine.equals("}") && //$NON-NLS-1$
        previousLineWasNotAComment) {
      if (m_withinRoutineSignature) {
        m_withinRoutineSignature = false;
      } else {
        int endIndex = m_currentIndentation.length() - m_indentChars.length();
        if (endIndex >= 0) {
          m_currentIndentation = m_currentIndentation.substring(0, endIndex);
        }
      }
    }

    // Comment lines do not shift m_prevPrevLine, so a comment between continued lines does not
    // break the '$' chain.
    if (previousLineWasNotAComment) {
      m_prevPrevLine = m_previousLine;
    }
    m_previousLine = line;
  }

  /**
   * Splits on '\n' and drops every '\r', so CRLF and LF input give the same lines. The last
   * segment is always added, even when it is empty.
   */
  private ArrayList<String> makeLines(String content,
      boolean bTrimLeadingAndTrailing) {
    ArrayList<String> lines = new ArrayList<String>();
    StringBuffer line = new StringBuffer();
    char c;
    int i = 0;
    while (true) {
      if (i >= content.length()) {
        if (bTrimLeadingAndTrailing)
          lines.add(line.toString().trim());
        else
          lines.add(line.toString());
        break;
      }
      c = content.charAt(i);

      if (c == '\n') {
        if (bTrimLeadingAndTrailing)
          lines.add(line.toString().trim());
        else
          lines.add(line.toString());
        line.delete(0, line.length());
      } else if (c != '\r') {
        line.append(c);
      }
      i++;
    }
    return lines;
  }

  /**
   * Tokens are compared by identity with the scanner's token fields. Case codes are 1 for upper, 2
   * for lower and 3 for first letter upper. Any other value leaves the word unchanged.
   */
  public String formatToken(String theWord, IToken token) {

    int format = 0;
    ProCodeScanner scanner = ProEditorServices.getProCodeScanner();
    String word = theWord;

    if (token == scanner.reservedWordToken) {
      format = m_reservedWordFormatting;
    } else if ((token == scanner.systemFunctionToken)
        || (token == scanner.systemProcedureToken)) {
      format = m_systemRoutineFormatting;
    } else if ((token == scanner.userFunctionToken)
        || (token == scanner.userProcedureToken)) {
      format = m_userRoutineFormatting;
    } else if (token == scanner.structFieldToken) {
      format = m_structFieldFormatting;
    } else if (token == scanner.structureToken) {
      format = m_structureFormatting;
    } else if (token == scanner.sysvarToken) {
      format = m_sysvarFormatting;
    } else if (token == scanner.keywordToken) {
      format = m_keywordFormatting;
    } else if (token == scanner.idldocToken) {
      // IDLdoc text starting with "${" is a template variable and keeps its case.
      if (word.trim().startsWith("${") == false) //$NON-NLS-1$
      {
        format = m_idldocFormatting;
      }
    }

    switch (format) {
    case 1:
      word = word.toUpperCase();
      break;
    case 2:
      word = word.toLowerCase();
      break;
    case 3:
      word = upCaseFirstLetter(word);
      break;
    default:
      break;
    }

    return word;
  }

  /**
   * Formats each individual word within the content string based on the
   * preferences
   */
  public String formatWords(String content, boolean withinCommentLine) {
    boolean inCommentLine = withinCommentLine;

    // When no casing preference is set, the scanner is skipped entirely.
    if (m_reservedWordFormatting == 0 && m_systemRoutineFormatting == 0
        && m_userRoutineFormatting == 0 && m_structFieldFormatting == 0
        && m_structureFormatting == 0 && m_sysvarFormatting == 0
        && m_keywordFormatting == 0 && m_idldocFormatting == 0) {
      return content;
    }

    // we will edit newContent in place
    StringBuffer newContent = new StringBuffer(content);

    // use IDL scanner to step thru the code
    int start;
    int end;
    IToken token;
    ProCodeScanner scanner = ProEditorServices.getProCodeScanner();

    // Token offsets come from scanning the unmodified content. Each replacement must therefore
    // keep the word's length, or later offsets would point at the wrong text.
    Document doc = new Document(content);
    scanner.setRange(doc, 0, content.length());

    while (true) {

      token = scanner.nextToken();
      if (token.isEOF())
        break;

      if (token == scanner.otherToken)
        continue;

      // get text of this token
      start = scanner.getTokenOffset();
      end = start + scanner.getTokenLength();

      String word = newContent.substring(start, end);
      String newWord;

      if (inCommentLine) {
        newWord = word;
        // A partial comment line started before the cursor ends at the first token that begins
        // with a line break. Only after that do words get formatted.
        if (word.charAt(0) == '\r' || word.charAt(0) == '\n') {
          inCommentLine = false;
        }
      } else if (token == scanner.commentToken) {
        newWord = formatCommentToken(scanner, word);
      } else {
        newWord = formatToken(word, token);
      }

      // replace, if needed
      if (!newWord.equals(word)) {
        newContent.replace(start, end, newWord);
      }
    }

    return newContent.toString();
  }

  // Formats IDLDOC if formatting preference for IDLDOC is set
  private String formatCommentToken(ProCodeScanner scanner, String comment) {
    StringBuffer sb = new StringBuffer();

    TreeSet<String> hs = RestructuredTextDOMTree.getRoutineTagTreeSet();
    // Delimiters are returned as tokens, so the comment is rebuilt character for character. Only
    // routine tags, matched case-insensitively, are recased.
    StringTokenizer st = new StringTokenizer(comment, " ;\t\r\n", true); //$NON-NLS-1$
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (hs.contains(token.toLowerCase(Locale.ROOT))) {
        sb.append(formatToken(token, scanner.idldocToken));
      } else {
        sb.append(token);
      }
    }
    String formattedString = sb.toString();
    return formattedString;
  }

  /**
   * Every character up to and including the first letter is uppercased, and the rest are
   * lowercased. For example, "!dpi" becomes "!Dpi" and "fooBar" becomes "Foobar".
   */
  private String upCaseFirstLetter(String token) {
    if (token == null || token.length() == 0)
      return token;

    char[] array = token.toCharArray();
    boolean foundLetter = false;

    for (int i = 0; i < token.length(); i++) {
      if (!foundLetter) {
        foundLetter = Character.isLetter(array[i]);
        array[i] = Character.toUpperCase(array[i]);
      } else {
        array[i] = Character.toLowerCase(array[i]);
      }
    }
    return String.valueOf(array);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.text.formatter.IFormattingStrategy#formatterStops()
   */
  public void formatterStops() {
    // remove the occurrences annotations
    ProEditor proEditor = getProEditor();
    if (proEditor != null)
      proEditor.removeOccurrenceAnnotations();
  }

  /**
   * Get the configured string used for one level of indentation: a tab, or
   * tab-width spaces when spaces are preferred.
   */
  private String getConfiguredIndentation() {

    // Uses the current m_tabWidth. formatterStarts sets it from the editor before calling
    // setPrefs, and the constructor uses the default of 4.
    if (m_useSpaces) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < m_tabWidth; i++) {
        sb.append(" "); //$NON-NLS-1$
      }
      return sb.toString();
    }
    return "\t"; //$NON-NLS-1$
  }

  /**
   * Returns null unless the active editor is a ProEditor. Callers then skip the tab-width and
   * selection lookups.
   */
  private ProEditor getProEditor() {
    IWorkbenchWindow wbw = UIPlugin.getActiveWorkbenchWindow();
    if (wbw == null)
      return null;
    IWorkbenchPage activePage = wbw.getActivePage();
    if (activePage == null)
      return null;
    IEditorPart activeEditor = activePage.getActiveEditor();
    return (activeEditor instanceof ProEditor) ? (ProEditor) activeEditor
        : null;
  }

  private String getLinesFirstToken(String lineIn) {
    String line = lineIn.trim();
    int colonIndex = line.indexOf(':');
    // "label :" becomes "label:", so a label stays one token with its colon. A colon at index 0 is
    // left as is.
    if (colonIndex > 0) { // this handles case of label: in first token
      line = line.substring(0, colonIndex).trim() + line.substring(colonIndex);
    }

    int i;
    for (i = 0; i < line.length(); i++) {
      char c = line.charAt(i);

      // The token is the longest run of lowercase letters, '$', '}' and ':'. A digit, '_', or an
      // uppercase first character ends it, and a line starting with one gives "".
      if (!((c >= 'a' && c <= 'z') || c == '$' || c == '}' || c == ':')) {
        break;
      }
    }

    if (i > 0) {
      return line.substring(0, i);
    } else {
      return ""; //$NON-NLS-1$
    }
  }

  private String getLinesLastToken(String lineIn) {
    String line = trimTrailingComments(lineIn);
    int colonIndex = line.indexOf(':');
    if (colonIndex > 0) { // this handles case of label: in first token
      line = line.substring(0, colonIndex).trim() + line.substring(colonIndex);
    }

    int i;
    // Scans backward over the same character set. For example, "if x then begin" gives "begin" and
    // "a = b, $" gives "$". A line ending in any other character gives "".
    for (i = line.length() - 1; i >= 0; i--) {
      char c = line.charAt(i);

      if (!((c >= 'a' && c <= 'z') || c == '$' || c == '}' || c == ':')) {
        break;
      }
    }

    if (i < line.length() - 1) {
      return line.substring(i + 1);
    } else {
      return ""; //$NON-NLS-1$
    }
  }

}

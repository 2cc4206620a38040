/*
 * Colours IDL source text in the editor by running an ordered list of text rules, each returning a
 * token whose text attribute comes from the colour provider. Construction fills in the token
 * attributes, builds the rule list, and installs it in the scanner. The default constructor also
 * waits for the IDL server to be ready and then subscribes to DOM changes. On each DOM change the
 * routine-name rule is rebuilt, and a single UI-thread task reinstalls the rules and refreshes
 * open editors.
 */
package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.proeditor.utils.DOMWordRule;
import com.cyroro.idldt.proeditor.utils.IDLVariableRule;
import com.cyroro.idldt.proeditor.utils.PatternFlagRule;
import com.cyroro.idldt.proeditor.utils.ProColorProvider;
import com.cyroro.idldt.proeditor.utils.ProContinuationCommentRule;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.proeditor.utils.ProEquationRule;
import com.cyroro.idldt.proeditor.utils.ProKeywordRule;
import com.cyroro.idldt.proeditor.utils.ProMethodRule;
import com.cyroro.idldt.proeditor.utils.ProNumberRule;
import com.cyroro.idldt.proeditor.utils.ProReservedWordsRule;
import com.cyroro.idldt.proeditor.utils.ProStringRule;
import com.cyroro.idldt.proeditor.utils.ProStructFieldRule;
import com.cyroro.idldt.proeditor.utils.ProWhiteSpaceDetector;
import com.cyroro.idldt.proeditor.utils.ProWordDetector;
import com.cyroro.idldt.ui.Messages;

import java.util.List;
import java.util.Vector;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ProCodeScanner extends RuleBasedScanner implements IIDLDOMListener, ServerReadyListener
{
  /**
   * Each token's name is used only by ProToken.toString; its colour is set later by updateTokens,
   * so these start with no attribute.
   */
  public IToken reservedWordToken = new ProToken(null, Messages.ProEditorChroma_Reserved);
  public IToken systemProcedureToken = new ProToken(null, Messages.ProEditorChroma_SysPro);
  public IToken systemFunctionToken = new ProToken(null, Messages.ProEditorChroma_SysFunc);
  public IToken userProcedureToken = new ProToken(null, Messages.ProEditorChroma_UserPro);
  public IToken userFunctionToken = new ProToken(null, Messages.ProEditorChroma_UserFunc);
  public IToken stringToken = new ProToken(null, Messages.ProEditorChroma_String);
  public IToken commentToken = new ProToken(null, Messages.ProEditorChroma_Comment);
  public IToken otherToken = new ProToken(null, Messages.ProEditorChroma_Other);
  public IToken numbersToken = new ProToken(null, Messages.ProEditorChroma_Number);
  public IToken structFieldToken = new ProToken(null, Messages.ProEditorChroma_StructField);
  /**
   * Structure, system-variable, keyword and doc tokens share the "Other" label and get the
   * plain-text colour, but stay separate objects so rules can return distinct tokens.
   */
  public IToken structureToken = new ProToken(null, Messages.ProEditorChroma_Other);
  public IToken sysvarToken = new ProToken(null, Messages.ProEditorChroma_Other);
  public IToken keywordToken = new ProToken(null, Messages.ProEditorChroma_Other);
  public IToken idldocToken = new ProToken(null, Messages.ProEditorChroma_Other);
  /**
   * Set while a refresh task is pending on the UI thread, so a burst of DOM changes schedules only
   * one refresh.
   */
  volatile boolean m_refreshQueued;
  
  ProColorProvider provider = null;
  /**
   * The scanner tries these rules in list order at each position. The list is only read by the
   * scanner after setRules() copies it into an array.
   */
  List<IRule> m_rules;

  /**
   * constructor with an explicit color provider; does not listen for server events
   */
  public ProCodeScanner( ProColorProvider colorProvider)
  {
    provider = colorProvider;
    // Passing false skips server and DOM listening, so with this constructor the routine rule
    // built here is never replaced.
    init(false);
  }
  
  /**
   * default constructor using the shared color provider.
   * This one will start listening for server ready events, and when it gets them will
   * listen for IDL DOM changes to update the dom rules.
   */
  public ProCodeScanner()
  {
    provider = ProEditorServices.getColorProvider();
    init(true);
  }

  /**
   * Returns the live list, not a copy. Changes made through it show up only after the next
   * setRules().
   */
  public List<IRule> GetRulesList()
  {
    return m_rules;
  }

  private void init(boolean addListener)
  {
    // Must run before the rules are built so every token already carries a text attribute when the
    // first rule returns it.
    updateTokens();
    setDefaultReturnToken(otherToken);
    //Initialize the rules
    m_rules = new Vector<IRule>();

    //Add a rule for comments starting with a ;
    m_rules.add(new EndOfLineRule(";", commentToken));

    //Add a rule for strings/numbers
    m_rules.add(new ProStringRule(stringToken, numbersToken));
    
    //Add a rule for continuation comments
    PatternFlagRule flagRule = new PatternFlagRule(" $", otherToken);
    // The flag rule sits just before the rule that reads it, so the flag is already matched when
    // that next rule is tried.
    m_rules.add(flagRule);
    m_rules.add(new ProContinuationCommentRule(commentToken, flagRule));
    
    //Add rule for whitespace
    m_rules.add(new WhitespaceRule(new ProWhiteSpaceDetector()) );
    
    //Add a rule for numbers
    m_rules.add(new ProNumberRule(numbersToken));
    
    //Add a rule for methods
    flagRule = new PatternFlagRule("->", otherToken);
    m_rules.add(flagRule);
    // Same pairing as above: the "->" flag rule is tried first, then the method rule that was
    // handed that flag.
    m_rules.add(new ProMethodRule(new ProWordDetector(), userProcedureToken, userFunctionToken, flagRule));
    
    //Add a rule for structure fields
    flagRule = new PatternFlagRule(".", otherToken);
    m_rules.add(flagRule);
    m_rules.add(new ProStructFieldRule(new ProWordDetector(), structFieldToken, userFunctionToken, userProcedureToken, flagRule));
    
    //Add a rule to catch keywords
    m_rules.add(new ProKeywordRule(keywordToken));

    //Add a rule to catch reserved words
    m_rules.add(new ProReservedWordsRule(this, new ProWordDetector()));
    
    //Add a rule to catch variables and system variables
    m_rules.add(new IDLVariableRule(new ProWordDetector(), otherToken, sysvarToken));

    //Add a rule for things like ==, !=, and other comparison operators
    m_rules.add(new ProEquationRule(otherToken));

    //Add a rule for user and system routines
    m_rules.add(new DOMWordRule(new ProWordDetector(), systemProcedureToken, systemFunctionToken, userProcedureToken, userFunctionToken, otherToken));
    
    // Installs the list built above; without this call the scanner would have no rules.
    setRules();    
    
    if (addListener)
    {
      // Checking readiness and registering run under the same lock that serverReady takes. A ready
      // callback arriving mid-check therefore waits until registration is done.
      synchronized( this )
      {
        if( IPS.proxy().isInitialized() )
          serverReady();
        else
          IPS.proxy().addServerReadyListener( this );
      }
    }
  }

  void setRules()
  {
    // The scanner takes a fixed array, so the list is copied each time. Later list edits need
    // another call to reach the scanner.
    IRule[] rules = new IRule[m_rules.size()];
    m_rules.toArray(rules);
    this.setRules(rules);    
  }
  
  /**
   * Re-reads colour, background and style for each token from the provider, so callers can run it
   * after colour settings change. The casts hold because every token field is a ProToken.
   */
  public void updateTokens()
  {
    ((Token) reservedWordToken).setData(new TextAttribute(provider.getColor("RESERVED_WORD_COLOR"), provider.getBackgroundColor("RESERVED_WORD_COLOR"), provider.getStyle("RESERVED_WORD_COLOR")));
    ((Token) systemProcedureToken).setData(new TextAttribute(provider.getColor("SYSTEM_PROCEDURE_COLOR"), provider.getBackgroundColor("SYSTEM_PROCEDURE_COLOR"), provider.getStyle("SYSTEM_PROCEDURE_COLOR")));
    ((Token) systemFunctionToken).setData(new TextAttribute(provider.getColor("SYSTEM_FUNCTION_COLOR"), provider.getBackgroundColor("SYSTEM_FUNCTION_COLOR"), provider.getStyle("SYSTEM_FUNCTION_COLOR")));
    ((Token) userProcedureToken).setData(new TextAttribute(provider.getColor("USER_PROCEDURE_COLOR"), provider.getBackgroundColor("USER_PROCEDURE_COLOR"), provider.getStyle("USER_PROCEDURE_COLOR")));
    ((Token) userFunctionToken).setData(new TextAttribute(provider.getColor("USER_FUNCTION_COLOR"), provider.getBackgroundColor("USER_FUNCTION_COLOR"), provider.getStyle("USER_FUNCTION_COLOR")));
    ((Token) stringToken).setData(new TextAttribute(provider.getColor("STRING_COLOR"), provider.getBackgroundColor("STRING_COLOR"), provider.getStyle("STRING_COLOR")));
    ((Token) commentToken).setData(new TextAttribute(provider.getColor("COMMENT_COLOR"), provider.getBackgroundColor("COMMENT_COLOR"), provider.getStyle("COMMENT_COLOR")));
    ((Token) otherToken).setData(new TextAttribute(provider.getColor("PLAIN_TEXT_COLOR"), provider.getBackgroundColor("PLAIN_TEXT_COLOR"), provider.getStyle("PLAIN_TEXT_COLOR")));
    ((Token) numbersToken).setData(new TextAttribute(provider.getColor("NUMBERS_COLOR"), provider.getBackgroundColor("NUMBERS_COLOR"), provider.getStyle("NUMBERS_COLOR")));
    ((Token) structFieldToken).setData(new TextAttribute(provider.getColor("STRUCTURE_FIELD_COLOR"), provider.getBackgroundColor("STRUCTURE_FIELD_COLOR"), provider.getStyle("STRUCTURE_FIELD_COLOR")));
    ((Token) structureToken).setData(new TextAttribute(provider.getColor("PLAIN_TEXT_COLOR"), provider.getBackgroundColor("PLAIN_TEXT_COLOR"), provider.getStyle("PLAIN_TEXT_COLOR")));
    ((Token) sysvarToken).setData(new TextAttribute(provider.getColor("PLAIN_TEXT_COLOR"), provider.getBackgroundColor("PLAIN_TEXT_COLOR"), provider.getStyle("PLAIN_TEXT_COLOR")));
    ((Token) keywordToken).setData(new TextAttribute(provider.getColor("PLAIN_TEXT_COLOR"), provider.getBackgroundColor("PLAIN_TEXT_COLOR"), provider.getStyle("PLAIN_TEXT_COLOR")));
    ((Token) idldocToken).setData(new TextAttribute(provider.getColor("PLAIN_TEXT_COLOR"), provider.getBackgroundColor("PLAIN_TEXT_COLOR"), provider.getStyle("PLAIN_TEXT_COLOR")));
  }

  /**
   * Runs on each DOM change and rebuilds the routine rule, which is built from the current DOM.
   * The list is changed at once, but the scanner only uses it after the queued setRules() runs on
   * the UI thread.
   */
  @Override
  public void IDLDOMChanged(IIDLDOMManager DOMManager) 
  {
    //Replace the rule for user and system routines
    DOMWordRule rule = new DOMWordRule(new ProWordDetector(), systemProcedureToken, systemFunctionToken,
        userProcedureToken, userFunctionToken, otherToken);
    // Removes the previous DOMWordRule from the list so only the new one is scanned.
    int n = m_rules.size();
    for (int i=0; i < n; i++)
    {
      if (m_rules.get(i) instanceof DOMWordRule)
      {
        m_rules.remove(i);
      }
    }
    // Appended at the end, so routine-name matching is tried after every other rule, as in init.
    m_rules.add(rule);

    // If a refresh is already pending, it will read this updated list when it runs, so no second
    // task is needed.
    if( m_refreshQueued )
      return;
    
    Display display = PlatformUI.getWorkbench().getDisplay();
    if (display != null && !display.isDisposed()) {
      // Set only when a task is really scheduled; with no usable display, a later change can try
      // again.
      m_refreshQueued = true;
      display.asyncExec(new Runnable() {
        public void run() {
          // Installs the current list, including any rules replaced since the task was queued,
          // then repaints open editors before clearing the flag.
          setRules();
          ProEditorUtilities.refreshEditors();
          m_refreshQueued = false;
        }
      });
    }
  }
  
  /**
   * called when the server is listening and ready to talk
   */
  public synchronized void serverReady()
  {
    // Registers with the active DOM manager, after which IDLDOMChanged is called on DOM changes.
    IDLDOMManager.getActiveManager().addListener( this );
  }
  
}

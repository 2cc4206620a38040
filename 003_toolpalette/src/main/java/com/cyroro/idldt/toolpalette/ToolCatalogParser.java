package com.cyroro.idldt.toolpalette;

import com.cyroro.idldt.toolpalette.internal.ui.Messages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ToolCatalogParser
{
  /**
   * Created on the first getInstance call and shared from then on.
   */
  protected static ToolCatalogParser m_instance= null;

  protected static final String CATALOG_FNAME= "vis_tools_catalog.xml";

  // catalog elements...
  protected final String ELEM_TOOL_SHOW_ORDER= "tool_show_order";
  protected final String ELEM_TOOL= "tool";
  protected final String ELEM_TOOLCATALOG= "ToolCatalog";
  protected final String ELEM_SYSTEM_CUSTOMIZATIONS= "System_Customizations";
  protected final String ELEM_ACTION_ORDER= "action_order";
  protected final String ELEM_ADD_ACTION_BARS= "add_action_bars";
  protected final String ELEM_ACTION= "action";
  protected final String ELEM_ARGS= "args";
  protected final String ELEM_DESCRIPTION= "description";
  protected final String ELEM_TITLE= "title";
  protected final String ELEM_STATIC_ARGS= "static_args";
  protected final String ELEM_OVERPLOT_CMD= "overplot_command";

  // catalog attribute names...
  protected final String ATTR_ICON= "icon";
  protected final String ATTR_ID= "id";
  protected final String ATTR_NAME= "name";
  protected final String ATTR_PROCNAME= "procname";
  protected final String ATTR_VERSION= "version";

  protected static InputStream m_systemCatalogFile;
  protected static File m_userCatalogFile;

  protected String m_path; // parent folder of user catalog file
  protected int m_systemOrUser;
  protected PrintWriter m_output;
  protected String m_indent= "";

  protected Document m_systemDoc;
  protected Document m_userDoc;
  
  protected Vector<IDLVisTool> m_systemVec;
  protected Vector<Integer> m_showOrder;
  /**
   * Set on each writeUserCatalog call and read by the section writers.
   */
  protected boolean m_bWriteMinimalSystemCustomizations; //write minimum <System_Customizations> stanza?

  protected boolean m_bPerformingImport= false;

  // singleton pattern -- must use getInstance()
  protected ToolCatalogParser()
  {
  }

  /**
   * Return the singleton instance of this class.
   */  
  public static ToolCatalogParser getInstance()
  {
    if (null == m_instance) {
      m_instance= new ToolCatalogParser();
    }
    return m_instance;
  }
  
  /**
   * Parse the XML catalog files (system and user).
   *
   */
  protected void parseCatalogs()
  {
    // open and parse the system catalog...
    m_systemCatalogFile= getSystemCatalogFile();
    m_systemDoc= parseCatalog(m_systemCatalogFile, Messages.ToolCatalogParser_VisMgrPluginCatalog);
    closeQuietly(m_systemCatalogFile);

    // open and parse the user catalog...
    m_userCatalogFile= openCatalogFileForRead(getUserCatalogFilename());
    // If the file can't be read, m_userDoc stays null while m_userCatalogFile is still set;
    // processDoc then returns null for the user tools.
    if (m_userCatalogFile != null) {
      InputStream userIn= null;
      try {
        userIn= new FileInputStream(m_userCatalogFile);
        m_userDoc= parseCatalog(userIn, getUserCatalogFilename());
      } catch (Exception e) {
        m_userDoc= null;
      } finally {
        closeQuietly(userIn);
      }
    }
  }

  private static void closeQuietly(Closeable c)
  {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

    protected InputStream getSystemCatalogFile() {
        try {
            // The system catalog is read from the plugin bundle root. If the entry is absent,
            // getEntry returns null, the dereference throws, and null is returned here.
            URL bundleURL = ToolPalettePlugin.getDefault().getBundle().getEntry("/" + ToolCatalogParser.CATALOG_FNAME);
            InputStream is = bundleURL.openStream();
            if (is == null) {
                return null;
            }
            return is;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

  /**
   * Return the name of the users custom catalog file.
   *
   * @return String pathname of the file, inside the application user directory.
   */
  protected String getUserCatalogFilename()
  {
    String fs= System.getProperty("file.separator");
    
    String fname= ToolPalette2IDLComms.getAppUserDirectory() + fs + ToolCatalogParser.CATALOG_FNAME;
    return fname;
  }

  /** Try to open for read access the catalog file at 'fname'.
   *
   * @return an open file, or null if an error occurs.
   */
  protected File openCatalogFileForRead(String fname)
  {
    File f= new File(fname);
    if (f.exists() == true && f.canRead() == true) {
      return f;
    }
    //error... file doesn't exist, or user doesn't have read privileges
    return null;
  }

  /** Try to open for write access the catalog file at 'fname'.
   *  If the file already exists, overwrite it.
   *
   * @return an open file, or null if an error occurs.
   */
  protected File openUserCatalogFileForWrite()
  {
    File f= new File(getUserCatalogFilename());
    // An existing file that is not writable is not deleted. createNewFile then returns false
    // without throwing, and the failure shows up when the writer is opened.
    if (f.exists() == true && f.canWrite() == true) {
      // delete the file and re-create
      f.delete();
      f= new File(getUserCatalogFilename());
    }
    //it need not exist yet...create it
    try {
      f.createNewFile();
    } catch (IOException e) {
      // error... can't write to this file name
      reportErrorOpeningCatalogFileForWrite();
      return null;
    }
    return f;
  }

  /** Report an error while opening the user catalog file for writing. */
  protected void reportErrorOpeningCatalogFileForWrite()
  {
    // Dialogs must be opened on the SWT display thread, so the dialog is queued with asyncExec;
    // this method may be called from any thread.
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      public void run() {        
        String ls= System.getProperty("line.separator");
        StringBuilder sb= new StringBuilder();
        sb.append(Messages.ToolCatalogParser_UnableToOpenFileForWrite + ls + ls +
            "   " +ToolCatalogParser.this.getUserCatalogFilename() );

        sb.append( ls + ls + Messages.ToolCatalogParser_ToolActionModificationsCannotBeSaved );

        MessageDialog.openError(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                Messages.ToolCatalogParser_ErrorSavingToolCatalog,
                sb.toString() );
      }
    });
  }

  protected void reportErrorParsingCatalog(Exception e, String fname)
  {
    String msg= Messages.ToolCatalogParser_XMLErrorParsingFile + fname;
    if (e != null) {
      msg += "\n" + e.getLocalizedMessage();
    }

    final IStatus status= new Status(IStatus.ERROR, "com.cyroro.idldt.toolpalette", IStatus.OK, msg, e);
    ToolPalettePlugin.getDefault().getLog().log(status);

    // The status is logged right away, while the dialog is only queued on the display thread.
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      public void run() {        
        MessageDialog.openError(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                Messages.ToolCatalogParser_ErrorReadingCatalog,
                status.getMessage());
      }
    });
  }

  /**
   * Parse an XML catalog file.
   *
   * @param file open file to parse.
   * @param fname, the name of the file for error reporting.
   *
   * @return the document.
   */

  protected Document parseCatalog(InputStream file, String fname)
  {
    Document doc= null;
    if (file == null) {
      return null;
    }
    try {
      DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // setFeature throws ParserConfigurationException if the parser does not know a feature; that
      // is reported like a parse error and null is returned.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder= factory.newDocumentBuilder();
      doc= builder.parse(file);
    } catch (FactoryConfigurationError e) {
      // FactoryConfigurationError is an Error, not an Exception, so only the file name is
      // reported.
      reportErrorParsingCatalog(null, fname);
    } catch (ParserConfigurationException e) {
      reportErrorParsingCatalog(e, fname);
    } catch (SAXException e) {
      reportErrorParsingCatalog(e, fname);
    } catch (IOException e) {
      reportErrorParsingCatalog(e, fname);
    }
    
    // Null on any failure; callers treat a null document as an absent catalog.
    return doc;
  }

  /**
   * Process the parsed catalog files.
   *
   * The result is placed in a vector of IDLVisTool objects.
   *
   * @return the vector of IDLVisTool objects, merging system and user objects.
   */
  protected Vector<IDLVisTool> processCatalogs()
  {
    Vector<IDLVisTool> systemVec= null;

    // With m_path null, system icon names are used as given. For the user catalog it is set to the
    // file's folder so relative icon names resolve there.
    m_path= null;
    // processToolCatalog and processToolActions read m_systemOrUser, so it must be set before each
    // processDoc call: 0 for system, 1 for user.
    m_systemOrUser= 0; // process actions as system-defined
    systemVec= processDoc(m_systemDoc);
    if (systemVec == null) {
      systemVec= new Vector<IDLVisTool>();
    }

    Vector<IDLVisTool> userVec= null;
    m_systemOrUser= 1; // process actions as user-defined
    if (m_userCatalogFile != null) {
      m_path= m_userCatalogFile.getParent();
      userVec= processDoc(m_userDoc);
    }
    m_systemVec= systemVec;
    // This must run before processSystemCustomizations: the order each system tool remembers is
    // the one from the system catalog alone, before the user's added actions and reordering are
    // applied.
    rememberSystemActionOrder(systemVec);
    processSystemCustomizations(systemVec, m_userDoc);
    // System tools come first, so system tool k keeps index k in the merged vector. The show-order
    // indices computed next refer to positions in this merged vector.
    Vector<IDLVisTool> mergedVec= mergeVectors(systemVec, userVec);
    m_showOrder= processToolShowOrder(mergedVec, m_userDoc);

    // The parsed documents are dropped once processed; m_userCatalogFile is kept.
    m_systemDoc= null;
    m_userDoc= null;
    return mergedVec;
  }

  protected void rememberSystemActionOrder(Vector<IDLVisTool> systemVec)
  {
    for (IDLVisTool vt : systemVec) {
      if (vt.isSystemDefined()) {
        vt.rememberSystemActionOrder();
      }
    }
  }
  public Vector<IDLVisTool> getSystemVisTools()
  {
    return m_systemVec;
  }
  /**
   * Get the vector of IDLVisTool, parsed from the XML file
   *
   * @see ToolPaletteFactory
   */
  public Vector<IDLVisTool> getVisTools()
  {
    // Each call parses both files again and rebuilds the tools, the show order and m_systemVec.
    parseCatalogs();
    Vector<IDLVisTool> visTools= processCatalogs();
    return visTools;
  }
  
  public Vector<Integer> getVisToolShowOrder()
  {
    return m_showOrder;
  }
  
  /**
   * Process the tool_show_order element of the XML catalog file.
   * The show order is recorded as a vector of the tool index into the 
   * merged tool vector. Tool names that are not found are skipped.
   */
  protected Vector<Integer> processToolShowOrder(Vector<IDLVisTool> mergedTools, Document userDoc)
  {
    // No user catalog: every tool is shown in merged order, e.g. 3 tools give [0, 1, 2].
    if (userDoc == null) {
      // no user catalog, which is fine...just show all tools in order.
      Vector<Integer> v= new Vector<Integer>();
      for (int i=0; i<mergedTools.size(); i++) {
        v.add(i);
      }
      return v;
    }

    Vector<Integer> v= new Vector<Integer>();

    NodeList nodeList= userDoc.getElementsByTagName(ELEM_TOOL_SHOW_ORDER);
    // Only the first tool_show_order is used. Tools not named in it are hidden, and a name listed
    // twice adds its index twice.
    Element vistool_show_order= (Element) nodeList.item(0);
    if (vistool_show_order == null) {
      // no TOOL_SHOW_ORDER element...just show all tools in order.
      for (int i=0; i<mergedTools.size(); i++) {
        v.add(i);
      }
      return v;
    }

    nodeList= vistool_show_order.getElementsByTagName(ELEM_TOOL);
    if (nodeList != null) {
      for (int i=0; i<nodeList.getLength(); i++) {
        Element e= (Element) nodeList.item(i);
        String tool_name= e.getAttribute(ATTR_NAME);
        if (tool_name != null) {
          int idx= findVisToolIndex(mergedTools, tool_name);
          if (idx > -1) {
            v.add(new Integer(idx));
          }
        }
      } // TOOL
    } // nodeList
    return v;
  }

  protected int findVisToolIndex(Vector<IDLVisTool> mergedTools, String tool_name)
  {
    int idx= -1;
    for (int i=0; i<mergedTools.size(); i++) {
      IDLVisTool vt= mergedTools.get(i);
      // Names match case-insensitively, and the first match wins.
      if (vt.getToolName().equalsIgnoreCase(tool_name) == true) {
        idx= i;
        break;
      }
    }
    return idx;
  }

  protected void processSystemCustomizations(Vector<IDLVisTool> systemVec, Document doc)
  {
    if (doc == null) {
      // no document, have nothing to do...can just return.
      return;
    }

    // NOTE: based on the schema, the ToolCatalog element should only appear once.
    //       here protect against the user breaking these rules by mistake.
    // System_Customizations
    NodeList nodeList= doc.getElementsByTagName(ELEM_TOOLCATALOG);
    if (nodeList.getLength() == 0) {
      return;
    }

    // getElementsByTagName searches all descendants, so a System_Customizations element nested at
    // any depth inside the first ToolCatalog is found.
    Element sys_custom= findElement((Element) nodeList.item(0), ELEM_SYSTEM_CUSTOMIZATIONS);
    if (sys_custom != null) {
      // Add Actions Bars
      nodeList= sys_custom.getElementsByTagName(ELEM_ADD_ACTION_BARS);
      if (nodeList != null && nodeList.getLength() > 0) {
        // With a null show order, no tool is unhidden; during load the show order is built later
        // from the merged vector.
        processAddActionBarsToSystemTools(systemVec, null, (Element) nodeList.item(0));
      }

      // Action Order
      nodeList= sys_custom.getElementsByTagName(ELEM_ACTION_ORDER);
      if (nodeList != null && nodeList.getLength() > 0) {
        processActionOrder(systemVec, (Element) nodeList.item(0));
      }
    }
  }

  protected void processAddActionBarsToSystemTools(Vector<IDLVisTool> toolVec,
                    Vector<Integer> showOrder, Element add_action_bars)
  {
    NodeList nodeList= add_action_bars.getElementsByTagName(ELEM_TOOL);
    for (int i=0; i<nodeList.getLength(); i++) {
      Element tool= (Element)nodeList.item(i);
      String toolName= tool.getAttribute(ATTR_NAME);
      if (toolName != null) {
        IDLVisTool vt= IDLVisTool.findTool(toolVec, toolName);
        if (vt != null) {
          boolean bIsToolActionsModified= processToolActions(tool.getChildNodes(), vt);
          if (bIsToolActionsModified && vt.isSystemDefined() && showOrder != null) {
              int idx=0;
              int toolIndex= -1;
              // Compared by identity, so the index is that of this exact object even if another
              // tool has the same name.
              for (IDLVisTool index : toolVec) {
                if (index == vt) {
                  toolIndex= idx;
                  break;
                }
                idx++;
              }
              if (toolIndex > -1
                  && toolIsHidden(showOrder, toolIndex)) {
                showOrder.add(new Integer(toolIndex));
              }
            }
        }
      }
    }
  }

  protected boolean toolIsHidden(Vector<Integer> showOrder, int toolIndex)
  {
    for (Integer visibleToolIndex : showOrder) {
      if (visibleToolIndex.intValue() == toolIndex) {
        return false;
      }
    }
    return true;
  }

  protected void processActionOrder(Vector<IDLVisTool> toolVec, Element action_order)
  {
    NodeList nodeList= action_order.getElementsByTagName(ELEM_TOOL);
    for (int i=0; i<nodeList.getLength(); i++) {
      Element tool= (Element)nodeList.item(i);
      String toolName= tool.getAttribute(ATTR_NAME);
      if (toolName != null) {
        NodeList nl= tool.getElementsByTagName(ELEM_ACTION);
        // A tool entry with no action children leaves that tool's current action order unchanged.
        if (nl.getLength() > 0) {
          Vector<String> showOrderVector= new Vector<String>();
          for (int j=0; j<nl.getLength(); j++) {
            Element action= (Element) nl.item(j);
            // Ids are lowercased before they are stored as the show order.
            showOrderVector.add(action.getAttribute(ATTR_ID).toLowerCase());
          }
          IDLVisTool vt= IDLVisTool.findTool(toolVec, toolName);
          if (vt != null) {
            vt.setActionShowOrder(showOrderVector);
          }
        }
      } // if has tool_name
    } // for each tool
  }

  /**
   * Process the XML document 'doc'
   *
   */
  protected Vector<IDLVisTool> processDoc(Document doc)
  {
    if (doc == null) {
      return null;
    }
    Vector<IDLVisTool> v= new Vector<IDLVisTool>();
    
    NodeList children= doc.getChildNodes();
    int n= children.getLength();
    for (int i=0; i<n; i++) {
      Node child= children.item(i);
      if (child instanceof Element) {
        Element e= (Element) child;
        String tagName= e.getTagName();
        // Only the first ToolCatalog element among the document's children is processed.
        if (tagName.equalsIgnoreCase(ELEM_TOOLCATALOG) == true) {
          children= e.getChildNodes();
          processToolCatalog(v, children);
          return v;
        }
      }
    }
    return v;
  }

  /**
   * Return 'fname' as a full pathname.
   *
   * If "fname" does not have a full path specification, add the 'path' to the
   * front of it, if the 'path' is set. It will be set for the user catalog, and
   * not for the system catalog.
   * 
   */
  protected String getFullPathname(String fname)
  {
    if (m_path == null) {
      // no path is prefix
      return fname;
    }

    if (IDLVisTool.isPathFullyQualified(fname) == true) {
      // 'fname' is already a full path name, just use it
      return fname;
    }
    
    // add the 'path' prefix...and convert '\' to '/' if needed
    String fs= System.getProperty("file.separator");
    // m_path is updated in place, so the separator is only appended once across calls.
    if (m_path.endsWith(fs) == false) {
      m_path += fs;
    }
    String pathQualifiedName= fixFileSeparators(m_path + fname);

    return pathQualifiedName;
  }

  /**
   * fixFileSeparators()
   * 
   * Replaces ALL occurrences of '\' with '/' in a String.
   * 
   */
  protected String fixFileSeparators(String in) {
    // The regex "\\\\" matches one backslash character.
    String out = in.replaceAll("\\\\", "/");
    return out;
  }

  /**
   * Process the ToolCatalog element
   *
   * @param vector which tools are added to.
   * @param children are the sub-elements that reside inside the ToolCatalog element. 
   *          They should be "tool" elements.
   */
  protected void processToolCatalog(Vector<IDLVisTool> vector, NodeList children)
  {
    int n= children.getLength();
    for (int i=0; i<n; i++) {
      Node child= children.item(i);
      if (child instanceof Element) {
        Element e= (Element) child;
        String tagName= e.getTagName();
        if (tagName.equalsIgnoreCase(ELEM_TOOL) == true) {
          String toolName= e.getAttribute(ATTR_NAME);
          String iconName= e.getAttribute(ATTR_ICON);
          // A blank icon attribute means the tool has no icon (null).
          if (iconName != null && iconName.trim().length() != 0) {
            iconName= getFullPathname(iconName);
          } else {
            iconName= null;
          }

          IDLVisTool vt= new IDLVisTool(toolName, m_systemOrUser, iconName);
          vector.add(vt);

          processToolActions(e.getChildNodes(), vt);
        }
      }
    }
  }

  /**
   * Process the child elements of the "tool" element of the XML catalog file.
   *
   * Process the elements specific to IDL actions. They should be "action" elements.
   * If an exisitng action is overwritten, there will only be one.
   *
   * @param children is a list of the child elements of a "tool" element of the
   *          XML document.
   * @param vt is the IDLVisTool with which the actions are associated to.
   * @return true if the tool actions were modified.
   */
  protected boolean processToolActions(NodeList children, IDLVisTool vt)
  {
    boolean bActionsWereModified= false;
    int n= children.getLength();
    for (int i=0; i<n; i++) {
      Node child= children.item(i);
      if (child instanceof Element) {
        Element e= (Element) child;
        String tagName= e.getTagName();
        if (tagName.equalsIgnoreCase(ELEM_ACTION) == true) {
          String procName= e.getAttribute(ATTR_PROCNAME);
          ArrayList<String> argNames= getArgs(e);
          String staticArgs= getStringValueFromElement(e, ELEM_STATIC_ARGS);
          String description= getStringValueFromElement(e, ELEM_DESCRIPTION);
          String title= getStringValueFromElement(e, ELEM_TITLE);
          String overplotcmd= getStringValueFromElement(e, ELEM_OVERPLOT_CMD);
          // The title is the key used by getActionSig, so an untitled action gets a generated
          // unique one.
          if (title == null) {
            title= vt.generateUniqueActionTitle(null);
          }

          boolean bOKToAccpetNewSig= true;
          ActionSig sig= vt.getActionSig(title);
          if (sig != null && m_bPerformingImport == true) {
            // showPrompt has been initialized to true before this call
            m_systemReplaceAction.showPromptToReplaceExistingSystemAction(vt.getToolName(), title);
            bOKToAccpetNewSig= m_systemReplaceAction.isYes();
            if (bOKToAccpetNewSig) {
              // On a yes, the title leaves the show order and a user-defined signature is removed;
              // a system-defined signature is kept. The new signature is added below in either
              // case.
              vt.removeActionSigFromShowOrder(title);
              if (sig.isUserDefined()) {
                vt.removeActionSignature(title);
              }
            }
          }

          if (bOKToAccpetNewSig) {
            vt.addActionSignature(ActionSig.ActionType.ITOOL,
                                  m_systemOrUser,
                                  procName,
                                  overplotcmd,
                                  argNames,
                                  staticArgs,
                                  description,
                                  title);
            vt.addActionSigToShowOrder(title);
            bActionsWereModified= true;
          }
        }
      }
    }
    return bActionsWereModified;
  }

  protected Element findElement(Element action, String childName)
  {
    // The search covers all descendants in document order, not only direct children, and the first
    // match is returned.
    NodeList nl= action.getElementsByTagName(childName);
    int n= nl.getLength();
    if (n > 0) {
      Node child= nl.item(0);
      return (Element) child;
    }
    return null;  
  }
  
  protected String getNodeValue(Element e)
  {
    NodeList kids= e.getChildNodes();
    if (kids == null) {
      return "";
    }
    if (kids.getLength() == 0) {
      return "";
    }
    // Only the first child node's value is used, trimmed. An element with no children gives "".
    return kids.item(0).getNodeValue().trim();
  }
  
  ArrayList<String> getArgs(Element action)
  {
    ArrayList<String> list= new ArrayList<String>();
    Element e= findElement(action, ELEM_ARGS);
    if (e != null) {
      String args= getNodeValue(e);
      // Entries are not trimmed: " a, b " trims to "a, b" and splits to "a" and " b". An empty
      // element gives a single empty entry.
      String[] s= args.split(",");
      for (int i=0; i<s.length; i++) {
        list.add(s[i]);
      }
      return list;
    }
    return list;
  }

  protected String getStringValueFromElement(Element action, String elementName)
  {
    String value= null;
    Element e= findElement(action, elementName);
    if (e != null) {
      value= getNodeValue(e);
    }
    if (value != null) {
      // Runs of whitespace become one space, e.g. "plot,\n    x" gives "plot, x".
      value= removeDuplicateWhitespace(value);
    }
    return value;
  }

  /**
  * removeDuplicateWhitespace()
  * 
  * Replace multiple, consecutive whitespace with single white space.
  *
  * @param inputStr
  * @return
  */
  public static String removeDuplicateWhitespace(String inputStr)
  {
    String patternStr= "\\s+";
    String replaceStr= " ";
    Pattern pattern= Pattern.compile(patternStr);
    Matcher matcher= pattern.matcher(inputStr);
    return matcher.replaceAll(replaceStr);
  }

  /**
   * performImport()
   * 
   * Add tools from the imported file to the existing set of tools, and add
   * the imported actions of system tools.
   *
   * Assumes: 1. user will be prompted for tools with name conflicts
   * 2. user will be prompted for actions for tool with the same name as existing tool
   */
  @SuppressWarnings("deprecation")
  private boolean performImport(Vector<IDLVisTool> visToolsVec,
                                Vector<Integer> showOrder,
                                Vector<IDLVisTool> importVec,
                                Document importDoc)
  {
    // assumes the visToolsVec and showOrder are already initialized.
    int lastShowIndex= visToolsVec.size()-1;

    // Makes processToolActions prompt before replacing an action whose title already exists. It is
    // cleared again at the end of this method.
    m_bPerformingImport= true;  // flag to modify processToolActions() behavior
    m_systemReplaceAction= new ReplaceExistingSystemToolAction();
    
    m_systemOrUser= 1; // process actions as user-defined
    
    // handle tools,  but not actions yet
    ReplaceToolAction replaceAction= new ReplaceToolAction();
    // New tools are appended to the vector and their index to the show order. If the vector holds
    // 5 tools, the first new one gets index 5.
    for (IDLVisTool visTool : importVec) {
      IDLVisTool tool= IDLVisTool.findTool(visToolsVec, visTool.getToolName());
      if (tool == null) {
        visToolsVec.add(visTool);
        lastShowIndex++;
        showOrder.add(new Integer(lastShowIndex));
      } else {
        // confirm replacement for the tool
        replaceAction.showPromptToReplaceExistingToolAndActions(visTool.getToolName());
        if (replaceAction.isYes() == true) {
          int index= visToolsVec.indexOf(tool);
          // Replaced in place, so the tool keeps its index and existing show-order entries still
          // point to it.
          visToolsVec.remove(index);
          visToolsVec.add(index, visTool);
        }
      }
    }

    // handle the actions (will also show tools that have unshowned actions
    NodeList nodeList= importDoc.getElementsByTagName(ELEM_TOOLCATALOG);
    if (nodeList.getLength() > 0) {
      Element sys_custom= findElement((Element) nodeList.item(0), ELEM_SYSTEM_CUSTOMIZATIONS);
      if (sys_custom != null) {
        nodeList= sys_custom.getElementsByTagName(ELEM_ADD_ACTION_BARS);
        if (nodeList != null && nodeList.getLength() > 0) {
          // Passing showOrder means a hidden system tool that gains actions is appended to the
          // show order and becomes visible.
          processAddActionBarsToSystemTools(visToolsVec, showOrder, (Element) nodeList.item(0));
        }
      }
    }
    
    m_bPerformingImport= false; //reset field
    m_systemReplaceAction= null;
    return true;
  }
  
  /**
   * Merge two vectors, respecting order.
   * 
   * @param systemVec
   * @param userVec
   * @return  Vector<IDLVisTool> system + user
   */
  protected Vector<IDLVisTool> mergeVectors(Vector<IDLVisTool> systemVec, Vector<IDLVisTool> userVec)
  {
    // If either vector is null, the other one is returned itself (null if both are). Otherwise a
    // new vector is built, system tools first.
    if (systemVec == null) {
      return userVec;
    }
    if (userVec == null) {
      return systemVec;
    }
    
    Vector<IDLVisTool> mergedVec= new Vector<IDLVisTool>();
    for (IDLVisTool visTool : systemVec) {
      mergedVec.add(visTool);
    }
    
    for (IDLVisTool visTool : userVec) {
      mergedVec.add(visTool);
    }

    return mergedVec;
  }

  
  //
  //  Write User Catalog File Methods
  //
  
  
  protected void writeln(String line)
  { 
    m_output.println(m_indent + line);
  }
  
  protected void writelnEncoded(String value)
  {
    writeln(HTMLEncode(value));
  }
  
  protected void flush()
  {
    m_output.flush();
  }

  protected void writeComment(String line)
  { 
    m_output.println(m_indent + "<!-- " + line + " -->");
  }
  
  //theAmt will be an absolute change in indentation amount...i.e. number of spaces
  protected void changeIndent(int theAmt)
  {
    int amt= theAmt;
    if (amt > 0) {
      for (int i = 0; i < amt; i++) {
        m_indent= m_indent + " ";
      }
    } else {
      amt *= -1; //now it's positive
      // Removing more than the current indent clamps it to "", e.g. 4 spaces with -8 gives "".
      if (amt > m_indent.length()) {
        m_indent= "";
      } else {
        int end= m_indent.length() - amt;
        m_indent= m_indent.substring(0, end);
      }
    }
  }

  protected void increaseIndent() 
  {
    changeIndent(4);
  }
  
  protected void decreaseIndent()
  {
    changeIndent(-4);
  }

  public void writeUserCatalog(
      File file, 
      Vector<IDLVisTool> visTools,
      Vector<Integer> the_visTool_showOrder)
  {
    if (visTools == null) {
      return;
    }
    // A null show order writes every tool in vector order and switches to minimal output, with no
    // action_order and no tool_show_order.
    Vector<Integer> visTool_showOrder= the_visTool_showOrder;
    if (visTool_showOrder == null) {
      m_bWriteMinimalSystemCustomizations= true; 
      visTool_showOrder= new Vector<Integer>();
      for (int i=0; i<visTools.size(); i++) {
        visTool_showOrder.add(i);
      }
    } else {
      m_bWriteMinimalSystemCustomizations= false; 
    }
    
    File f;
    // A null file means the user catalog in the app user directory, recreated empty.
    if (file == null) {
      // write the user catalog file...
      f= openUserCatalogFileForWrite();
      if (f == null) {
        return;
      }
    } else {
      // write to the given file
      f= file;
    }

    try {
      // The charset must match the UTF-8 declared in the header line. An unknown charset or an
      // unopenable file is an IOException.
      m_output = new PrintWriter(f, "UTF8" );
    } catch (IOException e) {
      reportErrorOpeningCatalogFileForWrite();
      return;
    }

    try {
      writeln("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      writeln("");

      DateFormat dateFormat=  new SimpleDateFormat( "EEE, MMM d, yyyy  HH:mm:ss" );
      Date date= new Date(); 
      writeComment(Messages.ToolCatalogParser_Written + dateFormat.format( date ));
      writeln("");

      writeln("<ToolCatalog version=\"1.0\">");
      writeln("");
      increaseIndent();

      writeComment("=====================================================================");
      writeComment(Messages.ToolCatalogParser_AdditionsToTheToolPalette);
      writeComment("=====================================================================");
      writeUserTools(visTools, visTool_showOrder);
      writeln("");

      writeComment("=====================================================================");
      writeComment(Messages.ToolCatalogParser_CustomizationsToTheSystemTools);
      writeComment("=====================================================================");
      writeSystemCustomizations(visTools);
      writeln("");

      writeComment("=====================================================================");
      writeComment(Messages.ToolCatalogParser_ToolShowOrder);
      writeComment("=====================================================================");
      writeVisToolShowOrder(visTools, visTool_showOrder);

      decreaseIndent();
      writeln("");
      writeln("</ToolCatalog>");
    } catch (Exception e) {
      reportErrorOpeningCatalogFileForWrite();
      return;
    } finally {
      flush();
      m_output.close();
    }
  }

  protected String trimIconFilename(String theIconFilename)
  {
    String iconFilename= theIconFilename;
    if (iconFilename == null) {
      return  null;
    }
    iconFilename= fixFileSeparators(iconFilename);
    String fs= System.getProperty("file.separator");
    // On Windows a path like "/C:/u/icons/a.png" becomes "C:/u/icons/a.png", so that it can match
    // the drive-letter prefix below.
    if (Platform.getOS().equals(Platform.OS_WIN32)) {
      if (iconFilename.length() > 3
          && iconFilename.charAt(0) == '/' && iconFilename.charAt(2) == ':') {
        // found "/c:/etc." remove leading '/' to make "c:/etc."
        iconFilename= iconFilename.substring(1);
      }
    }
    // Icons inside the app user directory are written relative to it, e.g. prefix "C:/u/" and
    // "C:/u/icons/a.png" give "icons/a.png". On reading, getFullPathname puts the user catalog's
    // parent folder back in front, and that is this same directory.
    String prefix= ToolPalette2IDLComms.getAppUserDirectory() + fs;
    prefix= fixFileSeparators(prefix);
    int endIndex= iconFilename.indexOf(prefix);
    if (endIndex > -1) {
      return iconFilename.substring(prefix.length());
    }
    return iconFilename;
  }

  protected void writeActionSig(ActionSig actionsig)
  {
    writeln("<action procname=\"" + actionsig.m_procName + "\">");
    increaseIndent();

    // PROCESS argNames
    String argnames= actionsig.getCommaDelimitedArgNames();
    if (argnames != null) {
      // Spaces around the list are trimmed again by getNodeValue when the file is read.
      writeln("<" + ELEM_ARGS + "> " + argnames + " </" + ELEM_ARGS + ">");
    }

    // PROCESS overplot cmd
    if (actionsig.m_overplotCmd != null
        && actionsig.m_overplotCmd.trim().length() > 0) {
      writeln("<" + ELEM_OVERPLOT_CMD + ">");
      increaseIndent();
      // Text is escaped here; when read back, its whitespace is collapsed to single spaces.
      writelnEncoded(actionsig.m_overplotCmd);
      decreaseIndent();
      writeln("</" + ELEM_OVERPLOT_CMD + ">");
    }

    // PROCESS staticArgs
    if (actionsig.m_staticArgs != null && actionsig.m_staticArgs.trim().length() > 0) {
      writeln("<" + ELEM_STATIC_ARGS + ">");
      increaseIndent();
      writelnEncoded(actionsig.m_staticArgs);
      decreaseIndent();
      writeln("</" + ELEM_STATIC_ARGS + ">");
    }

    // PROCESS title
    if (actionsig.m_title != null && actionsig.m_title.trim().length() > 0) {
      writeln("<" + ELEM_TITLE + ">");
      increaseIndent();
      writelnEncoded(actionsig.m_title);
      decreaseIndent();
      writeln("</" + ELEM_TITLE + ">");
    }

    // PROCESS description
    if (actionsig.m_desc != null && actionsig.m_desc.trim().length() > 0) {
      writeln("<" + ELEM_DESCRIPTION + ">");
      increaseIndent();
      writelnEncoded(actionsig.m_desc);
      decreaseIndent();
      writeln("</" + ELEM_DESCRIPTION + ">");
    }

    decreaseIndent();
    writeln("</action>");
  }

  protected void writeUserTools(Vector<IDLVisTool> visTools, Vector<Integer> visTools_showOrder)
  {
    // Only user-defined tools whose index appears in the show order are written, in that order; a
    // user tool left out of the show order is not written.
    for (int i=0; i<visTools_showOrder.size(); i++) {
      Integer intIdx= visTools_showOrder.get(i);
      IDLVisTool tool= visTools.get(intIdx);
      if (tool.isSystemDefined() == false) {
        String iconFilename= trimIconFilename(tool.getIconFilename());
        if (iconFilename == null) {
          iconFilename= "";
        }
        writeln("<tool name= \"" + HTMLEncode(tool.getToolName()) + "\" " +
            ATTR_ICON + "=\"" + HTMLEncode(iconFilename) + "\">");
        increaseIndent();

        String[] sigs= tool.getActionSignatureIdsInShowOrder();
        for (int j=0; j<sigs.length; j++) {
          ActionSig sig= tool.getActionSig(sigs[j]);
          writeActionSig(sig);
        }
        decreaseIndent();
        writeln("</tool>");
      }
    }
  }
  
  /**
   * output the tool_show_order element
   * @param visTools    vector of all visualization tools.
   *
   * @param visToolShowOrder  values are indexes into visTools, in order
   */
  protected void writeVisToolShowOrder(Vector<IDLVisTool> visTools, Vector<Integer> visToolShowOrder)
  {
    // Without a written tool_show_order, processToolShowOrder shows all tools in merged order on
    // the next load.
    if (m_bWriteMinimalSystemCustomizations == true) {
      // no show order was given, so none is written
      return;
    }
    writeln("<" + ELEM_TOOL_SHOW_ORDER + ">");
    increaseIndent();
    for (int i=0; i<visToolShowOrder.size(); i++) {
      Integer idx= visToolShowOrder.get(i);
      IDLVisTool vt= visTools.get(idx);   //the tool
      writeln("<tool name=\"" + HTMLEncode(vt.getToolName()) + "\"/>"); 
    }
    decreaseIndent();
    writeln("</" + ELEM_TOOL_SHOW_ORDER + ">");
  }

  protected void writeSystemCustomizations(Vector<IDLVisTool> visTools)
  {
    writeln("<" + ELEM_SYSTEM_CUSTOMIZATIONS + ">");
    writeln("");
    increaseIndent();

    // writing the <ToolCatalog>'s <System_Customizations<> <add_actions_bars>
    writeComment(Messages.ToolCatalogParser_AddActionsToASystemTool);
    writeln("<" + ELEM_ADD_ACTION_BARS + ">");
    increaseIndent();
    for (int j=0; j<visTools.size(); j++) {
      IDLVisTool vt= visTools.get(j);
      // Only user-defined actions go under add_action_bars; system actions come from the system
      // catalog on each load.
      if (vt.isSystemDefined() && vt.isShowOrderCustomized()) {
        writeln("<tool name=\"" + HTMLEncode(vt.getToolName()) + "\">");
        String[] showOrder= vt.getActionSignatureIdsInShowOrder();
        for (int i=0; i<showOrder.length; i++) {
          ActionSig actionsig= vt.getActionSig(showOrder[i]);
          if (actionsig != null && actionsig.isUserDefined()) {
            increaseIndent();
            writeActionSig(actionsig);
            decreaseIndent();
          }
        }
        writeln("</tool>");
      }
    }
    decreaseIndent();
    writeln("</" + ELEM_ADD_ACTION_BARS + ">");

    // writing the <ToolCatalog>'s <System_Customizations<> <action_order>
    if (m_bWriteMinimalSystemCustomizations == false) {
      // Every id in the show order is listed, system ones included. processActionOrder lowercases
      // ids when reading them back.
      writeComment(Messages.ToolCatalogParser_ChangeActionShowOrderOfSystemTools);
      writeComment(Messages.ToolCatalogParser_MissingActionIdsWillBeHiddenInTheView);
      writeln("<" + ELEM_ACTION_ORDER + ">");
      increaseIndent();
      for (int j=0; j<visTools.size(); j++) {
        IDLVisTool vt= visTools.get(j);
        if (vt.isSystemDefined() && vt.isShowOrderCustomized()) {
          writeln("<tool name=\"" + HTMLEncode(vt.getToolName()) + "\">");
          increaseIndent();
          String[] showOrder= vt.getActionSignatureIdsInShowOrder();
          for (int i=0; i<showOrder.length; i++) {
            if (vt.getActionSig(showOrder[i]) != null) {
              writeln("<" + ELEM_ACTION + " " + ATTR_ID + "=\"" + HTMLEncode(showOrder[i]) + "\"/>");
            }
          }
          decreaseIndent();
          writeln("</tool>");
        }
      }
      decreaseIndent();
      writeln("</" + ELEM_ACTION_ORDER + ">");
    } // if !m_bWriteMinimalSystemCustomizations

    decreaseIndent();
  	writeln("</" + ELEM_SYSTEM_CUSTOMIZATIONS + ">");
  }

  /**
   * backupUserCatalog()
   * 
   * Assumes: user catalog file exists
   * Create a copy of the one and only custom catalog file.
   * Name it vis_tools_catalog.bkp.
   *
   */
  @SuppressWarnings("deprecation")
  public void backupUserCatalog()
  {
    String fname= getUserCatalogFilename();
    // Every ".xml" in the whole path is replaced, not only the extension, e.g.
    // ".../vis_tools_catalog.xml" gives ".../vis_tools_catalog.bkp".
    String backup_fname= fname.replaceAll("\\.xml", "\\.bkp");
    File f= new File(backup_fname);
    if (f.exists()) {
      f.delete();
    }
    BufferedInputStream in = null;
    BufferedOutputStream out= null;
    try {
      in = new BufferedInputStream(new FileInputStream(fname));
      out= new BufferedOutputStream(new FileOutputStream(backup_fname));
      /* Now read the data from the input file and move it to the output */
      byte buffer[] = new byte[4096];
      // Copies in 4096-byte chunks until read returns -1 at end of file.
      for (int b = in.read(buffer); (b >= 0);  b = in.read(buffer)) {
        out.write(buffer, 0, b);
      }
      in.close();
      out.close();
    }
    catch(FileNotFoundException e) {
      e.printStackTrace();
    }
    catch(IOException e) {
      e.printStackTrace();
    }
    finally {
      closeQuietly(in);
      closeQuietly(out);
    }
  }
  
  /**
   * c and expansion are parallel arrays; the character at c[j] is replaced by expansion[j]. For
   * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static final char[] c = {'<','>','&','"'};
  private static final String[] expansion = {"&lt;","&gt;","&amp;","&quot;"};

  public static String HTMLEncode(String s) {
    StringBuffer st = new StringBuffer();
    for (int i=0;i < s.length(); i++) {
      boolean copy = true;
      char ch = s.charAt(i);
      for (int j=0; j < c.length; j++) {
          if (c[j] == ch) {
            st.append(expansion[j]);
            copy = false;
            break;
          }
      }
      if (copy) st.append(ch);
    }
    return st.toString(); 
  }

  // used only during a call to importFromFile()
  protected ReplaceExistingSystemToolAction m_systemReplaceAction;

  /**
   * visToolsVec and showOrder are changed in place. Returns false only when the file can't be
   * opened or parsed; after an import the user catalog is rewritten from both vectors.
   */
  public boolean importFromFile(Vector<IDLVisTool> visToolsVec, Vector<Integer> showOrder, String fileName)
  {
    Document importDoc;
    try {
      File file= openCatalogFileForRead(fileName);
      if (file == null) {
        reportErrorParsingCatalog(null, fileName);
        return false;
      }
      // parseCatalog reports its own errors and returns null, so false is returned without a
      // second report.
      InputStream importIn= new FileInputStream(file);
      try {
        importDoc = parseCatalog(importIn, fileName);
      } finally {
        closeQuietly(importIn);
      }
      if (importDoc == null) {
        return false;
      }
    } catch (Exception e) {
      reportErrorParsingCatalog(e, fileName);
      return false;
    }

    // Imported tools are created as user-defined. m_path is not reset here, so relative icon names
    // in the imported file resolve against the folder left by the last processCatalogs call.
    m_systemOrUser= 1; // process actions as user-defined
    Vector<IDLVisTool> importVec= processDoc(importDoc);
    boolean ok= performImport(visToolsVec, showOrder, importVec, importDoc);
    if (ok == true) {
      //write the user catalog file
      writeUserCatalog(null, visToolsVec, showOrder);
    }
    return true;
  }

  /**
   * One instance is used per import, so a ticked "don't ask again" carries over to all later tool
   * conflicts in that import. The answer starts as no.
   */
  private class ReplaceToolAction
  {
    private boolean m_confirmToolReplacement= true;
    private boolean m_isYes= false;

    public ReplaceToolAction()
    {
    }

    public boolean isYes() {
      return m_isYes;
    }

    @SuppressWarnings("deprecation")
    public void showPromptToReplaceExistingToolAndActions(String toolName)
    {
      if (m_confirmToolReplacement == true) {
        // prompt user to confirm Tool Replacement
        Shell shell= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        MessageDialogWithToggle dlg= MessageDialogWithToggle.openYesNoQuestion(
            shell,
            Messages.ToolCatalogParser_ConfirmToolReplacement,
            NLS.bind(Messages.ToolCatalogParser_ReplaceExisting, toolName),
            Messages.ToolCatalogParser_DontAskMeAgain,
            false,
            null,
            null);

        // interpret results...
        m_isYes= (dlg.getReturnCode() == IDialogConstants.YES_ID);
        // A ticked toggle stops further prompts, and m_isYes keeps the last answer.
        m_confirmToolReplacement= !dlg.getToggleState();
      }
    }
  }

  private class ReplaceExistingSystemToolAction
  {
    private boolean m_confirmActionReplacement= true;
    private boolean m_isYes= false;

    public ReplaceExistingSystemToolAction()
    {
    }

    public boolean isYes() {
      return m_isYes;
    }

    @SuppressWarnings("deprecation")
    public void showPromptToReplaceExistingSystemAction(String toolName, String actionTitle)
    {
      if (m_confirmActionReplacement == true) {
        Shell shell= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // The action title and tool name are wrapped in brackets and commas before they are bound
        // into the message.
        MessageDialogWithToggle dlg= MessageDialogWithToggle.openYesNoQuestion(
            shell,
            Messages.ToolCatalogParser_ConfirmActionReplacement,
            NLS.bind(Messages.ToolCatalogParser_ActionExistsForTool, 
                     ", [" + actionTitle + "], ", ", [" + toolName + "].\n")
            + Messages.ToolCatalogParser_ReplaceItQuestion,
            Messages.ToolCatalogParser_DontAskMeAgain,
            false,
            null,
            null);

        // interpret results...
        m_isYes= (dlg.getReturnCode() == IDialogConstants.YES_ID);
        // A ticked toggle stops further prompts, and m_isYes keeps the last answer for later
        // actions.
        m_confirmActionReplacement= !dlg.getToggleState();
      }
    }
  }
}

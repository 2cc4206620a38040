/*
 * Token that wraps a text attribute and carries a label shown only by toString.
 */
package com.cyroro.idldt.proeditor.pro;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.Token;

public class ProToken extends Token
{
  public ProToken(TextAttribute data, String name)
  {
    super(data);
    m_name = name;
  }
  
  private String m_name;
  public String toString()
  {
    return "ProToken: " + m_name;
  }
}

/*
 * Console hyperlink that opens the file named in a piece of IDL output and, when a line number is
 * present, moves the editor to that line. Its text comes from IDLOutputLog's pattern listeners in
 * one of two forms: line then file, or file then ", Line n".
 */
package com.cyroro.idldt.outputlog;

import com.cyroro.idldt.ui.IDLEditorUtilities;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.texteditor.ITextEditor;

public class IDLOutputLogFileHyperlink implements IHyperlink
{
  String  m_fileInfo;
  
  public IDLOutputLogFileHyperlink(String fileInfo)
  {
    m_fileInfo = fileInfo;
  }
  public void linkActivated()
  {
    if (m_fileInfo == null)
      return;
    String filename = null;
    String lineStr = null;
    if (Character.isDigit(m_fileInfo.charAt(0))) {
      // Form: "<line> <file>"
      int j = m_fileInfo.indexOf(' ');
      if (j < 0 || j >= m_fileInfo.length()-1)
        return;
      filename = m_fileInfo.substring(j+1);
      lineStr = m_fileInfo.substring(0, j);
    } else {
      // Form: "<file>, Line <line>" or just "<file>"
      String fileInfos[] = m_fileInfo.split(", Line ");
      if (fileInfos.length<1) return;
      filename = fileInfos[0];
      if (fileInfos.length>1)
        lineStr  = fileInfos[1];
    }
    
    int len= filename.length();
    // Names shorter than four characters are ignored.
    if (len < 4)
      return;
    IEditorPart editor = IDLEditorUtilities.openNativeFileInEditor(filename, null);
    if (lineStr != null && editor instanceof ITextEditor) {
      ITextEditor textEditor = (ITextEditor)editor;
      IEditorInput editorInput = editor.getEditorInput();
      IDocument document = textEditor.getDocumentProvider().getDocument(editorInput);
      try {
        int line = Integer.valueOf(lineStr).intValue() - 1;
        int nlines = document.getNumberOfLines();
        if (line>=nlines)
          line = nlines-1;
        int offset = document.getLineOffset(line);
        textEditor.selectAndReveal(offset, 0);
      } catch (BadLocationException e1) {
        // Ignore a line outside the document
      }
    }
  }
  public void linkEntered()
  {
  }
  public void linkExited()
  {
  }
  
}

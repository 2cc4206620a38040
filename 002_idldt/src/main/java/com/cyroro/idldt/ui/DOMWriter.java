/*
 * The constructor sets up one identity Transformer, and each print reuses it to serialize the node
 * into the wrapped writer and then flush. Close closes that writer. Transformer failures from
 * either step surface as IOException with the cause kept.
 */
package com.cyroro.idldt.ui;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes a DOM node and its children as indented UTF-8 XML to a writer.
 */
public class DOMWriter {
	private Writer m_writer;
	private Transformer m_transformer;

	public DOMWriter(Writer writer) throws IOException {
		m_writer = writer;
		try {
			m_transformer = TransformerFactory.newInstance().newTransformer();
		} catch (TransformerException e) {
			throw new IOException(e);
		}
		// With a Writer target, ENCODING only names the encoding in the XML declaration; the bytes
		// depend on the writer.
		m_transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		m_transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		// Sets two spaces per level. INDENT alone sets no width; this key belongs to the Apache
		// XSLT processor namespace.
		m_transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void print(Node node) throws IOException {
		try {
			m_transformer.transform(new DOMSource(node), new StreamResult(m_writer));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
		// Flushes so the text reaches its target even before close is called.
		m_writer.flush();
	}

	public void close() throws IOException {
		m_writer.close();
	}
}

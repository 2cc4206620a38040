/*
 * Decides whether an open editor already shows a given input by comparing the canonical files
 * behind both inputs. Two spellings of the same path, such as ones that differ by "." or ".."
 * segments, therefore count as the same editor. A missing input, a compare-editor input, an input
 * with no resolvable path, or an I/O error during canonicalisation all give no match.
 */
package com.cyroro.idldt.ui;

import java.io.File;
import java.io.IOException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

public class EditorMatchingStrategy implements IEditorMatchingStrategy {

	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		IEditorInput editorInput = null;
		try {
			editorInput = editorRef.getEditorInput();
		} catch (PartInitException ex) {
			ex.printStackTrace();
			return false;
		}
		return matches(editorInput, input);
	}

	public boolean matches(IEditorInput editorRefInput, IEditorInput input) {
		IEditorInput editorInput = editorRefInput;
		if (editorInput == null) {
			return false;
		}
		if (input == null) {
			return false;
		}
		// Compare inputs are never reported as matching an open editor.
		if (input instanceof CompareEditorInput) {
			return false;
		}

		IPath p1Path = IDLEditorUtilities.getEditorsAbsolutePath(editorInput);
		IPath p2Path = IDLEditorUtilities.getEditorsAbsolutePath(input);

		if (p1Path == null || p2Path == null) {
			return false;
		} else {
			// getCanonicalFile can throw IOException, which is treated as no match below.
			try {
				File f1 = new File(p1Path.toPortableString());
				File f1Canonical = f1.getCanonicalFile();
				File f2 = new File(p2Path.toPortableString());
				File f2Canonical = f2.getCanonicalFile();
				if (f1Canonical.equals(f2Canonical)) {
					return true;
				} else {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
		}
	}
}

package com.cyroro.idldt.proeditor;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.debug.internal.ui.InstructionPointerManager;
import org.eclipse.debug.ui.IDebugEditorPresentation;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLValue;
import com.cyroro.idldt.ui.UIPlugin;

/**
 * Presentation of the IDL debug model (idl.debugModel) in the debug views: a stack frame reads as
 * its routine, line and file, the source of a frame (a workspace file, or a file on disk that
 * the !PATH source container found, as the workspace file it is where it is one) opens in the Pro editor, and a value's detail is IDL's.
 * A frame that IDL has left by the time its source is shown gets no line marker.
 */
@SuppressWarnings("restriction")
public class ProDebugModelPresentation extends LabelProvider implements IDebugModelPresentation, IDebugEditorPresentation
{
	/** the attributes the debug views set (IDebugModelPresentation contract) */
	private final Map<String, Object> m_attributes = new HashMap<String, Object>();

	@Override
	public void setAttribute(String attribute, Object value)
	{
		m_attributes.put(attribute, value);
	}

	/** "DBG line 4 (dbg.pro)" for a frame with a line; other elements keep the default label (null). */
	@Override
	public String getText(Object element)
	{
		if (!(element instanceof IDLStackFrame))
			return null;
		IDLStackFrame frame = (IDLStackFrame) element;
		if (frame.getLineNumber() <= 0 || frame.getFilePath() == null || frame.getFilePath().isEmpty())
			return frame.getName();
		return frame.getName() + " line " + frame.getLineNumber() + " (" + new File(frame.getFilePath()).getName() + ")";
	}

	@Override
	public IEditorInput getEditorInput(Object element)
	{
		if (element instanceof IFile)
			return new FileEditorInput((IFile) element);
		if (element instanceof LocalFileStorage)
		{
			// a file of the workspace opens as such, in the editor that has it open already
			File file = ((LocalFileStorage) element).getFile();
			IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
			if (files.length > 0 && files[0].exists())
				return new FileEditorInput(files[0]);
			return new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(file));
		}
		return null;
	}

	@Override
	public String getEditorId(IEditorInput input, Object element)
	{
		return UIPlugin.ID_PRO_EDITOR;
	}

	@Override
	public void computeDetail(IValue value, IValueDetailListener listener)
	{
		listener.detailComputed(value, value instanceof IDLValue ? ((IDLValue) value).getDetailPaneString() : null);
	}

	/**
	 * The debug UI shows a frame's source some time after the frame was selected. A frame that is
	 * no longer on its thread's stack by then (Stop or a step has gone on) is answered here, with
	 * no marker, so that it does not mark a line again after IDL's current frame took the marker
	 * away. Other frames get the debug UI's own marker.
	 */
	@Override
	public boolean addAnnotations(IEditorPart editorPart, IStackFrame frame)
	{
		try
		{
			return !Arrays.asList(frame.getThread().getStackFrames()).contains(frame);
		}
		catch (DebugException e)
		{
			return false;
		}
	}

	/** Called when the thread goes on after a frame that addAnnotations answered: its markers go. */
	@Override
	public void removeAnnotations(IEditorPart editorPart, IThread thread)
	{
		InstructionPointerManager.getDefault().removeAnnotations(thread);
	}
}

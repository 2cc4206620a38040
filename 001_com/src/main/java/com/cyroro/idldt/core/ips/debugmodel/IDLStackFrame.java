package com.cyroro.idldt.core.ips.debugmodel;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.jdml.ips.HeapVariableDTO;
import com.cyroro.jdml.ips.IIDLVariableContainer;
import com.cyroro.jdml.ips.SystemVariableDTO;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.InstructionPointerManager;
import org.eclipse.debug.ui.sourcelookup.ISourceDisplay;

/**
 * One level of the IDL call stack: the routine, its file and line, and the variables visible at
 * that level. Common block variables are grouped under a category variable per block, system
 * variables under one category variable.
 */
public class IDLStackFrame extends IDLDebugElement implements IStackFrame, IIDLVariableContainer
{
	/** Name of the category variable holding the system variables. */
	public static final String SYSTEM_VARIABLES_CATEGORY = "System Variables";
	/** Name prefix of the category variables holding the variables of one common block. */
	public static final String COMMON_BLOCK_CATEGORY_PREFIX = "Common Block ";

	private final String m_name;
	private String m_filePath;
	private int m_lineNumber;
	private final int m_level;
	/** variables by name; IDL names ignore case */
	private final Map<String, IDLVariable> m_vars = new TreeMap<String, IDLVariable>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Creates a frame bound to the debug target of the current IPS proxy.
	 */
	public static IDLStackFrame createIDLStackFrame(String routine, String file, int lineno, int level, int flags)
	{
		return new IDLStackFrame(IPS.proxy().getDebugTarget(), routine, file, lineno, level);
	}

	private IDLStackFrame(IDLDebugTarget target, String routine, String file, int lineno, int level)
	{
		super(target);
		m_name = routine;
		m_filePath = file;
		m_lineNumber = lineno;
		m_level = level;
	}

	/** The 1-based call level; the main level is 1. */
	public int getLevel()
	{
		return m_level;
	}

	/** The file of the current line, as IDL reports it. */
	public String getFilePath()
	{
		return m_filePath;
	}

	@Override
	public String getName()
	{
		return m_name;
	}

	@Override
	public int getLineNumber()
	{
		return m_lineNumber;
	}

	@Override
	public IThread getThread()
	{
		return m_debugTarget.getThread();
	}

	@Override
	public synchronized IVariable[] getVariables()
	{
		return getIDLVariables();
	}

	@Override
	public synchronized boolean hasVariables()
	{
		return !m_vars.isEmpty();
	}

	@Override
	public int getCharStart()
	{
		return -1;
	}

	@Override
	public int getCharEnd()
	{
		return -1;
	}

	@Override
	public IRegisterGroup[] getRegisterGroups()
	{
		return new IRegisterGroup[0];
	}

	@Override
	public boolean hasRegisterGroups()
	{
		return false;
	}

	@Override
	public synchronized void addIDLVariable(IDLVariable v)
	{
		if (IDLVariable.isVariableHidden(v.getName()))
			return;
		m_vars.put(v.getName(), v);
	}

	@Override
	public synchronized IDLVariable[] getIDLVariables()
	{
		return m_vars.values().toArray(new IDLVariable[m_vars.size()]);
	}

	/**
	 * Returns the variable of that name, ignoring case, also when it is filed under a common block
	 * or the system variables category; null if there is none.
	 */
	@Override
	public synchronized IDLVariable getIDLVariable(String name)
	{
		IDLVariable v = m_vars.get(name);
		if (v != null)
			return v;
		for (IDLVariable category : m_vars.values())
		{
			if (!category.isCategory())
				continue;
			for (IDLVariable child : category.getIDLVariables())
			{
				if (child.getName().equalsIgnoreCase(name))
					return child;
			}
		}
		return null;
	}

	/** Removes the (top-level or common block) variable of that name, as after DELVAR. */
	public synchronized void removeIDLVariable(String name)
	{
		if (m_vars.remove(name) == null)
		{
			IDLVariable v = getIDLVariable(name);
			if (v != null && v.getParent() != null)
				((IDLValue)v.getParent().getValue()).getVariablesAsMap().remove(v.getName());
		}
		fireChangeEvent(DebugEvent.CONTENT);
	}

	/** Drops every variable of this frame, as after a reset of the session. */
	public synchronized void removeAllVariablesInStackFrame()
	{
		m_vars.clear();
		fireChangeEvent(DebugEvent.CONTENT);
	}

	/**
	 * Moves the common block variables of this frame under one category variable per block.
	 */
	public synchronized void categorizeCommonBlockVariables()
	{
		for (IDLVariable v : getIDLVariables())
		{
			if (!v.isCommonBlock() || v.getCommonBlockName() == null)
				continue;
			String categoryName = COMMON_BLOCK_CATEGORY_PREFIX + v.getCommonBlockName().trim();
			m_vars.remove(v.getName());
			getCategory(categoryName).addIDLVariable(v);
			v.setParent(getCategory(categoryName));
		}
	}

	/* the category variable of that name, created on first use */
	private IDLVariable getCategory(String categoryName)
	{
		IDLVariable category = m_vars.get(categoryName);
		if (category == null)
		{
			category = IDLVariable.createIDLVariable(categoryName, IDLVariable.VAR_IS_READ_ONLY, -1,
					IDLVariable.VARTYPE_UNDEF, "", 0, null, null, null);
			category.setVarIsCategory();
			m_vars.put(categoryName, category);
		}
		return category;
	}

	/**
	 * Takes over the line, file and variables of a newer copy of this frame (same level and
	 * routine): known variables merge the changes, new ones are added, gone ones are dropped.
	 */
	public synchronized void handleDataUpdate(IDLStackFrame frame)
	{
		m_filePath = frame.m_filePath;
		m_lineNumber = frame.m_lineNumber;
		frame.categorizeCommonBlockVariables();
		// the newer copy holds all variables of the level, so one under a name it lacks (deleted,
		// or renamed) goes
		m_vars.entrySet().removeIf(e -> !e.getValue().isCategory() && !frame.m_vars.containsKey(e.getKey()));
		for (IDLVariable v : frame.getIDLVariables())
		{
			IDLVariable old = m_vars.get(v.getName());
			if (old == null)
			{
				m_vars.put(v.getName(), v);
			}
			else if (v.isCategory())
			{
				for (IDLVariable child : v.getIDLVariables())
				{
					IDLVariable oldChild = old.getIDLVariable(child.getName());
					if (oldChild == null)
					{
						old.addIDLVariable(child);
						child.setParent(old);
					}
					else
					{
						oldChild.handleVariableChanged(child);
					}
				}
			}
			else
			{
				old.handleVariableChanged(v);
			}
		}
		fireChangeEvent(DebugEvent.CONTENT);
	}

	/**
	 * Files the debug target's current system variables under the system variables category.
	 */
	public synchronized void handleSystemVariableChange(SystemVariableDTO dto)
	{
		if (dto.getIDLVariables().length == 0)
			return;
		IDLVariable category = getCategory(SYSTEM_VARIABLES_CATEGORY);
		for (IDLVariable v : m_debugTarget.getSystemVariables())
		{
			category.addIDLVariable(v);
		}
	}

	/**
	 * Merges changed heap variables into every variable of this frame that refers to them, that
	 * is, has a child of the same name (such as &lt;PtrHeapVar3&gt;).
	 */
	public synchronized void handleHeapVariableChange(HeapVariableDTO dto)
	{
		for (IDLVariable heapVar : dto.getIDLVariables())
		{
			for (IDLVariable v : m_vars.values())
			{
				mergeHeapVariable(v, heapVar, 0);
			}
		}
	}

	/* depth-first; heap variables may refer to each other, so the depth is bounded */
	private void mergeHeapVariable(IDLVariable v, IDLVariable heapVar, int depth)
	{
		if (depth > 20)
			return;
		for (IDLVariable child : v.getIDLVariables())
		{
			if (child == heapVar)
				continue;
			if (child.getName().equalsIgnoreCase(heapVar.getName()))
				child.handleVariableChanged(heapVar);
			else
				mergeHeapVariable(child, heapVar, depth + 1);
		}
	}

	// stepping and running act on the single IDL thread

	@Override
	public boolean canStepInto()
	{
		return getThread().canStepInto();
	}

	@Override
	public boolean canStepOver()
	{
		return getThread().canStepOver();
	}

	@Override
	public boolean canStepReturn()
	{
		return getThread().canStepReturn();
	}

	@Override
	public boolean isStepping()
	{
		return getThread().isStepping();
	}

	@Override
	public void stepInto() throws DebugException
	{
		getThread().stepInto();
	}

	@Override
	public void stepOver() throws DebugException
	{
		getThread().stepOver();
	}

	@Override
	public void stepReturn() throws DebugException
	{
		getThread().stepReturn();
	}

	@Override
	public boolean canResume()
	{
		return getThread().canResume();
	}

	@Override
	public boolean canSuspend()
	{
		return getThread().canSuspend();
	}

	@Override
	public boolean isSuspended()
	{
		return getThread().isSuspended();
	}

	@Override
	public void resume() throws DebugException
	{
		getThread().resume();
	}

	@Override
	public void suspend() throws DebugException
	{
		getThread().suspend();
	}

	@Override
	public boolean canTerminate()
	{
		return getThread().canTerminate();
	}

	@Override
	public boolean isTerminated()
	{
		return getThread().isTerminated();
	}

	@Override
	public void terminate() throws DebugException
	{
		getThread().terminate();
	}

	/**
	 * A frame without a file and line (IDL at its main level) shows no source: its selection only
	 * takes the line marker away, where the debug UI would open a "Source not found" editor.
	 */
	@SuppressWarnings({ "rawtypes", "restriction" })
	@Override
	public Object getAdapter(Class adapter)
	{
		if (adapter == ISourceDisplay.class && (m_lineNumber <= 0 || m_filePath == null || m_filePath.isEmpty()))
			return (ISourceDisplay) (element, page, force) -> InstructionPointerManager.getDefault().removeAnnotations(getThread());
		return super.getAdapter(adapter);
	}

	@Override
	public String toString()
	{
		return "IDLStackFrame [" + m_name + " level " + m_level + " line " + m_lineNumber + "]";
	}
}

/*
 * IDLValue is the Eclipse debug-model value for an IDL variable. At construction it normalises the
 * raw value text from the interpreter and pulls any "Array[...]" dimension suffix into
 * m_dimensions, which then feeds the type name, getDimensions and the default print range. Child
 * variables live in a name-sorted map. A multi-element array gets its detail text from a
 * GetArrayValue command, which is queued on the active IDL process and polled until it finishes.
 * Setting a value either sends it through the cookie or stores it locally and queues a silent
 * command that refreshes the debug model.
 */
package com.cyroro.idldt.debug.internal.model;

import com.cyroro.idldt.core.IDLProcessManager;
import com.cyroro.idldt.core.IIDLProcessProxy;
import com.cyroro.idldt.core.Messages;
import com.cyroro.idldt.core.internal.interp.commands.SilentExecuteStringCommand;
import com.cyroro.idldt.core.interp.AbstractIDLCommand;
import com.cyroro.idldt.core.interp.SimpleCommandListener;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.jdml.DMLAccess;
import com.cyroro.jdml.IIDLVariableContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class IDLValue extends IDLDebugElement
	implements IValue, IIDLVariableContainer {

	/**
	 * IDL type code; setRawValueString treats 8, 6/9 and 7 specially, and getReferenceTypeName
	 * returns null for negative codes.
	 */
	private int    m_type;
	private String m_value;
	private boolean m_hasVariables;
	private Map<String, IDLVariable> m_vars;
	/**
	 * A value of -1 means no cookie, so setValueString stores the text locally instead of sending
	 * it to the interpreter.
	 */
	private long  m_cookie;
	private boolean  m_isArrayValue = false;
	private IDLVariable m_arrayVariable;
	/**
	 * Bracketed dimension suffix cut from the value text, such as "[3,4]"; it stays null when none
	 * was found.
	 */
	private String  m_dimensions;

	/**
	 * Constructs a value in the given target with the given type and
	 * value string.
	 * 
	 * @param target IDL debug target
	 * @param type IDL type code of the value
	 * @param value value as a string
	 * @param cookie variable cookie, or -1
	 */
	public IDLValue(IDLDebugTarget target, int type, String value, long cookie) {
		super(target);
		m_type = type;
		m_hasVariables = false;
		m_cookie = cookie;
		setRawValueString(value);
	}

	public long getCookie() {
		return m_cookie;
	}

	public void setIsArrayValue(IDLVariable v) {
		m_isArrayValue = true;
		m_arrayVariable = v;
	}

	public boolean isArrayValue() {
		return m_isArrayValue;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValue#getReferenceTypeName()
	 */
	public String getReferenceTypeName() throws DebugException {
		if (getType() >= 0) {
			String typename = com.cyroro.jdml.IDLVariable.getTypeName(getType());
			// For example, a type name followed by "[3,4]". A one-element array with no stored
			// suffix gets "[1]" instead.
			if (m_dimensions != null) {
				typename += m_dimensions;
			} else if(m_arrayVariable != null && m_arrayVariable.isOneElementArray()) {
				typename += "[1]";
				// 1 element array 1 dim = [1];	
			}
			return typename;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValue#getValueString()
	 */
	public String getValueString() {
		return m_value;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValue#isAllocated()
	 */
	@Override
	public boolean isAllocated() throws DebugException {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValue#getVariables()
	 */
	@Override
	public IVariable[] getVariables() throws DebugException {
	    Map<String,  IDLVariable> map = getVariablesAsMap();
		Collection<IDLVariable> c = map.values();
		// An empty array is returned when no child was ever added and the values come from the
		// shared empty collection.
		if(c == Collections.EMPTY_SET)
			return new IVariable[0];
		
		// The order follows the TreeMap, so children are sorted by name.
		return c.toArray(new IVariable[m_vars.size()]);//TODO look into object sorting to arrays using the Map object
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValue#hasVariables()
	 */
	@Override
	public boolean hasVariables() {
		return m_hasVariables;
	}

	/**
	 * Children are keyed by name, so adding a second child with the same name replaces the first.
	 */
	public void addIDLVariable(IDLVariable v) {
		m_hasVariables = true;
		if(m_vars == null)
			m_vars = new TreeMap<String, IDLVariable>();
		m_vars.put(v.getName(), v);
	}

	/**
	 * The map instance is kept, so later adds reuse it.
	 */
	public void removeAllChildren() {
		m_hasVariables = false;
		if(m_vars != null)
			m_vars.clear();
	}

	public IDLVariable getIDLVariable(String name) {
		if(m_vars == null)
			return null;
		
		return m_vars.get(name);
	}
	
	public IDLVariable[] getIDLVariables() {
	    Map<String,  IDLVariable> map = getVariablesAsMap();
		Collection<IDLVariable> c = map.values();
		if(c == Collections.EMPTY_SET)
			return new IDLVariable[0];
		
		return c.toArray(new IDLVariable[map.size()]);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	protected synchronized Map<String,  IDLVariable> getVariablesAsMap() {
		if(m_vars != null) 
			return m_vars;
		
		return Collections.emptyMap();
	}

	public void setValueString(String theExpression) {
		String expression = theExpression;
		Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLValue::setValueString("
				+ expression + ")");
		// With a cookie, the new text goes to the interpreter through the command manager and is
		// mirrored in m_value.
		if (m_cookie != -1) {

			getIDLProcess().getCommandManager().setVariableValue(m_cookie,
					expression);
			m_value = expression;
		} else {
			// Null or blank input is stored as "" before the model refresh is queued.
			if (expression == null || expression.trim().length() == 0) {
				expression = "";
			}
			m_value = expression;
			forceModelUpdate();
		}
	}

	private void setRawValueString(String value) {

		m_value = value;
		if (getType() == 8) {
			String val = m_value.trim();
			int arrayIndex = val.indexOf("Array[");
			// Trace: "-> FOO Array[3,4]" gives "{ FOO  }" from substring(3, arrayIndex), and
			// arrayDims "[3,4]" from arrayIndex+5, so the result is "{ FOO  } [3,4]". A suffix of
			// exactly "[1]" is not stored or appended.
			if(val.startsWith("-> ") && arrayIndex > 0) {
				m_value = "{ " + val.substring(3, arrayIndex) + " }";
				String arrayDims = val.substring(arrayIndex + 5);
				if(!"[1]".equals(arrayDims)) {
					m_dimensions = arrayDims;
				    m_value += " " + m_dimensions;
				}
				return;
			}
		}
		// "Array[5]" stores "[5]" and shows the type name plus "[5]". "Array[1]" keeps "[1]" as
		// its dimensions and falls through to the switch. If a DebugException occurs, the raw text
		// is left in place.
		if (m_value.startsWith("Array")) {
			m_dimensions = m_value.substring(5);
			if(!"[1]".equals(m_dimensions)) {
			    try {
					m_value = getReferenceTypeName();
				} catch (DebugException e) {
				}
			    return;
			}
		}
		switch (getType()) {
		case 6:
		case 9:
			// Types 6 and 9 collapse runs of spaces to one space without trimming; type 7 is kept
			// as is; all other types are trimmed.
			m_value = m_value.replaceAll(" +", " ");
			break;

		case 7:
			break;
		default:
			m_value = m_value.trim();
			break;
		}
	}

	public boolean equals(Object obj) {
	    Tracer.trace(Tracer.TRACE_DEBUG_MODEL2, "=IDLValue::equals");
		// Only the value strings are compared, so values of different types or cookies with the
		// same text are equal; hashCode matches this.
		if(obj instanceof IDLValue && ((IDLValue) obj).m_value.equals(m_value))
			return true;
		return false;
	}

	public int hashCode() {
		return m_value.hashCode();
	}

	public int getType() {
		return m_type;
	}

	/**
	 * The assignment's result is not read here. The command is queued with
	 * setUpdateDebugModel(true), so running it refreshes the debug model.
	 */
	protected void forceModelUpdate() {
		String tempVar = "_idlidetempvar_";
		SimpleCommandListener l = new SimpleCommandListener();
		IIDLProcessProxy idlProcess = getIDLProcess();
		String cmd = tempVar + " = 1";
		AbstractIDLCommand c = new SilentExecuteStringCommand(cmd);
		c.addCommandListener(l);
		c.setUpdateDebugModel(true);
		idlProcess.getCommandManager().queueCommand(c);

	}

	public String toString() {
		return "IDLValue [" + "ty=" + getType() + " val=" + getValueString()
				+ " hasChildren=" + m_hasVariables + "]";
	}

	/**
	 * Time of the last detail computation; 0 until one happens.
	 */
	private long m_lastDetailPaneStringTime = 0;
	private String m_lastDetailPaneString;

	public String getDetailPaneString() {
		// Only multi-element arrays that have an array variable reach the interpreter. Other
		// values stamp the time and return their value string.
		if(isArrayValue() && m_arrayVariable != null && !m_arrayVariable.isOneElementArray()) {
			// cache this because sometimes the detail pane calls this 2x.
			long current = System.currentTimeMillis();
			// A call within 500 ms of the last stamp returns the cached string and renews the
			// stamp.
			if((current - m_lastDetailPaneStringTime) < 500) {
				m_lastDetailPaneStringTime = System.currentTimeMillis();
				return m_lastDetailPaneString;
			}
			String printDims = m_arrayVariable.getUserPrintDims();
			if(printDims == null || printDims.trim().length() == 0) {
				printDims = getDefaultPrintDimensions();
			}
			// User dimensions such as "0:9" are wrapped to "[0:9]".
			if(!printDims.startsWith("["))
				printDims = "[" + printDims;
			if(!printDims.endsWith("]"))
				printDims = printDims + "]";
			// This blocks the calling thread until the queued command has run.
			com.cyroro.jdml.IDLVariable v = runIDLPrintCommand(printDims);
			if(v == null) {
				return "";
			}
			String finalString = "";
			finalString += v.getString();

			// runIDLPrintCommand marks failed prints as type 0, and the text "null" is the
			// placeholder that activate assigns first. Together they select the error message.
			if(finalString.equalsIgnoreCase("null") && v.getType() == 0) {
				finalString = Messages.IDLValue_ArrayPrintDimsErr;
			}
			m_lastDetailPaneString = finalString;


			return finalString;

		}
		m_lastDetailPaneStringTime = System.currentTimeMillis();
		return getValueString();
	}
	

	/**
	 * The command is queued on the globally active process and polled every 100 ms. If the thread
	 * is interrupted, polling stops early and the result may still be null.
	 */
	public com.cyroro.jdml.IDLVariable runIDLPrintCommand(String printDims) {
		GetArrayValue idlCmd = new GetArrayValue(m_arrayVariable, printDims);
		IIDLProcessProxy idl = IDLProcessManager.getActiveProcess();
		idl.queueCommand(idlCmd);
		// poll until the command has run
		while (!idlCmd.hasFinished()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		m_lastDetailPaneStringTime = System.currentTimeMillis();
		if(idlCmd.result == null) {
			return null;
		}
		
		// check if cmd was actually valid.
		if(!idlCmd.isValidResults()) {
			// Type 0 is the marker that getDetailPaneString checks for.
			idlCmd.result.setUnsupportedType(0);
		}

		return idlCmd.result;
	}

	

	private static class GetArrayValue  extends AbstractIDLCommand {
		/**
		 * These fields are volatile because activate writes them while the polling thread reads
		 * them.
		 */
		volatile com.cyroro.jdml.IDLVariable result = null;
		IDLVariable m_arrayVariable;
		String m_printDims;
		private volatile boolean m_finished = false;
		private volatile boolean m_bValidResults = false;

		public GetArrayValue(IDLVariable arrayVariable, String printDims) {
			m_arrayVariable = arrayVariable;
			m_printDims = printDims;
			
			// Unlike forceModelUpdate, this command runs without a debug-model update.
			setUpdateDebugModel(false);
		}

		/**
		 * Order matters here. Log output is suppressed, the temporary variable is reset to 'null',
		 * and the printed array lines are joined into it. The help output then decides validity,
		 * output is restored after a pause, and m_finished is set last.
		 */
		public void activate(IIDLProcessProxy idl) {
			idl.getLogWindowHandler().setSuppressOutput(true);
			String cmd = "_idlidetempvar_ = 'null'";
			DMLAccess.silentExecuteString(idl.getDebugID(), cmd);

			cmd = "_idlidetempvar_ = strjoin(string(" + m_arrayVariable.getParentQualifiedName() + m_printDims +
					", /print), 13b) ;<!--VWWEval-->";
			DMLAccess.silentExecuteString(idl.getDebugID(), cmd);

			// the printed lines are joined with carriage returns (13b)
			result = new com.cyroro.jdml.IDLVariable();
			DMLAccess.getIDLVariable(idl.getDebugID(), "_idlidetempvar_", result);

			// The expression is the parent qualified name plus the print dimensions, for example
			// "[0:49,0:1]". The help variable ends as 1 when the first help line is non-empty.
			cmd = "_idlidevarhelpinfo_=0b & help, " + m_arrayVariable.getParentQualifiedName() + m_printDims + ", output=" +
					"_idlidevarhelpinfo_ & _idlidevarhelpinfo_ = (_idlidevarhelpinfo_[0] ne '')";
			DMLAccess.silentExecuteString(idl.getDebugID(), cmd);

			
			com.cyroro.jdml.IDLVariable helpinfo = new com.cyroro.jdml.IDLVariable();
			DMLAccess.getIDLVariable(idl.getDebugID(), "_idlidevarhelpinfo_", helpinfo);
			// A missing help value counts as invalid.
			if(helpinfo.getValue() == null) {
				m_bValidResults = false;
			} else {
				m_bValidResults = helpinfo.getValue().equals(new Byte((byte) 1));
			}
			
			try {
				Thread.sleep(500);// give the strjoin time to finish before output is shown again
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			idl.getLogWindowHandler().setSuppressOutput(false);
			
			// This must come last, because the poller reads result and validity as soon as it sees
			// true.
			m_finished = true;
		}


	
		public boolean isValidResults() {
			return m_bValidResults;
		}

		public boolean hasFinished() {
			return m_finished;
		}


		@Override
		public boolean shouldReplaceDuplicate() {
			return true;
		}
	}

	public long[] getDimensions() {
		// A one-element array always reports {1}, whatever text is stored.
		if(m_arrayVariable != null && m_arrayVariable.isOneElementArray()) {
			long [] result = new long[1];
			result[0] = 1;
			return result;
		}
		if(m_dimensions == null || m_dimensions.length() == 0 )
			return null;
		
		// The text between the first '[' and the last ']' is split on commas, so "[3, 4]" gives
		// {3, 4}. A non-numeric part throws NumberFormatException.
		int i = m_dimensions.indexOf('[');
		String s = m_dimensions.substring(i + 1); 
		i = s.lastIndexOf(']'); 
		s = s.substring(0, i);
		String[] dims = s.split(",");
		long [] result = new long[dims.length];
		for(int j = 0; j < dims.length; ++j)  {
			result[j] = Long.parseLong(dims[j].trim());
		}
		return result;
	}
	
	/**
	 * Each dimension is shrunk until the running product of kept sizes stays at or below 100.
	 * Trace {50, 30}: 50 is kept (product 50), then 30 drops to 2 (product 100), giving
	 * "[0:49,0:1]". For {1000} the result is "[0:99]".
	 */
	public String getDefaultPrintDimensions() {
		long [] dims = getDimensions();
		if(dims == null || dims.length == 0)
			return "";
		final int maxBinAmount = 100;
		String s = "[";
		int num_dims = dims.length;
		
		// each will be in a bin, 0 to N-1; so bin amount is spread amongst dimensions
		int binAmount = 1;
				
		for(int i = 0; i < num_dims; ++i) {
			long d = dims[i];
			
			// make d as close to maxBinAmount as possible, so we split bins evenly between dimensions
			while(d > 0 && d * binAmount > maxBinAmount) {
				d--;
			}
			// Once the product reaches 100, later dimensions shrink to 1 and print as "0:0".
			if(d <= 0)
				d = 1;
			
			// grow our multiple so our dims factor in to the total number of elements
			binAmount *= d;
			s += "0:" + Long.toString(d - 1) + ",";
		}
		// Removes the trailing comma before closing the bracket.
		int i = s.lastIndexOf(',');
		s = s.subSequence(0, i) + "]";
		return s;

	}

	/**
	 * Prints this value and its children to standard output, adding two spaces of indent per
	 * level.
	 */
	public void dumpRecursively(String spacing) {
		System.out.println(spacing + this);
		IDLVariable vars[] = getIDLVariables();
		for(int i = 0; i < vars.length; ++i)
			vars[i].dumpRecursively(spacing + "  ");
	}
}

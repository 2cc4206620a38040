/*
 * SWT transfer type that moves a String as bytes under its own registered format name. The single
 * shared instance converts a String to bytes with the platform default charset in javaToNative and
 * back with the same charset in nativeToJava. validate accepts only non-empty Strings.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfer type used during drag and drop that carries a String as bytes
 * under its own registered format.
 *
 */
public class ActionBarCopyTransfer extends ByteArrayTransfer {
	private static ActionBarCopyTransfer _instance = new ActionBarCopyTransfer();
	public static final String ActionBarCopyTransfer_FORMAT = "IDL Workbench ActionBarCopy Format"; //$NON-NLS-1$
	/**
	 * registerType maps the format name to a platform type id once, when the class loads.
	 */
	public static final int ActionBarCopyTransfer_FORMATID = registerType(ActionBarCopyTransfer_FORMAT);

	private ActionBarCopyTransfer() {
	}

	public static ActionBarCopyTransfer getInstance() {
		return _instance;
	}

	@Override
	public void javaToNative(Object object, TransferData transferData) {
		byte[] buffer = ((String)object).getBytes();
		super.javaToNative(buffer, transferData);
	}
	@Override
	public Object nativeToJava(TransferData transferData){
		Object o = super.nativeToJava(transferData);
		// The superclass returns null when no data of this type is present, so callers get null
		// instead of a String.
		if (o == null) {
			return null;
		}
		String s = new String((byte[]) o);
		return s;
	}
	@Override
	protected int[] getTypeIds(){
		return new int[]{ActionBarCopyTransfer_FORMATID};
	}
	@Override
	protected String[] getTypeNames(){
		return new String[]{ActionBarCopyTransfer_FORMAT};
	}
	boolean checkText(Object object) {
		if (object == null || !(object instanceof String) || ((String) object).length() <= 0)  {
			return false;
		}
		return true;
	}

	@Override
	protected boolean validate(Object object) {
		return checkText(object);
	}	
}

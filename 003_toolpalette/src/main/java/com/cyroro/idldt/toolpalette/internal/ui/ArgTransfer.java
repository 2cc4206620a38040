/*
 * Drag-and-drop transfer type that carries one String as bytes under the format "IDL Workbench Arg
 * Format". The String is encoded and decoded with the platform default charset, through the one
 * shared instance. Only non-empty Strings pass validate.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfer type used during drag and drop that carries a String as bytes
 * under its own registered format.
 *
 */
public class ArgTransfer extends ByteArrayTransfer {
	private static ArgTransfer _instance = new ArgTransfer();
	public static final String ARGTransfer_FORMAT = "IDL Workbench Arg Format"; //$NON-NLS-1$
	/**
	 * The id is obtained from SWT by registering the format name, so getTypeIds and getTypeNames
	 * stay paired.
	 */
	public static final int ARGTransfer_FORMATID = registerType(ARGTransfer_FORMAT);

	private ArgTransfer() {
	}

	public static ArgTransfer getInstance() {
		return _instance;
	}

	@Override
	public void javaToNative(Object object, TransferData transferData) {
		// The cast assumes a String, which is the only kind of value validate accepts.
		byte[] buffer = ((String)object).getBytes();
		super.javaToNative(buffer, transferData);
	}
	@Override
	public Object nativeToJava(TransferData transferData){
		Object o = super.nativeToJava(transferData);
		if (o == null) {
			return null;
		}
		String s = new String((byte[]) o);
		return s;
	}
	@Override
	protected int[] getTypeIds(){
		return new int[]{ARGTransfer_FORMATID};
	}
	@Override
	protected String[] getTypeNames(){
		return new String[]{ARGTransfer_FORMAT};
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

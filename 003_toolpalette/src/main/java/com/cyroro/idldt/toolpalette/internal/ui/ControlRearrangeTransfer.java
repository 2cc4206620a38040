/*
 * Drag-and-drop transfer type that carries a String as bytes under the format "IDL Workbench
 * Actionbar Rearrange Format". The one shared instance encodes the String with the platform
 * default charset and decodes it the same way. validate rejects null, non-String and empty values.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class ControlRearrangeTransfer extends ByteArrayTransfer {
	private static ControlRearrangeTransfer _instance = new ControlRearrangeTransfer();
	public static final String ActionbarRearrangeTransfer_FORMAT = "IDL Workbench Actionbar Rearrange Format"; //$NON-NLS-1$
	public static final int ActionbarRearrangeTransfer_FORMATID = registerType(ActionbarRearrangeTransfer_FORMAT);

	private ControlRearrangeTransfer() {
	}

	public static ControlRearrangeTransfer getInstance() {
		return _instance;
	}

	@Override
	public void javaToNative(Object object, TransferData transferData) {
		byte[] buffer = ((String)object).getBytes();
		super.javaToNative(buffer, transferData);
	}
	@Override
	public Object nativeToJava(TransferData transferData){
		// A null result from the superclass means no matching data, and it is passed on unchanged.
		Object o = super.nativeToJava(transferData);
		if (o == null) {
			return null;
		}
		String s = new String((byte[]) o);
		return s;
	}
	@Override
	protected int[] getTypeIds(){
		return new int[]{ActionbarRearrangeTransfer_FORMATID};
	}
	@Override
	protected String[] getTypeNames(){
		return new String[]{ActionbarRearrangeTransfer_FORMAT};
	}
	boolean checkText(Object object) {
		// The length must be at least one, so an empty String is refused as well as null or
		// non-String values.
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

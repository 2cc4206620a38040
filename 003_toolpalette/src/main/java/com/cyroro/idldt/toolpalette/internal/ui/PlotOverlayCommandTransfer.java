/*
 * Lets SWT drag-and-drop and clipboard code carry a plot overlay command string under its own
 * registered format, kept apart from plain text. The shared instance encodes the string with the
 * platform default charset and decodes it the same way; validate accepts only non-empty strings.
 */
package com.cyroro.idldt.toolpalette.internal.ui;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class PlotOverlayCommandTransfer extends ByteArrayTransfer {
	private static PlotOverlayCommandTransfer _instance = new PlotOverlayCommandTransfer();
	public static final String PlotOverlayCommandTransfer_FORMAT = "IDL Workbench PlotOverlayCommand Format"; //$NON-NLS-1$
	/**
	 * Asks SWT once, at class load, for the platform id of the format name; getTypeIds and
	 * getTypeNames must return the id and the name in matching order.
	 */
	public static final int PlotOverlayCommandTransfer_FORMATID = registerType(PlotOverlayCommandTransfer_FORMAT);

	private PlotOverlayCommandTransfer() {
	}

	public static PlotOverlayCommandTransfer getInstance() {
		return _instance;
	}

	// Converts the String to its native byte representation
	@Override
	public void javaToNative(Object object, TransferData transferData) {
		// Source and drop target must share a default charset, or non-ASCII text comes back
		// altered.
		byte[] buffer = ((String) object).getBytes();
		super.javaToNative(buffer, transferData);
	}

	// Converts the native bytes back to a String
	@Override
	public Object nativeToJava(TransferData transferData) {
		Object o = super.nativeToJava(transferData);
		if (o == null)
			return null;
		String s = new String((byte[]) o);
		return s;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { PlotOverlayCommandTransfer_FORMATID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { PlotOverlayCommandTransfer_FORMAT };
	}

	boolean checkText(Object object) {
		if (object != null && object instanceof String && ((String) object).length() > 0)
			return true;
		return false;
	}

	@Override
	protected boolean validate(Object object) {
		return checkText(object);
	}
}

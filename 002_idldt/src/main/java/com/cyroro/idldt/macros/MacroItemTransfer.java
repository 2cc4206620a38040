/*
 * Drag-and-drop transfer type that carries a single MacroItem as bytes. javaToNative writes the
 * macro's seven text fields and its toolbar flag through a DataOutputStream. nativeToJava reads
 * them back in the same order into a new MacroItem. Both methods must keep that field order and
 * those types.
 */
package com.cyroro.idldt.macros;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag and drop transfer of a MacroItem, used to reorder the macros in the Edit Macros dialog.
 */
public class MacroItemTransfer extends ByteArrayTransfer
{
	private static final String TYPE_NAME = "com.cyroro.idldt.macros.MacroItem"; //$NON-NLS-1$
	/**
	 * The platform returns the id it has registered for this type name; getTypeIds reports it
	 * alongside TYPE_NAME.
	 */
	private static final int TYPE_ID = registerType(TYPE_NAME);
	/**
	 * Shared single instance, as other SWT transfer types use.
	 */
	private static final MacroItemTransfer _instance = new MacroItemTransfer();

	private MacroItemTransfer()
	{
	}

	public static MacroItemTransfer getInstance()
	{
		return _instance;
	}

	protected String[] getTypeNames()
	{
		return new String[] { TYPE_NAME };
	}

	protected int[] getTypeIds()
	{
		return new int[] { TYPE_ID };
	}

	protected void javaToNative(Object object, TransferData transferData)
	{
		// Anything other than a MacroItem, or a native format this transfer does not handle, is
		// skipped, so no data is set.
		if (!(object instanceof MacroItem) || !isSupportedType(transferData))
			return;
		MacroItem macro = (MacroItem) object;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// writeUTF throws when a string's encoded length is over 65535 bytes; the catch then
			// prints the trace and no data is set.
			out.writeUTF(macro.getName());
			out.writeUTF(macro.getLabel());
			out.writeUTF(macro.getTooltip());
			out.writeUTF(macro.getIcon());
			out.writeUTF(macro.getAccelerator());
			out.writeUTF(macro.getCommand());
			out.writeUTF(macro.getDescription());
			out.writeBoolean(macro.isInToolbar());
			out.close();
			super.javaToNative(bytes.toByteArray(), transferData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected Object nativeToJava(TransferData transferData)
	{
		// The superclass gives null when no bytes are available for this format.
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		if (bytes == null)
			return null;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			// The name comes first because the constructor takes it; the other fields follow in
			// the order javaToNative wrote them.
			MacroItem macro = new MacroItem(in.readUTF());
			macro.setLabel(in.readUTF());
			macro.setTooltip(in.readUTF());
			macro.setIcon(in.readUTF());
			macro.setAccelerator(in.readUTF());
			macro.setCommand(in.readUTF());
			macro.setDescription(in.readUTF());
			macro.setInToolbar(in.readBoolean());
			return macro;
		} catch (IOException e) {
			e.printStackTrace();
			// Bytes that are truncated or malformed give null instead of a partly filled macro.
			return null;
		}
	}
}

/*
 * Holds one IDL value as a type code plus a boxed Java value, for passing to idlNotify. Each typed
 * setter writes both fields together, so the code always describes the current value. getString
 * returns a value only for string-typed variables. The static helpers map a code to a display name
 * and decide whether toString shows the value.
 */
package com.cyroro.jdml.ips;

/**
 * IDLVariable is a class passed to the idlNotify() to identify specific IDL
 * variable and its value, newly assigned value and its return value.
 */

public class IDLVariable
{
	// IDL variable type codes
	public static final int VARTYPE_UNDEF = 0;
	public static final int VARTYPE_BYTE = 1;
	public static final int VARTYPE_INT = 2;
	public static final int VARTYPE_LONG = 3;
	public static final int VARTYPE_FLOAT = 4;
	public static final int VARTYPE_DOUBLE = 5;
	/**
	 * Codes COMPLEX, STRUCT, DCOMPLEX, PTR and OBJREF have names but no setter, and
	 * isTypeSupported rejects them, so toString shows no value for them.
	 */
	public static final int VARTYPE_COMPLEX = 6;
	public static final int VARTYPE_STRING = 7;
	public static final int VARTYPE_STRUCT = 8;
	public static final int VARTYPE_DCOMPLEX = 9;
	public static final int VARTYPE_PTR = 10;
	public static final int VARTYPE_OBJREF = 11;
	public static final int VARTYPE_UINT = 12;
	public static final int VARTYPE_ULONG = 13;
	public static final int VARTYPE_LONG64 = 14;
	public static final int VARTYPE_ULONG64 = 15;

	/**
	 * The type of the variable.
	 */
	private int m_type = VARTYPE_UNDEF;

	/**
	 * Its current value.
	 */
	private Object m_value = null;

	/**
	 * A new instance has type VARTYPE_UNDEF and a null value.
	 */
	public static IDLVariable createIDLVariable()
	{
		return new IDLVariable();
	}

	/**
	 * Accepts any code and clears the value, so getValue returns null afterwards.
	 */
	public void setUnsupportedType(int type)
	{
		m_type = type;
		m_value = null;
	}

	public void setString(String v)
	{
		m_value = v;
		m_type = VARTYPE_STRING;
	}

	public void setByte(byte v)
	{
		m_type = VARTYPE_BYTE;
		m_value = new Byte(v);
	}

	/**
	 * IDL INT is stored as a 16-bit short; LONG uses a Java int and LONG64 a long.
	 */
	public void setInt(short v)
	{
		m_type = VARTYPE_INT;
		m_value = new Short(v);
	}

	/**
	 * Unsigned values are kept in the signed Java type of the same width: a UINT of 65535 passed
	 * as a short is stored and read back as -1.
	 */
	public void setUint(short v)
	{
		m_type = VARTYPE_UINT;
		m_value = new Short(v);
	}

	public void setLong(int v)
	{
		m_type = VARTYPE_LONG;
		m_value = new Integer(v);
	}

	public void setUlong(int v)
	{
		m_type = VARTYPE_ULONG;
		m_value = new Integer(v);
	}

	public void setLong64(long v)
	{
		m_type = VARTYPE_LONG64;
		m_value = new Long(v);
	}

	public void setUlong64(long v)
	{
		m_type = VARTYPE_ULONG64;
		m_value = new Long(v);
	}

	public void setFloat(float v)
	{
		m_type = VARTYPE_FLOAT;
		m_value = new Float(v);
	}

	public void setDouble(double v)
	{
		m_type = VARTYPE_DOUBLE;
		m_value = new Double(v);
	}

	public int getType()
	{
		return m_type;
	}

	public Object getValue()
	{
		return m_value;
	}

	public String getString()
	{
		// A non-string variable returns null here even when it holds a value.
		if (m_type != VARTYPE_STRING)
			return null;
		return (String) m_value;
	}

	/**
	 * Returns a type name as string representation of a type
	 * 
	 * @param typ
	 * @return
	 */
	public static String getTypeName(int typ)
	{
		switch (typ)
		{
		case IDLVariable.VARTYPE_BYTE:
			return "Byte";
		case IDLVariable.VARTYPE_DCOMPLEX:
			return "Dcomplex";
		case IDLVariable.VARTYPE_COMPLEX:
			return "Complex";
		case IDLVariable.VARTYPE_DOUBLE:
			return "Double";
		case IDLVariable.VARTYPE_FLOAT:
			return "Float";
		case IDLVariable.VARTYPE_INT:
			return "Int";
		case IDLVariable.VARTYPE_LONG:
			return "Long";
		case IDLVariable.VARTYPE_LONG64:
			return "Long64";
		case IDLVariable.VARTYPE_OBJREF:
			return "Objref";
		case IDLVariable.VARTYPE_PTR:
			return "Pointer";
		case IDLVariable.VARTYPE_STRING:
			return "String";
		case IDLVariable.VARTYPE_STRUCT:
			return "Struct";
		case IDLVariable.VARTYPE_UINT:
			return "Uint";
		case IDLVariable.VARTYPE_ULONG:
			return "Ulong";
		case IDLVariable.VARTYPE_ULONG64:
			return "Ulong64";
		case IDLVariable.VARTYPE_UNDEF:
			return "Undefined";

		}
		// Codes outside 0 to 15 get an empty name.
		return "";
	}

	/**
	 * Returns true if this type is supported
	 * 
	 * @param typ
	 * @return
	 */
	public static boolean isTypeSupported(int typ)
	{
		switch (typ)
		{
		case IDLVariable.VARTYPE_STRING:
		case IDLVariable.VARTYPE_BYTE:
		case IDLVariable.VARTYPE_INT:
		case IDLVariable.VARTYPE_LONG:
		case IDLVariable.VARTYPE_FLOAT:
		case IDLVariable.VARTYPE_DOUBLE:
		case IDLVariable.VARTYPE_UINT:
		case IDLVariable.VARTYPE_ULONG:
		case IDLVariable.VARTYPE_LONG64:
		case IDLVariable.VARTYPE_ULONG64:
			// These ten codes are exactly the ones with a typed setter.
			return true;
		}
		return false;
	}

	/**
	 * Returns this IDLVariable as a string
	 * 
	 * @return
	 */
	@Override
	public String toString()
	{
		// For example, setLong(5) gives "IDLVariable [Long 5]", while setUnsupportedType(8) gives
		// "IDLVariable [Struct]".
		String result = "IDLVariable [";

		result += getTypeName(m_type);

		// we support only for specific types to get its value
		if (isTypeSupported(m_type))
			result += " " + m_value;

		result += "]";
		return result;
	}
}

package com.cyroro.jdml;

/**
 * POJO Class to represent idl variable data.
 */

public class IDLVariable { 
  /**
   * Type codes. Only the codes accepted by isTypeSupported have a setter that stores a value; any
   * other code leaves the value null.
   */
  public static final int VARTYPE_UNDEF = 0;
  public static final int VARTYPE_BYTE = 1;
  public static final int VARTYPE_INT = 2;
  public static final int VARTYPE_LONG = 3;
  public static final int VARTYPE_FLOAT = 4;
  public static final int VARTYPE_DOUBLE = 5;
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
  
  private int m_type = IDLVariable.VARTYPE_UNDEF;
  private Object m_value = null;

  /**
   * Creates an IDLVariable.
   * @return an IDLVariable.
   */
  static public IDLVariable createIDLVariable() {
    return new IDLVariable();
  }
  
  /**
   * Null constructor
   *
   */
  public IDLVariable() {
  }

  /**
   * Sets the type to an unsupported value.
   * @param type the type to set to.
   */
  public void setUnsupportedType(int type) {
    // Accepts any code, even a supported one. For example, VARTYPE_LONG set this way has a null
    // value.
    m_type = type;
    m_value = null;
  }
  
  /**
   * Sets the variable to the specified string.
   * @param value the string to set to
   */
  public void setString(String value) {
    // A null string still sets the type to VARTYPE_STRING, so getString returns null for it.
    m_value = value == null ? null : new String(value);
    m_type = IDLVariable.VARTYPE_STRING;
  }
  
  /**
   * Sets the variable to the specified value.
   * @param value to set to.
   */
  public void setByte(byte value) {
    m_type = IDLVariable.VARTYPE_BYTE;
    m_value = new Byte(value);
  }
  
  /**
   * Sets the variable to the specified value.
   * @param value to set to.
   */
  public void setInt(short value) {
    m_type = IDLVariable.VARTYPE_INT;
    m_value = new Short(value);
  }
  
  /**
   * Sets the variable to the specified value.
   * @param value to set to.
   */
  public void setUint(short value) {
    // Unsigned values are kept in the signed wrapper of the same width. For example, Uint 65535
    // arrives as short -1 and getValue returns Short -1, so readers must reinterpret it with
    // Short.toUnsignedInt. Ulong and Ulong64 behave the same way with Integer and Long.
    m_type = IDLVariable.VARTYPE_UINT;
    m_value = new Short(value);
  }
  
  /**
   * Sets the variable to the specified value.
   * @param value to set to.
   */
  public void setLong(int value) {
    m_type = IDLVariable.VARTYPE_LONG;
    m_value = new Integer(value);
  }
  
  /**
   * Sets the variable to the specified value.
   * @param value to set to.
   */
  public void setUlong(int value) {
    m_type = IDLVariable.VARTYPE_ULONG;
    m_value = new Integer(value);
  }
  
  /**
   * Sets the variable to the specified value.
   * @param value to set to.
   */
  public void setLong64(long value) {
    m_type = IDLVariable.VARTYPE_LONG64;
    m_value = new Long(value);
  }
  
  /**
   * Sets the variable to the specified value.
   * @param value to set to.
   */
  public void setUlong64(long value) {
    m_type = IDLVariable.VARTYPE_ULONG64;
    m_value = new Long(value);
  }
  
  /**
   * Sets the variable to the specified value.
   * @param value to set to.
   */
  public void setFloat(float value) {
    m_type = IDLVariable.VARTYPE_FLOAT;
    m_value = new Float(value);
  }
  
  /**
   * Sets the variable to the specified value.
   * @param value to set to.
   */
  public void setDouble(double value) {
    m_type = IDLVariable.VARTYPE_DOUBLE;
    m_value = new Double(value);
  }

  /**
   * Gets the type of this data.
   * 
   * @return The type of this data. 
   */
  public int getType() {
    return m_type;
  }

  /**
   * The value of the variable.
   * 
   * @return the value of this variable.
   */
  public Object getValue() {
    return m_value;
  }
  
  /**
   * Return the underlying string of this IDL variable.
   * @return string for this IDL variable or null of not a string type
   */
  public String getString() {
    // The type check comes before the cast, so a non-string value never raises ClassCastException.
    // A null result means either a non-string type or a null string.
    if (m_type != IDLVariable.VARTYPE_STRING) return null;
    return (String)m_value;
  }

  /**
   * The type name of the variable.
   *
   * @param typ the type.
   * @return the type name of this variable.
   */
  public static String getTypeName(int typ) {
    switch (typ) {
      case IDLVariable.VARTYPE_UNDEF:
        return "Undefined";
      case IDLVariable.VARTYPE_BYTE:
        return "Byte";
      case IDLVariable.VARTYPE_INT:
        return "Int";
      case IDLVariable.VARTYPE_LONG:
        return "Long";
      case IDLVariable.VARTYPE_FLOAT:
        return "Float";
      case IDLVariable.VARTYPE_DOUBLE:
        return "Double";
      case IDLVariable.VARTYPE_COMPLEX:
        return "Complex";
      case IDLVariable.VARTYPE_STRING:
        return "String";
      case IDLVariable.VARTYPE_STRUCT:
        return "Struct";
      case IDLVariable.VARTYPE_DCOMPLEX:
        return "Dcomplex";
      case IDLVariable.VARTYPE_PTR:
        return "Pointer";
      case IDLVariable.VARTYPE_OBJREF:
        return "Objref";
      case IDLVariable.VARTYPE_UINT:
        return "Uint";
      case IDLVariable.VARTYPE_ULONG:
        return "Ulong";
      case IDLVariable.VARTYPE_LONG64:
        return "Long64";
      case IDLVariable.VARTYPE_ULONG64:
        return "Ulong64";
    }
    // Unknown codes give "" rather than null, so string concatenation in toString still works.
    return "";
  }
      
  /**
   * Verifies that this variable is one of the supported types.
   *
   * @param typ the specified type to check
   * @return true if specified type is one of the supported types.
   *         false otherwise.
   */
  public static boolean isTypeSupported(int typ) {
    // UNDEF, COMPLEX, DCOMPLEX, STRUCT, PTR and OBJREF return false, and no setter here stores a
    // value for them.
    switch (typ) {
    case IDLVariable.VARTYPE_BYTE:
    case IDLVariable.VARTYPE_INT:
    case IDLVariable.VARTYPE_LONG:
    case IDLVariable.VARTYPE_FLOAT:
    case IDLVariable.VARTYPE_DOUBLE:
    case IDLVariable.VARTYPE_STRING:
    case IDLVariable.VARTYPE_UINT:
    case IDLVariable.VARTYPE_ULONG:
    case IDLVariable.VARTYPE_LONG64:
    case IDLVariable.VARTYPE_ULONG64:
      return true;
    }
    return false;
  }

  public String toString() {
    String result = "IDLVariable [" + getTypeName(m_type);
    if (isTypeSupported(m_type)) {
      // The value is shown only for supported types. For example, a Long 5 prints "IDLVariable
      // [Long 5]", while a pointer prints "IDLVariable [Pointer]".
      result += " " + m_value;
    }
    result += "]";
    return result;
  }

};

package com.cyroro.jdml;

/**
 * Specifies an service for the types dealing with Chromo Identifiers.
 * For example, identifiers with data of type "System Procedure" or
 * "Reserved".
 * 
 */
public interface IChromoIdentifier {
  /** Identifier type: reserved word */
  public static final int RESERVED_TYPE = 0;
  /** Identifier type: user procedure uncompiled */
  public static final int USERUNCOMPILED_TYPE = 1;
  /** Identifier type: user procedure */
  public static final int USERPROCEDURE_TYPE = 2;
  /** Identifier type: user function */
  public static final int USERFUNCTION_TYPE = 3;
  /** Identifier type: system procedure */
  public static final int SYSTEMPROCEDURE_TYPE = 4;
  /** Identifier type: system function */
  public static final int SYSTEMFUNCTION_TYPE = 5;

  /**
   * Gets a boolean representing whether this identifier is a
   * reserved word. For example, "GOTO" is reserved.
   * 
   * @return true if reserved (syntax item like GOTO), false otherwise
   */
  public boolean isReserved();
  
  /**
   * Gets a boolean representing whether this identifier is an
   * uncompiled user-defined procedure.
   *
   * @return true if an uncompiled user-defined procedure, false otherwise
   */
  public boolean isUserUncompiled();
  
  /**
   * Gets a boolean representing whether this identifier is a
   * user-defined procedure.
   *
   * @return true if defined or unresolved user-defined procedure
   */
  public boolean isUserProcedure();

  /**
   * Gets a boolean representing whether this identifier is a
   * system (or resident) procedure. For example, PRINTF.
   * 
   * @return true if system procedure, false otherwise
   */
  public boolean isSystemProcedure();

  /**
   * Gets a boolean representing whether this identifier is a
   * user-defined function.
   *
   * @return true if defined or unresolved user-defined function
   */
  public boolean isUserFunction();

  /**
   * Gets a boolean representing whether this identifier is a
   * system (or resident) function. For example, MAX.
   * 
   * @return true if system function, false otherwise
   */
  public boolean isSystemFunction();

  /**
   * Gets the name of the identifier (e.g., MAX, or, EXP).
   * 
   * @return The name of this identifier.
   */
  public String getIdentifierName();

  /**
   * Gets the name of the type.
   * 
   * @return The name of the type of the routine.
   */
  public String getTypeName();

  /**
   * Gets the number of the type.
   * 
   * @return The type of routine.
   */
  public int getTypeNumber();

}

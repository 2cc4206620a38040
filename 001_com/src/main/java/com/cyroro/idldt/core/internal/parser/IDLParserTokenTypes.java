/*
 * Gives each token kind of the IDL parser a distinct int code. A class that implements this
 * interface, or that qualifies the names with it, can use these codes directly.
 */
package com.cyroro.idldt.core.internal.parser;

public interface IDLParserTokenTypes
{
	/**
	 * Interface fields are implicitly public static final, so each value is a compile-time
	 * constant copied into the code that uses it. Changing a number means recompiling every class
	 * that uses it.
	 */
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int NEWLINE = 4;
	int END = 5;
	int PRO = 6;
	int FUNC = 7;
	int IDENTIFIER = 8;
	int COLON = 9;
	int COMMA = 10;
	int EQUAL = 11;
	int IF = 12;
	int THEN = 13;
	int BEGIN = 14;
	int ENDIF = 15;
	int ELSE = 16;
	int ENDELSE = 17;
	int FOR = 18;
	int DO = 19;
	int ENDFOR = 20;
	int FOREACH = 21;
	int ENDFOREACH = 22;
	int WHILE = 23;
	int ENDWHILE = 24;
	int REPEAT = 25;
	int ENDREP = 26;
	int UNTIL = 27;
	int LPAREN = 28;
	int CASE = 29;
	int OF = 30;
	int ENDCASE = 31;
	int SWITCH = 32;
	int ENDSWITCH = 33;
	int FORWARD = 34;
	int PLUS = 35;
	int MINUS = 36;
	int BANGNULL = 37;
	int CONSTANT = 38;
	int LBRACE = 39;
	int RBRACE = 40;
	int INHERITS = 41;
	int RPAREN = 42;
	int LBRACKET = 43;
	int RBRACKET = 44;
	int PERIOD = 45;
	int DOLLAR = 46;
	int SQUOTE = 47;
	int DQUOTE = 48;
	int ALPHA = 49;
	int UNDER = 50;
	int BANG = 51;
	int OCTAL_DIGIT = 52;
	int DIGIT = 53;
	int STRING = 54;
	int OCTAL_NUMBER = 55;
	int SIGN = 56;
	int BATCH = 57;
	int LINE_CONTINUATION = 58;
	int COMMENT = 59;
	int LOGICAL_AND = 60;
	int NL = 61;
	int WS = 62;
}

/*
 * Compilation-unit member that carries a documentation comment and a syntax string, each with a
 * setter and a getter.
 */
package com.cyroro.idldt.core.dom;

public interface IIDLDoc extends IIDLCUMember {

	public void setComment(String comment);

	public String getComment();

    public void setSyntax(String concatenatedParams);

    public String getSyntax();

}

/*
 * Interface that declares no methods.
 */
package com.cyroro.idldt.core.dom;

public interface ISourceManipulation {

}

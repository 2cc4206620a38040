/*
 * Holds a mutable integer width and height pair in public fields.
 */
package com.cyroro.idldt.core.utils;

public class Rectangle {
	public int width;
	public int height;

	public Rectangle(int theWidth, int theHeight) {
		super();
		this.width = theWidth;
		this.height = theHeight;
	}
}

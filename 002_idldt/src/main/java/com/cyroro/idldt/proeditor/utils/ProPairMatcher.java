package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.source.DefaultCharacterPairMatcher;

/**
 * Matches IDL brackets; pairs are given as opening, closing character, e.g. "()[]{}".
 */
public class ProPairMatcher extends DefaultCharacterPairMatcher
{
	public ProPairMatcher(char[] pairs)
	{
		super(pairs);
	}
}

package com.cyroro.idldt.profiler;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * Wildcard matching of names: '*' stands for any run of characters, '?' for one character.
 */
public class Wildcard {

    public static boolean matches(String pattern, String text, boolean ignoreCase) {
        return FilenameUtils.wildcardMatch(text, pattern, ignoreCase ? IOCase.INSENSITIVE : IOCase.SENSITIVE);
    }
}

package com.cyroro.idldt.core.interp;

import com.cyroro.jdml.CompileErrorContext;

/**
 * Encapsulates one item of the compilation error list.
 * 
 */
public interface ICompilerError {
    /**
     * One compiler error, with the file, line and character where it was reported.
     */
    CompileErrorContext getContext();
    String getFilepath();
    int getLineNumber();
    int getCharNumber();
    String getErrorMessage();
}

package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.core.resources.IProject;

/**
 * A bucket that collects files into a single .COMPILE command.
 * The bucket is considered full once it holds the maximum number
 * of files or the command would exceed the maximum buffer length.
 */
class CompileRunBucket 
{
	
	/**
	 * Upper limit on the full command string, including the ".COMPILE " prefix and every quoted
	 * name with its separator.
	 */
	protected static final int MAX_BUF_LENGTH = 4095;
	protected static final int MAX_FILES_TO_COMPILE = 1;
	
	protected static final String COMPILE_DIRECTIVE = ".COMPILE ";
	
	protected IIPSProxy m_idlProcess = null;
	protected StringBuffer m_buffer = new StringBuffer();
	
	
	protected int m_numberOfFilesInBucket = 0;
    protected int m_compileCount = 0;
    
    protected IProject m_project;
	
    protected Boolean bucketFull = false; 
    
    
	public CompileRunBucket()
	{
		m_buffer.append(COMPILE_DIRECTIVE);
	}
		
	
	public void setProject(IProject project)
	{
		m_project = project;
	}
	
	
	/** 
	 * Resets the state of the bucket so it can be appended to again.
	 */
	public void reset()
	{
		m_compileCount = 0;
		m_numberOfFilesInBucket = 0;
		bucketFull = false;
		m_buffer.setLength(0);
		m_buffer.append(COMPILE_DIRECTIVE);
	}
	
	
	/** 
	 * Appends a file to CompileRunBucket. Returns false if the bucket
	 * is already full, true otherwise. The bucket becomes full when the
	 * number of files reaches MAX_FILES_TO_COMPILE or the characters
	 * would exceed MAX_BUF_LENGTH.
	 * @param fileToCompile file to compile
	 * @return  true if successful
	 */
	public boolean append(String fileToCompile)
	{
		if (bucketFull) {
		    return false;
		}
		
		// Use double quotes if the file name itself contains a single quote
		StringBuffer sb = new StringBuffer();
		char quote = fileToCompile.indexOf('\'') >= 0 ? '"' : '\'';
		sb.append(quote);
		sb.append(fileToCompile.trim());
		sb.append(quote);
		
		m_numberOfFilesInBucket++;
			
		if (m_numberOfFilesInBucket+1 > MAX_FILES_TO_COMPILE) {
		    bucketFull = true;
		}		
		
		// The +2 counts the ", " appended after every name, so the check covers the buffer as it
		// will be after this append.
		if (m_buffer.length() + sb.length() +2 > MAX_BUF_LENGTH) {
		    bucketFull = true;
		}
		
		// The file is always added, even when this call marks the bucket full; the flag only
		// refuses later appends.
		m_buffer.append(sb.toString());
		m_buffer.append(", ");
		
		return true;
	}
	
	
	/**
	 * Returns whether the current bucket is full.
	 * @return whether the bucket is full
	 */
	public boolean isBucketFull()
	{
		return bucketFull;
	}
	
	
	/**
	 * Gets the contents of the current bucket, and resets the bucket.
	 * @return contents of the current bucket
	 */
	public String getContentsOfBucket()
	{
		// Counts every call, including ones that return an empty string; reset() sets it back to
		// zero.
		m_compileCount++;
		if (m_idlProcess == null)
        {
    		m_idlProcess = IPS.proxy();
        }

		// An empty bucket returns "" and leaves the buffer and the full flag as they are.
		if (m_numberOfFilesInBucket > 0)
		{			
			// Drop the trailing ", " separator
			int len = m_buffer.length()-2;
			// Example: ".COMPILE 'a.pro', " becomes ".COMPILE 'a.pro'".
			String compileCommand = m_buffer.substring(0, len);
			// Starts a fresh buffer with the directive so the next append begins a new command.
			m_buffer = new StringBuffer();
			m_buffer.append(COMPILE_DIRECTIVE);
			m_numberOfFilesInBucket = 0;
			bucketFull= false;
			return compileCommand;
		}
		else
		{
			return "";
		}		
	}
	
	
} // class CompileRunBucket

/*
 * Checked exception for an extraction root directory that already exists; only the message
 * constructor is public.
 */
package org.talnonix.compress.exception;

public class DuplicatedDirectoryException extends Exception {

	private static final long serialVersionUID = 1L;

	private DuplicatedDirectoryException() {		
	}
	
	public DuplicatedDirectoryException(String message) {
		super(message);
	}

}

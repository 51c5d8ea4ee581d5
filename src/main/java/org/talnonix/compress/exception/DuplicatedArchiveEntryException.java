/*
 * Checked exception for archive elements that share a file name; its constructors mirror
 * Exception's four.
 */
package org.talnonix.compress.exception;

public class DuplicatedArchiveEntryException extends Exception {

	private static final long serialVersionUID = -7290718275623973303L;

	public DuplicatedArchiveEntryException() {
		super();
	}

	public DuplicatedArchiveEntryException(String message) {
		super(message);
	}

	public DuplicatedArchiveEntryException(String message, Throwable cause) {
		super(message, cause);
	}

	public DuplicatedArchiveEntryException(Throwable cause) {
		super(cause);
	}
}

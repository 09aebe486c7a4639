/*
 * Checked exception with no message or extra state, marking a failed HTTP response.
 */
package org.sysadex.manfun.exception;

public class HttpResponseFailedException extends Exception {

	private static final long serialVersionUID = 8404405218555264574L;
	
}

/*
 * Signals a parse failure, handing its string resource id to the base exception as the message
 * code.
 */
package org.sysadex.manfun.exception;

import org.sysadex.manfun.R;

public class ParseFailtureException extends ManfunException{

	private static final long serialVersionUID = -4182127384641744416L;
	
	public ParseFailtureException(){
		super(R.string.parse_failture_error);
	}

}

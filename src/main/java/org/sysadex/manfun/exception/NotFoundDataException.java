/*
 * Signals that requested data was not found, handing its string resource id to the base exception
 * as the message code.
 */
package org.sysadex.manfun.exception;

import org.sysadex.manfun.R;

public class NotFoundDataException extends ManfunException{

	private static final long serialVersionUID = 7396361366599418426L;
	
	public NotFoundDataException(){
		super(R.string.no_found_data_error);
	}

}

/*
 * Signals that the database could not be created or opened, giving the base exception that
 * failure's string resource id.
 */
package org.sysadex.manfun.exception;

import org.sysadex.manfun.R;

public class CreateOrOpenDatabaseFailtureException extends ManfunException{

	private static final long serialVersionUID = -7706687025682018048L;
	
	public CreateOrOpenDatabaseFailtureException(){
		super(R.string.create_or_open_db_failure);
	}

}

/*
 * Base checked exception that carries an int message code instead of text; each subclass shown
 * here passes a string resource id.
 */
package org.sysadex.manfun.exception;

public class ManfunException extends Exception{

	private static final long serialVersionUID = -1383894326806119263L;
	
	private int messageCode = 0;
	
	public ManfunException(int messageCode){
		this.messageCode = messageCode;
	}

	public int getMessageCode() {
		return messageCode;
	}

	

}

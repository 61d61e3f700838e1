/*
 * Checked exception for request URL elements that cannot be parsed; it holds only a message and an
 * optional cause.
 */
package nl.sydedex.client.el.ext.urlmapping;

public class IncorrectURLElementsException extends Exception{

	
	public IncorrectURLElementsException(){	
	}
	public IncorrectURLElementsException(String msg) {
		super(msg);
	}

	public IncorrectURLElementsException(String msg, Exception cause) {
		super(msg, cause);
	}	
	
	
}

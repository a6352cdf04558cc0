// Stand-in for the host server's MXException: the checked error of the business-object API.
package psdi.util;

/**
 * Takes plain messages, unlike the server's group-and-key errors.
 */
public class MXException extends Exception {

	public MXException(String message) {
		super(message);
	}

	public MXException(Throwable cause) {
		super(cause);
	}
}

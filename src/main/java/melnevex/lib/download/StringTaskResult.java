/*
 * A Result whose value is a string, such as a message key.
 */
package melnevex.lib.download;

public class StringTaskResult extends Result<String> {

	public StringTaskResult(String value, String message, boolean success) {
		super(value, message, success);
	}

}

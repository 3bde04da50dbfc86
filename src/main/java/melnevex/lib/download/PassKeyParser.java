/*
 * Takes the text between the first passKey tags in a response body.
 */
package melnevex.lib.download;

public class PassKeyParser extends ResponseParser {

	@Override
	protected Object parseBody(String body) {
		String passKey = extractPassKey(body);
		return passKey;
	}

	/**
	 * Returns null when the opening tag is absent or the key is empty. For
	 * <r><passKey>ab12</passKey></r>, start 12 and end 16 give ab12.
	 */
	protected String extractPassKey(String body) {
		String key = null;
		int start;
		int index = -1;
		if (body.contains("<passKey>")) {
			start = body.indexOf("<passKey>");
			start += "<passKey>".length();
			index = body.indexOf("</passKey>");
			if(start != index) {
				key = body.substring(start, index);
			}
		}
		return key;
	}

}

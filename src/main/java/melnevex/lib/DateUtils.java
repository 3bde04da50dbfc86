package melnevex.lib;

import java.util.Date;

/**
 * Date formatting for the offline storage screens.
 */
public class DateUtils {

	/** date written with pattern; "" for null. */
	public static String formatDate(Date date, String pattern) {
		return MiscUtils.formatDate(date, pattern);
	}
}

package melnevex.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's preference files (app-wide, reading state, downloads, reader user data, and one file
 * per account) and the date helpers that go with the stamps kept in them.
 */
public class AppDateUtils {

	/** Format of the stamps kept in preferences, e.g. "24/10/2014 03:52:04". */
	public static final String dateTimeFormat = "dd/MM/yyyy HH:mm:ss";

	public static SharedPreferences getAppPreferences(Context context) {
		return context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getReadingPreferences(Context context) {
		return context.getSharedPreferences("reading_preferences", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getDownloadPreferences(Context context) {
		return context.getSharedPreferences("download_preferences", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getUserPreferences(Context context) {
		return context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * The preference file of one account, named by its id (a number or a key, whichever the
	 * caller has; the same id always gives the same file).
	 */
	public static SharedPreferences getPreferencesById(Context context, Object id) {
		return context.getSharedPreferences("account_" + id, Context.MODE_PRIVATE);
	}

	/** The account's preference file; the same file as getPreferencesById. */
	public static SharedPreferences getLibraryPreferences(Context context, Object id) {
		return getPreferencesById(context, id);
	}

	/** date plus days, written with format. */
	public static String addDays(String format, Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return new SimpleDateFormat(format, Locale.US).format(calendar.getTime());
	}

	/** Null when text does not match format. */
	public static Date parseDate(String format, String text) {
		try {
			return new SimpleDateFormat(format, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/** True when reference is later than date (the time has come to pass date); false when either is null. */
	public static boolean isAfter(Date date, Date reference) {
		return date != null && reference != null && reference.after(date);
	}

	/**
	 * Turns a server date ("yyyy-MM-ddTHH:mm:ss", further text ignored) into dateTimeFormat;
	 * other text is returned as it is.
	 */
	public static String normalizeDate(String date) {
		if (date == null || date.length() < 19) {
			return date;
		}
		try {
			Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date.substring(0, 19));
			return new SimpleDateFormat(dateTimeFormat, Locale.US).format(d);
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * The time from from to to (both in dateTimeFormat) as {whole days, remaining hours, remaining
	 * minutes}; all 0 when either does not parse.
	 */
	public static List<Long> getDurationParts(String from, String to) {
		long diff = 0;
		Date start = parseDate(dateTimeFormat, from);
		Date end = parseDate(dateTimeFormat, to);
		if (start != null && end != null) {
			diff = end.getTime() - start.getTime();
		}
		long minutes = diff / 60000L;
		List<Long> parts = new ArrayList<Long>();
		parts.add(minutes / (24 * 60));
		parts.add((minutes / 60) % 24);
		parts.add(minutes % 60);
		return parts;
	}
}

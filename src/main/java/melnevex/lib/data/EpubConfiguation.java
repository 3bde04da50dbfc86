/*
 * Holds the reader theme as one of three modes. Each mode sets a text and background color both as
 * Android color ints and as matching CSS declaration strings. getInstant() returns one instance
 * created when the class loads, and every instance, that one included, starts in default mode.
 */
package melnevex.lib.data;

import android.graphics.Color;

public class EpubConfiguation {
	private int _mode;
	private String _txtColor;
	private int _color;
	private String _txtBackgroundColor;
	private int _backgroundColor;
	private int _fontSize;

	public static final int MODE_DEFUALT = 0;
	public static final int MODE_NIGHT = 1;
	public static final int MODE_SEPIA = 2;

	/**
	 * The constructor is public, so other instances do not share this one's mode.
	 */
	private static EpubConfiguation _instant = new EpubConfiguation();

	public EpubConfiguation() {
		setToDefaultMode();
	}

	public static EpubConfiguation getInstant() {
		return _instant;
	}

	public boolean isNightMode() {
		return _mode == MODE_NIGHT;
	}

	public int getIntThemeMode() {
		return _mode;
	}

	public void setToNightMode() {
		_mode = MODE_NIGHT;
		_color = Color.WHITE;
		_txtColor = " color:#ffffff; ";
		_backgroundColor = Color.BLACK;
		_txtBackgroundColor = " background-color: #000000;";
	}

	public void setToSepiaMode() {
		_mode = MODE_SEPIA;
		_color = Color.BLACK;
		_txtColor = " color:#000000; ";
		// Color.rgb(240, 230, 208) is the same color as the CSS value #F0E6D0, since F0, E6 and D0
		// are 240, 230 and 208.
		_backgroundColor = Color.rgb(240, 230, 208);
		_txtBackgroundColor = " background-color: #F0E6D0;";
	}

	public void setToDefaultMode() {
		_mode = MODE_DEFUALT;
		_color = Color.BLACK;
		_txtColor = " color:#000000;";
		_backgroundColor = Color.WHITE;
		_txtBackgroundColor = " background-color: #FFFFFF;";
	}

	public String getCssColor() {
		return _txtColor;
	}

	public int getColor() {
		return _color;
	}

	public String getCssBackgroundColor() {
		return _txtBackgroundColor;
	}

	public int getBackgroundColor() {
		return _backgroundColor;
	}
}

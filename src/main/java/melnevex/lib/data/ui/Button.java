/*
 * Reads a button's look and behaviour from a plist dictionary in one of two layouts, chosen by the
 * legacy flag, and exposes the results through getters. It does not extend WidgetInfo and only
 * borrows its static helpers for rectangles, colours and bracketed text. The legacy path reads
 * just the frame and icon visibility; the other path reads every key and puts a fixed default in
 * place of each one that is absent.
 */
package melnevex.lib.data.ui;

import android.graphics.Color;
import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

public class Button {

    private static final String BUTTON = "Button";
    private static final String ISTOGGLEBUTTON = "IsToggleButton";
    private static final String PUSHEDEFFECTENABLED = "PushedEffectEnabled";
    private static final String PUSHBACKGROUNDCOLOR = "PushedBackgroundColor";
    private static final String BACKGROUNDINTERACTABLE = "BackgroundInteractable";
    private static final String BACKGROUND_COLOR = "BackgroundColor";
    private static final String FRAMESTYLE = "FrameStyle";
    private static final String FRAME_COLOR = "FrameColor";
    private static final String FRAME = "Frame";
    private static final String ICONVISIBLE = "IconVisible";
    private static final String ICONANCHOR = "IconAnchor";
    private static final String ICONUSERINTERACTIVE = "IconUserInteractive";

    /**
     * Values of the FrameStyle key; underline is also used when the key is absent.
     */
    public static final int FRAME_STYLE_UNDERLINE = 0;
    public static final int FRAME_STYLE_NO_BORDER = 1;
    public static final int FRAME_STYLE_REDIANBORDER = 2;

    /**
     * Starts as an empty rectangle and stays so when the Frame key is missing or unparsable, since
     * both constructor paths swallow that exception.
     */
    private RectF _frame = new RectF();
    private int _frameStyle;
    private int _frameColor;
    private int _backgroundColor;
    private boolean _backgroundInteractable;
    private int _pushBackgroundColor;
    private boolean _pushEffectEnabled;
    private boolean _isToggleButton;
    /**
     * Starts visible; only an IconVisible key changes it.
     */
    private boolean _iconvisible = true;
    private boolean _iconUserInteractive;
    private AnchorGravity _anchorGravity;

    public Button(Dict buttonObj, boolean legacy) {
        // Legacy dictionaries set only the frame, icon visibility and frame colour; every other
        // field keeps its Java default, so style is underline, both background colours are 0, the
        // flags are false (icon interaction included, unlike the true default on the other path)
        // and anchor gravity is null.
        if(legacy){
            try {
                _frame = WidgetInfo.stringToRectF(buttonObj.getConfiguration(FRAME).getValue());
            }catch (Exception e){

            }
            PListObject lastVisibleObj = buttonObj.getConfigurationObject(ICONVISIBLE);
            if (lastVisibleObj!=null){
                _iconvisible = lastVisibleObj.getType() == PListObjectType.TRUE;
            }
            // The nested Button dictionary is read after the top-level key, so its IconVisible
            // wins when both are present; the entry, when present, must be a dictionary for the
            // cast to succeed.
            Dict btn = (Dict)buttonObj.getConfigurationObject(BUTTON);
            if(btn !=null) {
                PListObject iconObj = btn.getConfigurationObject(ICONVISIBLE);
                if(iconObj != null){
                    _iconvisible = iconObj.getType() == PListObjectType.TRUE;
                }
            }
            // Opaque cyan as an Android ARGB int, the same colour the other path gives underline
            // style.
            _frameColor = 0xff00ffff;

        } else {
            try {
                _frame = WidgetInfo.stringToRectF(buttonObj.getConfiguration(FRAME).getValue());
            } catch (Exception e) {

            }

            com.longevitysoft.android.xml.plist.domain.Integer frameStyleObj = buttonObj.getConfigurationInteger(FRAMESTYLE);
            if (frameStyleObj != null) {
                // Any stored integer is kept; it is not checked against the three style constants.
                _frameStyle = frameStyleObj.getValue();
            } else {
                _frameStyle = FRAME_STYLE_UNDERLINE;
            }

            // frame color must set after frameStyle
            if (_frameStyle != FRAME_STYLE_UNDERLINE) {
                // Read only for styles other than underline; underline buttons ignore FrameColor
                // and get opaque cyan.
                _frameColor = WidgetInfo.stringToIntColor(buttonObj.getConfiguration(FRAME_COLOR).getValue());
            } else {
                _frameColor = 0xff00ffff;
            }

            com.longevitysoft.android.xml.plist.domain.String backgroundColorObj = buttonObj.getConfiguration(BACKGROUND_COLOR);
            if (backgroundColorObj == null) {
                // An absent background colour gives fully transparent black (alpha 0).
                _backgroundColor = Color.argb(0, 0, 0, 0);
            } else {
                _backgroundColor = WidgetInfo.stringToIntColor(backgroundColorObj.getValue());
            }

            PListObject backgroundInteractableObj = buttonObj.getConfigurationObject(BACKGROUNDINTERACTABLE);
            if (backgroundInteractableObj == null) {
                _backgroundInteractable = false;
            } else {
                _backgroundInteractable = (backgroundInteractableObj.getType() == PListObjectType.TRUE);
            }

            com.longevitysoft.android.xml.plist.domain.String pushBackgroundColorObj = buttonObj.getConfiguration(PUSHBACKGROUNDCOLOR);
            if (pushBackgroundColorObj == null) {
                // An absent pushed colour falls back to opaque yellow.
                _pushBackgroundColor = Color.rgb(255, 255, 0);
            } else {
                _pushBackgroundColor = WidgetInfo.stringToIntColor(pushBackgroundColorObj.getValue());
            }

            PListObject lastVisibleObj = buttonObj.getConfigurationObject(ICONVISIBLE);
            if (lastVisibleObj != null) {
                _iconvisible = lastVisibleObj.getType() == PListObjectType.TRUE;
            }

            PListObject pushedEffectEnabledObj = buttonObj.getConfigurationObject(PUSHEDEFFECTENABLED);
            if (pushedEffectEnabledObj == null) {
                _pushEffectEnabled = false;
            } else {
                _pushEffectEnabled = (pushedEffectEnabledObj.getType() == PListObjectType.TRUE);
            }

            PListObject toggleButtonObj = buttonObj.getConfigurationObject(ISTOGGLEBUTTON);
            if (toggleButtonObj == null) {
                _isToggleButton = false;
            } else {
                _isToggleButton = (toggleButtonObj.getType() == PListObjectType.TRUE);
            }

            PListObject isButtonInteractObj = buttonObj.getConfigurationObject(ICONUSERINTERACTIVE);
            if (isButtonInteractObj == null) {
                // Unlike the other flags, icon interaction defaults to true when the key is
                // absent.
                _iconUserInteractive = true;
            } else {
                _iconUserInteractive = (isButtonInteractObj.getType() == PListObjectType.TRUE);
            }
            com.longevitysoft.android.xml.plist.domain.String iconAnchorObj = buttonObj.getConfiguration(ICONANCHOR);
            if (iconAnchorObj == null) {
                // Without an anchor key the icon is centred.
                _anchorGravity = AnchorGravity.Center;
            } else {
                _anchorGravity = stringToGravity(iconAnchorObj.getValue());
            }
        }
    }

    private enum AnchorGravity {
        Top_Left, Top_Center, Top_Right,
        Center_Left, Center, Center_Right,
        Bottom_Left, Bottom_Center, Bottom_Right
    }

    /**
     * Passes the text through WidgetInfo.removeBucket, splits it at commas and trims the first two
     * parts, the first naming the row and the second the column; without a comma the second index
     * throws. Matching is exact and case-sensitive: "top, left" gives Top_Left, a row word other
     * than top or bottom picks the centre row, and a column word other than left or right picks
     * the centre column, so "middle, x" gives Center.
     */
    private AnchorGravity stringToGravity(String text) {
        text = WidgetInfo.removeBucket(text);
        String[] strTrim = text.split(",");
        strTrim[0] = strTrim[0].trim();
        strTrim[1] = strTrim[1].trim();

        return strTrim[0].equals("top") ? (
                        strTrim[1].equals("left") ? AnchorGravity.Top_Left :
                                (strTrim[1].equals("right") ? AnchorGravity.Top_Right : AnchorGravity.Top_Center)
                ) :
                strTrim[0].equals("bottom") ? (
                        strTrim[1].equals("left") ? AnchorGravity.Bottom_Left :
                                (strTrim[1].equals("right") ? AnchorGravity.Bottom_Right : AnchorGravity.Bottom_Center)
                ) :
                        strTrim[1].equals("left") ? AnchorGravity.Center_Left :
                                (strTrim[1].equals("right") ? AnchorGravity.Center_Right : AnchorGravity.Center)
                ;
    }

    public RectF getFrame() {
        return _frame;
    }

    public int getFrameStyle() {
        return _frameStyle;
    }

    public int getFrameColor() {
        return _frameColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public boolean isBackgroundInteractable() {
        return _backgroundInteractable;
    }

    public int getPushBackgroundColor() {
        return _pushBackgroundColor;
    }

    public boolean isPushEffectEnabled() {
        return _pushEffectEnabled;
    }

    public boolean isToggleButton() {
        return _isToggleButton;
    }

    public boolean isIconVisible() {
        return _iconvisible;
    }

    public boolean isIconUserInteract() {
        return _iconUserInteractive;
    }
}

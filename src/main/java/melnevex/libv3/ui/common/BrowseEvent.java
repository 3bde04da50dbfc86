package melnevex.libv3.ui.common;

/**
 * An event posted on the {@link EventBus}. Lists clear themselves on logout and reload on login, so
 * TYPE_LOGOUT is TYPE_CLEAR and TYPE_LOGIN is TYPE_RELOAD.
 */
public class BrowseEvent {

    public static final int TYPE_CLEAR = 0;
    public static final int TYPE_LOGOUT = TYPE_CLEAR;
    public static final int TYPE_RELOAD = 1;
    public static final int TYPE_LOGIN = TYPE_RELOAD;
    public static final int TYPE_REFRESH = 2;
    public static final int TYPE_SHOW = 3;
    public static final int TYPE_HIDE = 4;
    public static final int TYPE_REGISTER = 5;

    private final int type;
    private final Object data;

    public BrowseEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}

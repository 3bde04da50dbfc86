/*
 * Holds a menu entry's id, icon resource, title and selected flag, all set in the constructor;
 * MenuItemView.bind reads the icon and title.
 */
package melnevex.libv3.ui.base;

public class MenuItem2 {

    private int iconRes;
    private String title;

    private int id;

    private boolean selected;

    public MenuItem2(int id, int iconRes, String title, boolean selected) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}

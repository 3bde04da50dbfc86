package melnevex.libv3.ui.custom.dropdown;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One entry of a {@link FilterDropdown}: an id handed to the listener, a title, an optional icon and optional
 * sub-options that the dropdown opens in place when the entry is chosen.
 */
public class FilterOption {

    private final int id;
    private final String title;
    private final Drawable icon;
    private List<FilterOption> subItems;

    public FilterOption(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public List<FilterOption> getSubItems() {
        return subItems;
    }

    public void setSubItems(List<FilterOption> subItems) {
        this.subItems = subItems;
    }

    public boolean hasSubItems() {
        return subItems != null && !subItems.isEmpty();
    }
}

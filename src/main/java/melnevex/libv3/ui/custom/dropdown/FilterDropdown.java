package melnevex.libv3.ui.custom.dropdown;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import melnevex.libv3.R;

/**
 * A popup list of {@link FilterOption}s shown under an anchor view. Single-choice filters remember the chosen
 * entry; action menus ({@code setSelectable(false)}) only report the click. An option with sub-options opens
 * them in place; an option with id -1 inside a sub-list goes back to the list above it.
 * The option list given to {@link #setItems(List)} is kept, not copied: entries added to it after
 * {@link #show(View)} appear once the current message has run.
 */
public class FilterDropdown implements AdapterView.OnItemClickListener {

    /** Id of the entry that leaves a sub-list. */
    public static final int BACK_ID = -1;

    public interface PopupMenuListener {
        /**
         * @param position index of the chosen entry in {@code options}
         * @param id       the chosen entry's id
         * @param options  the list shown when the entry was chosen
         */
        void onItemSelected(FilterDropdown dropdown, int position, int id, List<FilterOption> options);
    }

    private final Context context;
    private final int choiceMode;
    private final int layoutRes;
    private final PopupWindow popup;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OptionAdapter adapter = new OptionAdapter();
    private final LinkedList<List<FilterOption>> parents = new LinkedList<List<FilterOption>>();
    private List<FilterOption> items = new ArrayList<FilterOption>();
    private List<FilterOption> shown = items;
    private PopupMenuListener listener;
    private boolean selectable = true;
    private boolean checked;
    private int selectedPosition = -1;
    private View contentView;
    private ListView listView;

    /**
     * @param choiceMode {@link ListView#CHOICE_MODE_SINGLE} (1) keeps the chosen entry marked
     */
    public FilterDropdown(Context context, int choiceMode) {
        this(context, choiceMode, R.layout.filter_dropdown);
    }

    /**
     * @param layoutRes the popup's layout; it holds a ListView with the id {@code android:id/list}
     */
    public FilterDropdown(Context context, int choiceMode, int layoutRes) {
        this.context = context;
        this.choiceMode = choiceMode;
        this.layoutRes = layoutRes;
        this.popup = new PopupWindow(context);
        popup.setWidth(context.getResources().getDimensionPixelSize(R.dimen.filter_dropdown_width));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.filter_dropdown_bg));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
    }

    public void addOption(FilterOption option) {
        items.add(option);
        refresh();
    }

    public void setItems(List<FilterOption> options) {
        items = options;
        shown = options;
        parents.clear();
        selectedPosition = -1;
        refresh();
    }

    public void setListener(PopupMenuListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** A modal dropdown takes the focus and the touches until it is dismissed. */
    public void setModal(boolean modal) {
        popup.setFocusable(modal);
    }

    public void setAnimated(boolean animated) {
        popup.setAnimationStyle(animated ? -1 : 0);
    }

    /** Marks the whole dropdown (e.g. the item is on the wish list); the popup shows it in its activated state. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (contentView != null) {
            contentView.setActivated(checked);
        }
    }

    public void show(View anchor) {
        if (popup.isShowing()) {
            dismiss();
        }
        shown = items;
        parents.clear();
        contentView = LayoutInflater.from(context).inflate(layoutRes, null);
        contentView.setActivated(checked);
        listView = (ListView) contentView.findViewById(android.R.id.list);
        listView.setChoiceMode(selectable ? choiceMode : ListView.CHOICE_MODE_NONE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refresh();
        popup.setContentView(contentView);
        popup.showAsDropDown(anchor);
        // callers fill the list right after show()
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        popup.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        List<FilterOption> options = shown;
        FilterOption option = options.get(position);
        boolean leaf = false;
        if (option.hasSubItems()) {
            parents.push(shown);
            shown = option.getSubItems();
        } else if (option.getId() == BACK_ID && !parents.isEmpty()) {
            shown = parents.pop();
        } else {
            leaf = true;
            if (selectable && parents.isEmpty()) {
                selectedPosition = position;
            }
        }
        refresh();
        if (listener != null) {
            listener.onItemSelected(this, position, option.getId(), options);
        }
        if (leaf) {
            dismiss();
        }
    }

    private void refresh() {
        adapter.rows = new ArrayList<FilterOption>(shown);
        adapter.notifyDataSetChanged();
        if (listView != null && listView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
            listView.clearChoices();
            if (shown == items && selectedPosition >= 0 && selectedPosition < adapter.rows.size()) {
                listView.setItemChecked(selectedPosition, true);
            }
        }
    }

    private class OptionAdapter extends BaseAdapter {
        List<FilterOption> rows = new ArrayList<FilterOption>();

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public FilterOption getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return rows.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.filter_dropdown_item, parent, false);
            FilterOption option = rows.get(position);
            ImageView icon = (ImageView) row.findViewById(R.id.dropdown_icon);
            icon.setImageDrawable(option.getIcon());
            icon.setVisibility(option.getIcon() != null ? View.VISIBLE : View.GONE);
            ((TextView) row.findViewById(R.id.dropdown_title)).setText(option.getTitle());
            row.findViewById(R.id.dropdown_more).setVisibility(option.hasSubItems() ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}

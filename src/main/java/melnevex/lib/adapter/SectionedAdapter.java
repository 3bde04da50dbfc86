/*
 * Flattens several child adapters into one list, with a header row from headerAdapter before each
 * section. A position is resolved by walking the sections in insertion order and subtracting each
 * block of one header plus its items. With section A of 2 items and section B of 3 items, position
 * 0 is A's header, 1–2 are A's items, 3 is B's header and 4–6 are B's items, for a count of 7.
 * View types, enabled state, views and section lookup all use this same walk, and addSection keeps
 * titles, children and header order in step.
 */
package melnevex.lib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter implements SectionIndexer {

    public final ArrayAdapter<String> headerAdapter;
    /**
     * LinkedHashMap keeps insertion order, which every position walk depends on.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

    /**
     * Flat position of each header at the moment its section was added; used only as a fallback in
     * getPositionForSection.
     */
    private HashMap<String, Integer> sectionPositions = new HashMap<String, Integer>();

    public SectionedAdapter(Context context, ArrayAdapter<String> headerUser) {
        this.headerAdapter = headerUser;
    }

    public void addSection(String string, Adapter adapter) {
        // Read before the new section is stored, so it is the position the new header will take.
        int position = this.getCount();
        this.sectionPositions.put(string, position);

        // Header index and section order have to match, because getView asks headerAdapter for the
        // header by section count.
        this.headerAdapter.add(string);
        this.sections.put(string, adapter);
    }

    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            // The block size counts the header row, so a section with no items still takes one
            // position.
            int size = adapter.getCount() + 1;

            if (position == 0)
                return (section);
            if (position < size)
                return (adapter.getItem(position - 1));

            position -= size;
        }
        return (null);
    }

    public int getCount() {
        int total = 0;
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return (total);
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is kept for headers, and each child's types are shifted past the types of the
        // sections before it.
        int total = 1;
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return (total);
    }

    @Override
    public int getItemViewType(int position) {
        // Starting offset for the first section's types. If A has 1 type and B has 2, A's rows get
        // type 1 and B's rows get 2 or 3.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return (0);
            if (position < size)
                return (type + adapter.getItemViewType(position - 1));

            position -= size;
            type += adapter.getViewTypeCount();
        }

        return (-1);
    }

    public boolean isEnabled(int position) {
        // Header rows (type 0) can't be clicked, while item rows and out-of-range positions (type
        // -1) count as enabled.
        return (getItemViewType(position) != 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return (headerAdapter.getView(sectionnum, convertView, parent));
            if (position < size)
                return (adapter.getView(position - 1, convertView, parent));

            position -= size;
            sectionnum++;
        }
        return (null);
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }

    @Override
    public int getPositionForSection(int section) {
        // Looks up by title, so the section index maps to the header position, counted from the
        // current sizes of the earlier sections.
        String title = headerAdapter.getItem(section);
        int position = 0;
        for (Map.Entry<String, Adapter> entry : this.sections.entrySet()) {
            if (entry.getKey().equals(title))
                return position;
            position += entry.getValue().getCount() + 1;
        }
        // Reached only when the title is not a section key; it returns the position stored when
        // that title was added.
        return sectionPositions.get(title);
    }

    @Override
    public int getSectionForPosition(int pos) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return this.sections.keySet().toArray();
    }
}

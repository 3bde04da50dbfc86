/*
 * Adapts a list of audiobooks into title rows for a sticky-header list with alphabet fast
 * scrolling, grouping rows by the first character of each title. The constructor stores the list
 * without computing sections. Sections are computed only in updateData, and only for a non-empty
 * list, so the SectionIndexer methods need updateData to have run with items first. Sticky headers
 * take their id from the upper-cased first character, while sections compare characters as they
 * are.
 */
package melnevex.libv3.ui.audiolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import melnevex.lib.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.libv3.FollowActionListener;
import melnevex.libv3.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AlphabetSectionAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {
    private final Context context;
    private LayoutInflater inflater;
    private FollowActionListener listener;
    private List<AudioBookInfo> items = new ArrayList<>();
    private int[] sectionStarts;
    private Character[] sectionLetters;
    private int itemType;
    private int spanCount;
    private boolean compact;

    public AlphabetSectionAdapter(Context context, List<AudioBookInfo> items, FollowActionListener listener, int type, int spanCount, boolean isCompact) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.itemType = type;
        this.spanCount = spanCount;
        this.compact = isCompact;
    }

    /**
     * Records each index whose title starts with a different character than the row before,
     * beginning with 0; it needs at least one item. Example: Apple, Axe, Bee, Ant gives starts 0,
     * 2, 3, because only changes between neighbours count.
     */
    private int[] computeSectionStarts() {
        final ArrayList<Integer> starts = new ArrayList<Integer>();
        char head = items.get(0).getTitle().charAt(0);
        starts.add(0);
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i).getTitle().charAt(0) != head) {
                head = items.get(i).getTitle().charAt(0);
                starts.add(i);
            }
        }

        final int[] result = new int[starts.size()];
        for (int i = 0; i < starts.size(); i++) {
            result[i] = starts.get(i);
        }

        return result;
    }

    /**
     * Reads the first character at each section start; the local array shadows the field, hence
     * this.items.
     */
    private Character[] computeSectionLetters() {
        final Character[] items = new Character[sectionStarts.length];
        for (int i = 0; i < sectionStarts.length; i++) {
            items[i] = this.items.get(sectionStarts[i]).getTitle().charAt(0);
        }
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemViewHolder holder;
        if (view == null) {
            holder = new ItemViewHolder();
            view = inflater.inflate(R.layout.item_audio_book_follow, parent, false);
            holder.title = (TextView) view.findViewById(R.id.textItemTitle);
            holder.subtitle = (TextView) view.findViewById(R.id.textSubtitle);
            holder.container = (RelativeLayout) view.findViewById(R.id.containerItem);
            holder.progress = (ProgressBar) view.findViewById(R.id.progressBarInside);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }
        if (AppConfig.largeScreen) {
            if (itemType == 2 && spanCount == 0) {
            }
        } else if (compact) {
        }
        // The progress bar is hidden for every row, and a title is set only while the list has
        // rows.
        holder.progress.setVisibility(View.GONE); // always gone
        if (items.size() != 0) {
            holder.title.setText(items.get(position).getTitle());
        }
        return view;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.stickylist_audio_header, parent, false);
            holder.letter = (TextView) view.findViewById(R.id.textHeader);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        // The header text is the title's first character plus a newline, upper-cased.
        final char item = items.get(position).getTitle().subSequence(0, 1).charAt(0);
        String next = item % 2 == 0 ? item + "\n" : item + "\n";
        holder.letter.setText(next.toUpperCase());
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Upper-casing makes titles starting with a and A share one header, even though
        // computeSectionStarts puts them in separate sections.
        return Character.toUpperCase(items.get(position).getTitle().subSequence(0, 1).charAt(0));
    }

    @Override
    public int getPositionForSection(int i) {
        // Section indexes out of range are clamped to the first or last section. Example: with
        // starts 0, 2, 3, section 5 maps to 3 and section -1 maps to 0.
        if (i >= sectionStarts.length) {
            i = sectionStarts.length - 1;
        } else if (i < 0) {
            i = 0;
        }
        return sectionStarts[i];
    }

    @Override
    public int getSectionForPosition(int i) {
        // Returns the section before the first start greater than the position, or the last
        // section when none is greater. Example: with starts 0, 2, 3, position 2 gives section 1
        // and position 9 gives section 2.
        for (int j = 0; j < sectionStarts.length; j++) {
            if (i < sectionStarts[j]) {
                return j - 1;
            }
        }
        return sectionStarts.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionLetters;
    }

    class HeaderViewHolder {
        TextView letter;
    }

    class ItemViewHolder {
        TextView title;
        TextView subtitle;
        RelativeLayout container;
        ProgressBar progress;
    }

    /**
     * An empty list still replaces the data and is announced. However, the old type, span count
     * and sections are kept.
     */
    public void updateData(List<AudioBookInfo> items, int type, int spanCount) {
        this.items = items;
        if (!this.items.isEmpty()) {
            this.itemType = type;
            this.spanCount = spanCount;
            // Both arrays are rebuilt together with the items because the section lookups index
            // into them.
            sectionStarts = computeSectionStarts();
            sectionLetters = computeSectionLetters();
        }
        notifyDataSetChanged();
    }
}

/*
 * Backs a sticky-header list of follow widgets, grouped by the first letter of each title. Rows
 * come from the widgets list through the holder pattern. Each row shows a Follow or Unfollow
 * button that forwards clicks, with the current pageId and sourceId, to the FollowActionListener.
 * updateWidgets replaces the list and, when it is non-empty, recomputes the section start
 * positions and letters that the SectionIndexer methods read. Headers use the same first letter,
 * upper-cased. Titles are read with charAt(0), so they must be non-empty.
 */
package melnevex.libv3.ui.browse;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.FollowActionListener;
import melnevex.libv3.R;
import melnevex.libv3.service.shop.WidgetInfo;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FollowListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

    private final Context context;
    private List<WidgetInfo> widgets = new ArrayList<>();
    /**
     * Holds the start index of each run of equal first letters, paired by index with
     * sectionLetters; both stay null until updateWidgets receives a non-empty list.
     */
    private int[] sectionPositions;
    private Character[] sectionLetters;
    private FollowActionListener followListener;
    private LayoutInflater inflater;
    private int pageId;
    private int sourceId;
    private boolean compactMode;

    public FollowListAdapter(Context context, List<WidgetInfo> widgets, FollowActionListener listener, int pageId, int sourceId, boolean compactMode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.widgets = widgets;
        this.followListener = listener;
        this.pageId = pageId;
        this.sourceId = sourceId;
        this.compactMode = compactMode;
    }

    // Compute positions from an existing list of items
    private int[] computeSectionPositions() {
        ArrayList<Integer> pos = new ArrayList<Integer>();
        // Groups consecutive runs only, so the list should already be sorted by title. Example:
        // Apple, Art, Bee, Cat, Cow gives [0, 2, 3]. The comparison is case-sensitive, so apple
        // and Art start separate sections.
        char currentLetter = widgets.get(0).getTitle().charAt(0);
        pos.add(0);
        for (int i = 1; i < widgets.size(); i++) {
            if (widgets.get(i).getTitle().charAt(0) != currentLetter) {
                currentLetter = widgets.get(i).getTitle().charAt(0);
                pos.add(i);
            }
        }

        int[] ret = new int[pos.size()];
        for (int i = 0; i < pos.size(); i++)
            ret[i] = pos.get(i);

        return ret;
    }

    // Compute letters for section headers
    private Character[] computeSectionLetters() {
        // Reads the first letter at each section start: for [0, 2, 3] above, this gives A, B, C.
        Character[] ret = new Character[sectionPositions.length];
        for (int i = 0; i < sectionPositions.length; i++)
            ret[i] = widgets.get(sectionPositions[i]).getTitle().charAt(0);
        return ret;
    }

    @Override
    public int getCount() {
        return widgets.size();
    }

    @Override
    public Object getItem(int position) {
        return widgets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemHolder holder;

        // In the holder pattern, a new row caches its child views in its tag, and a recycled row
        // reuses them.
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = inflater.inflate(R.layout.follow_list_item, parent, false);
            holder.titleText = (TextView) convertView.findViewById(R.id.follow_title_text);
            holder.followText = (TextView) convertView.findViewById(R.id.follow_button_text);
            holder.followButton = (RelativeLayout) convertView.findViewById(R.id.follow_button);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.follow_progress_bar);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }


        // A recycled row may still show a spinner from an earlier click, so it is reset on every
        // bind.
        holder.progressBar.setVisibility(View.GONE);


        if (AppConfig.isAlternateFlavor) {
            if (pageId == 2 && sourceId == 0) {
            }
        } else {
            if (compactMode) {
            }
        }


        // The button background and label follow the widget's current follow state. The adapter
        // never changes that flag itself, so the list must be updated and redrawn for the label to
        // flip.
        if (widgets.get(position).getIsFollow()) {
            setBackgroundCompat(holder.followButton, context.getResources().getDrawable(R.drawable.unfollow_background));
            holder.followText.setText("Unfollow");
        } else {

            setBackgroundCompat(holder.followButton, context.getResources().getDrawable(R.drawable.follow_background));
            holder.followText.setText("Follow");
        }



        if (widgets.size() != 0) {
            holder.titleText.setText(widgets.get(position).getTitle());
        }

        final ItemHolder clickHolder = holder;
        // A fresh listener is set on each bind so the captured position matches the row's current
        // item; the spinner stays visible until the row is bound again.
        convertView.findViewById(R.id.follow_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow(widgets.get(position), position);
                clickHolder.progressBar.setVisibility(View.VISIBLE);
            }
        });

        return convertView;
    }

    private void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists from API 16; older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;

        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.follow_list_header, parent, false);
            holder.letterText = (TextView) convertView.findViewById(R.id.header_letter_text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // Set header text as first char in name
        char c = widgets.get(position).getTitle().subSequence(0, 1).charAt(0);
        String headerText = null;

        if (c % 2 == 0) {
            headerText = c + "\n";
        } else {
            headerText = c + "\n";
        }

        holder.letterText.setText(headerText.toUpperCase());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Return the first character of the title as ID because
        // this is what headers are based upon

        return Character.toUpperCase(widgets.get(position).getTitle().subSequence(0, 1).charAt(0));
    }

    @Override
    public int getPositionForSection(int section) {

        // Out-of-range sections are clamped: with three sections, 5 maps to section 2 and -1 to
        // section 0.
        if (section >= sectionPositions.length) {
            section = sectionPositions.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section just before the first start beyond position. With starts [0, 2, 3],
        // position 2 gives 1, and position 4 falls through to the last section, 2. Since the first
        // start is always 0, a non-negative position never yields -1.
        for (int i = 0; i < sectionPositions.length; i++) {
            if (position < sectionPositions[i]) {
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionLetters;
    }

    class HeaderHolder {
        TextView letterText;
    }

    class ItemHolder {
        TextView titleText;
        TextView followText;
        RelativeLayout followButton;
        ProgressBar progressBar;
    }

    public void updateWidgets(List<WidgetInfo> widgets, int pageId, int sourceId) {
        this.widgets = widgets;
        // An empty list is still stored and announced, but pageId, sourceId and the section arrays
        // keep their earlier values.
        if (!this.widgets.isEmpty()) {
            this.pageId = pageId;
            this.sourceId = sourceId;

            sectionPositions = computeSectionPositions();
            sectionLetters = computeSectionLetters();
        }
        notifyDataSetChanged();
    }

    private void toggleFollow(WidgetInfo widget, int position) {

        if (widget.getIsFollow()) {
            // Chooses the call from the current state: a followed widget is unfollowed, and an
            // unfollowed one is followed. pageId and sourceId are the values from the constructor
            // or the latest non-empty update.
            followListener.onUnfollow(pageId, sourceId, widget, position);
        } else {
            followListener.onFollow(pageId, sourceId, widget, position);
        }
    }
}

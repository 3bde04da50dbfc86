package melnevex.lib.ui.custom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.ui.ThumbnailInfo;

/**
 * Rows of page thumbnails laid out like landscape spreads: pair 0 holds the first thumbnail on the
 * right, pair k the thumbnails 2k - 1 (left) and 2k (right). Inverted (right to left) reads the
 * thumbnails from the last one.
 */
class ThumbnailPairAdapter extends BaseAdapter {

	private List<ThumbnailInfo> thumbnails = new ArrayList<ThumbnailInfo>();
	private boolean inverted;

	void setThumbnails(List<ThumbnailInfo> thumbnails, boolean inverted) {
		this.thumbnails = thumbnails == null ? new ArrayList<ThumbnailInfo>() : thumbnails;
		this.inverted = inverted;
		notifyDataSetChanged();
	}

	ThumbnailInfo thumbnailAt(int index) {
		if (index < 0 || index >= thumbnails.size()) {
			return null;
		}
		return thumbnails.get(inverted ? thumbnails.size() - 1 - index : index);
	}

	@Override
	public int getCount() {
		return thumbnails.isEmpty() ? 0 : thumbnails.size() / 2 + 1;
	}

	@Override
	public Object getItem(int position) {
		return thumbnailAt(position * 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailPairView row = convertView instanceof ThumbnailPairView ? (ThumbnailPairView) convertView
				: new ThumbnailPairView(parent.getContext());
		row.setThumbnails(thumbnailAt(position * 2 - 1), thumbnailAt(position * 2));
		return row;
	}
}

/*
 * Callbacks for a tapped audio book: one for its nested items, one for its detail.
 */
package melnevex.libv3.ui.audiolist2;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;

public interface ItemClickListener {
  void onItemSelected(AudioBookInfo item);
  void onItemDetail(AudioBookInfo item);
}

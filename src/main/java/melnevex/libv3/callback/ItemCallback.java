package melnevex.libv3.callback;

import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;

/**
 * What a search result list reports to the search screen.
 */
public interface ItemCallback {
    void onCount(int count);

    void onTextChanged(String link);

    void onItemLoaded(String link, AudioBookInfo audioInfo);
}

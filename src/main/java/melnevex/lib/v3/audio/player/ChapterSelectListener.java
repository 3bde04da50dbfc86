/*
 * Callback that receives the list position of a chapter the user picked.
 */
package melnevex.lib.v3.audio.player;

public interface ChapterSelectListener {
	public void onChapterSelected(int position);
}

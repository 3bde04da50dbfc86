package melnevex.lib.ui.interactive;

import melnevex.lib.data.FileInfo;

/**
 * Told of each page file once it is downloaded and in place; the info carries its file path.
 */
public interface FileSelectListener {
	void onFileSelected(FileInfo selection);
}

/*
 * Receives the picked image's Uri, or a notice that picking was cancelled.
 */
package melnevex.lib.v3.ui.picker;

import android.net.Uri;

public interface ImagePickListener {
    void onImagePicked(Uri imageUri);
    void onImagePickCancelled();
}

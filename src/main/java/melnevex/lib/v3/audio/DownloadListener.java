/*
 * Callbacks AudioDownloader makes from its background task, each passing the shared downloader;
 * onError also receives the HTTP response code.
 */
package melnevex.lib.v3.audio;

public interface DownloadListener {

    public void onError(AudioDownloader downloader, int responceCode);
    public void onComplete(AudioDownloader downloader);
    public void onFailure(AudioDownloader downloader);
    public void onProgress(AudioDownloader downloader);
    public void onStop(AudioDownloader downloader);
}

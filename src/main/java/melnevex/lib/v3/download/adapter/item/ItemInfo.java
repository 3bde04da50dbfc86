/*
 * Read-only description of one library item: its identifiers, format, cover URL and whether it can
 * be downloaded.
 */
package melnevex.lib.v3.download.adapter.item;

public interface ItemInfo {
    String getItemId();

    String getIssueCode();

    String getMagazineCode();

    String getFormat();

    String getCoverUrl();

    boolean isDownloadable();
}

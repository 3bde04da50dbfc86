/*
 * Read-only description of one downloadable file, covering where to fetch it, how to verify it and
 * where it is stored locally.
 */
package melnevex.lib.v3.download;

public interface DownloadInfo {

    String getFileId();

    String getPrimaryUrl();

    String getFileName();

    String getFileType();

    String getChecksum();

    double getSizeMb();

    String getSecondaryUrl();

    String getExpireDate();

    String getLocalPath();
}

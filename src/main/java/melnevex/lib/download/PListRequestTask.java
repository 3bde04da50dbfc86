/*
 * Downloads an issue's plist on request. onStart asks the API for the issue's PLIST asset in XML
 * form, downloads the primary URL of the first returned file, saves the raw bytes through the
 * shared PListCache and parses them. It then posts one Result: the parsed PListInfo on success, or
 * a failure message when the listing fails, comes back empty, the download yields nothing, or the
 * XML cannot be parsed. A successful parse is also stored back into the cache.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.FileInfo;
import melnevex.lib.data.PListInfo;

import org.json.JSONObject;
import org.xml.sax.SAXException;

public class PListRequestTask extends RequestTask<PListInfo> {
    private PListCache cache;

    public PListRequestTask(PListCache cache) {
        this.cache = cache;
    }

    /**
     * This task has nothing of its own to stop. Results that arrive later from the inner listing
     * or download are dropped by postResult once this task is idle.
     */
    @Override
    protected void onCancel() {
    }

    @Override
    protected void onStart(Handler handler) {
        List<String> issueCodes = new ArrayList<String>();
        issueCodes.add("0");

        ApiClient apiClient = AppSession.getInstance().getApiClient();
        List<JSONObject> list = new ArrayList<JSONObject>();
        list.add(apiClient.buildFileRequest(issueCodes, "PLIST", "XML", 0));
        // The listing is fetched for the cache's issue code, with the single file request built
        // above.
        RequestTask<List<FileInfo>> requestTask = AppSession.getInstance().getApiClient().getAssetFiles(cache.getState().getIssueCode(), list);
        requestTask.setListener(new ResultCallback<List<FileInfo>>() {
            @Override
            public void onResult(final Result<List<FileInfo>> result) {
                if (result.isSuccess()) {
                    List<FileInfo> list = result.getValue();
                    // An empty file list posts the same connection error.
                    if (list.size() > 0) {
                        FileInfo info = list.get(0);

                        CoverDownloader downloader = new CoverDownloader(info.getPrimaryUrl(), false);
                        downloader.setListener(new ResultCallback<byte[]>() {
                            @Override
                            public void onResult(Result<byte[]> result) {
                                // A null result is treated like a failed download.
                                if (result == null) {
                                    postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
                                } else {
                                    byte[] bytes = result.getValue();

                                    if (bytes != null) {
                                        // The bytes are decoded with the platform default charset
                                        // only for parsing; the cache receives the original bytes.
                                        String xml = new String(bytes);
                                        // The bytes are saved before parsing, so the file is
                                        // written even when the content later fails to parse.
                                        cache.save(result.getValue());
                                        PListInfo p = parsePList(xml);
                                        // Posting is skipped if the task was cancelled while the
                                        // download ran.
                                        if (isRequesting()) {
                                            if (p == null) { // Can't parse plist.
                                                // Type 0 reads as magazine in the message; any other
                                                // value reads as book.
                                                String type = cache.getType() == 0 ? "magazine" : "book";
                                                postResult(new Result<PListInfo>(p, "This " + type + " have a problem please contact support, error code : 503", false));
                                            } else {
                                                cache.setPListInfo(p);
                                                postResult(new Result<PListInfo>(p, "", true));
                                            }
                                        }

                                    } else {
                                        postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
                                    }
                                }
                            }
                        });
                        // Item completion is ignored; the outcome is handled only by the result
                        // listener above.
                        downloader.setCallback(new TaskListener() {
                            @Override
                            public void onItemDone(CoverDownloader downloader) {

                            }
                        });
                        // Started with the context this task received in start2.
                        downloader.start2(context);
                    } else {
                        postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
                    }
                } else {
                    postResult(new Result<PListInfo>(null, "Error in connection. Please try again later.", false));
                }
            }
        });
        requestTask.start2(context);
    }

    /**
     * Returns null when the parser throws an I/O or SAX error or produces no plist. Otherwise it
     * wraps the root dictionary.
     */
    private PListInfo parsePList(String xml) {
        PListInfo info = null;
        com.longevitysoft.android.xml.plist.PListXMLParser parser = new com.longevitysoft.android.xml.plist.PListXMLParser();
        parser.initParser();
        com.longevitysoft.android.xml.plist.PListXMLHandler builder = new com.longevitysoft.android.xml.plist.PListXMLHandler();
        parser.setHandler(builder);
        boolean success = false;
        try {
            parser.parse(xml);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        if (success) {
            com.longevitysoft.android.xml.plist.domain.PList root = builder.getPlist();
            if (root != null) {
                com.longevitysoft.android.xml.plist.domain.Dict rootDict = (com.longevitysoft.android.xml.plist.domain.Dict) root.getRootElement();
                info = new PListInfo(rootDict);
            }
        }
        return info;
    }
}

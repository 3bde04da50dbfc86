/*
 * Keeps one issue's plist on disk and in memory. save writes the raw downloaded bytes, and load
 * reads them back and parses them with the plist XML library into a PListInfo. createRequest hands
 * this cache to a PListRequestTask, which downloads, saves and parses a fresh copy. Every file
 * access goes through getFile, which builds the path from the folder name, type and issue code
 * given to the constructor.
 */
package melnevex.lib.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import melnevex.lib.config.AppConfig;
import melnevex.lib.data.PListInfo;
import melnevex.lib.ui.callback.issue.IssueItem;

import org.xml.sax.SAXException;

// PList cache for download and parse plist.
public class PListCache {

    private IssueItem state;
    /**
     * 0 selects the magazine folder; any other value selects books.
     */
    private int type;
    private String issueFolder;

    public IssueItem getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public void setPListInfo(PListInfo plistInfo) {
        this.plistInfo = plistInfo;
    }

    public PListInfo getPListInfo() {
        return plistInfo;
    }

    /**
     * Holds the last plist parsed or set. load leaves it unchanged when the file is missing or
     * fails to read.
     */
    private PListInfo plistInfo;

    public PListCache(IssueItem state, int type, String issueFolder) {
        super();
        this.state = state;
        this.type = type;
        this.issueFolder = issueFolder;
    }

    /**
     * Returns the held value when no file exists, so a fresh cache yields null.
     */
    public PListInfo load() {
        File file = getFile();
        if(file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                try {
                    plistInfo = parseStream(inputStream);
                } finally {
                    inputStream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return plistInfo;
    }

    public RequestTask<PListInfo> createRequest() {
        return new PListRequestTask(this);
    }

    /**
     * Overwrites the plist file. Returns true only when all bytes were written, and false if the
     * file cannot be opened or the write throws.
     */
    public boolean save(byte[] bytes) {
        try {
            FileOutputStream outputStream = new FileOutputStream(getFile());
            try {
                outputStream.write(bytes);
                outputStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds app dir/issueFolder/magazine or books/issue code/plist.ob and creates each missing
     * folder along the way. For type 0 and issue code A1 the result is
     * .../issueFolder/magazine/A1/plist.ob.
     */
    private File getFile() {
        File folder = new File(AppConfig.getAppDir(), issueFolder);
        if (!folder.exists()) {
            folder.mkdir();
        }
        File typeFolder = null;
        if (type == 0) {
            typeFolder = new File(folder, "magazine");
        } else {
            typeFolder = new File(folder, "books");
        }
        if (!typeFolder.exists()) {
            typeFolder.mkdir();
        }
        File issueFolder = new File(typeFolder, state.getIssueCode());
        if (!issueFolder.exists()) {
            issueFolder.mkdir();
        }
        File file = new File(issueFolder, "plist.ob");
        return file;
    }

    private PListInfo parseStream(InputStream inputStream) throws IOException {
        com.longevitysoft.android.xml.plist.PListXMLParser parser = new com.longevitysoft.android.xml.plist.PListXMLParser();
        parser.initParser();
        com.longevitysoft.android.xml.plist.PListXMLHandler builder = new com.longevitysoft.android.xml.plist.PListXMLHandler();
        parser.setHandler(builder);
        // SAX and state errors are ignored; the result is built from whatever the handler
        // collected.
        try {
            parser.parse(inputStream);
        } catch (SAXException e) {
        } catch (IllegalStateException e) {
        }
        com.longevitysoft.android.xml.plist.domain.PList plist = builder.getPlist();
        // The plist's root element is taken to be a dictionary.
        com.longevitysoft.android.xml.plist.domain.Dict rootDict = (com.longevitysoft.android.xml.plist.domain.Dict) plist.getRootElement();
        PListInfo info = new PListInfo(rootDict);
        return info;
    }

}

/*
 * Describes an email link widget whose recipient, subject and body come from a plist dictionary,
 * each falling back to an empty string when absent.
 */
package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

public class EmailLink extends WidgetInfo {

    private final static String RECIPIENT = "Recipient";
    private final static String SUBJECT = "Subject";
    private final static String BODY = "Body";

    private String _recipient = "";
    private String _subject;
    private String _body;

    public EmailLink(Dict selectedObject) {
        super(selectedObject);
        _widgetType = WidgetType.EmailLink;

        // A NullPointerException from this chain is swallowed and the recipient keeps its empty
        // default.
        try {
            _recipient = selectedObject.getConfiguration(RECIPIENT).getValue();
        } catch (NullPointerException ignored) {

        }

        com.longevitysoft.android.xml.plist.domain.String subjectObj = selectedObject.getConfiguration(SUBJECT);
        if (subjectObj != null) {
            _subject = subjectObj.getValue();
        } else {
            _subject = "";
        }

        com.longevitysoft.android.xml.plist.domain.String bodyObj = selectedObject.getConfiguration(BODY);
        if (bodyObj != null) {
            _body = bodyObj.getValue();
        } else {
            _body = "";
        }

        // Marked complete at once because the link needs no file on disk, which is also why
        // verifyWidget does nothing.
        isComplete = true;
    }

    public String getReipient() {
        return _recipient;
    }

    public String getSubject() {
        return _subject;
    }

    public String getBody() {
        return _body;
    }

    @Override
    public void verifyWidget(PageInfo pageInfo) {

    }
}

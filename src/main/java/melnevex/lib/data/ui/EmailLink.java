package melnevex.lib.data.ui;

import com.f.a.b.a.a.d_2;
import com.f.a.b.a.a.k;

import melnevex.lib.data.PageInfo;

public class EmailLink extends WidgetInfo {

    private final static String RECIPIENT = "Recipient";
    private final static String SUBJECT = "Subject";
    private final static String BODY = "Body";

    private String _recipient = "";
    private String _subject;
    private String _body;

    /**
     * An absent Recipient, Subject or Body leaves an empty string.
     */
    public EmailLink(d_2 selectedObject) {
        super(selectedObject);
        _widgetType = WidgetType.EmailLink;

        try {
            _recipient = selectedObject.b(RECIPIENT).a();
        } catch (NullPointerException ignored) {

        }

        k subjectObj = selectedObject.b(SUBJECT);
        if (subjectObj != null) {
            _subject = subjectObj.a();
        } else {
            _subject = "";
        }

        k bodyObj = selectedObject.b(BODY);
        if (bodyObj != null) {
            _body = bodyObj.a();
        } else {
            _body = "";
        }

        // Complete at construction because a mail link needs no asset, which is why verifyWidget
        // does nothing.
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

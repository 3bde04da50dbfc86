/*
 * Posts a chat message about a book or an issue and returns the raw reply as an Object. The text,
 * sender id and subject are nested under "message". The shared token context and an item id
 * prefixed by the item's kind are sent beside it.
 */
package melnevex.libv3.service.shop;

import java.util.HashMap;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObSubmitChat extends AuthorizedRequest<Object> {
    /**
     * _url and _appcode repeat arguments already given to the superclass; loadDataFromNetwork
     * reads the address through getUrl(), not through these fields.
     */
    private String _url ;
    private String _appcode ;
    private String _itemcode ;
    private String _userId ;
    private String _textChat ;
    private String _subject ;
    private int _init_type  ;

    public ObSubmitChat(String url,  String appCode ,int init_type , String itemCode , String userId
            ,String textChat,String subject ) {
        super(Object.class, url, appCode);

        _url        = url;
        _appcode    = appCode;
        _itemcode   = itemCode ;
        _userId     = userId ;
        _textChat   = textChat ;
        _subject    = subject ;
        _init_type  = init_type ;

    }
    @Override
    public Object loadDataFromNetwork() throws Exception {

        Map<String, Object> message = new HashMap<String, Object>();
        message.put("MessageText",_textChat);
        message.put("Messager",_userId);
        message.put("Subject",_subject);


        Map<String, Object> data = new HashMap<String, Object>();
        data.put("message",  message);

        data.put("tokenContext", ObServiceContext.getInstance().getDataTokenContext() );

        // Only init_type 1 marks a book; 0, negatives and any other value take the issue prefix.
        // So itemCode "123" becomes "bookcode_123" for 1 and "issuecode_123" otherwise.
        if (_init_type== 1 ){
            data.put("itemId",  "bookcode_" + _itemcode);
        }else{
            data.put("itemId",  "issuecode_" + _itemcode);
        }

        return getRestTemplate().postForObject(getUrl(), data, Object.class);
    }
}

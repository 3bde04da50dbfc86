/*
 * Requests page-preview images for one magazine issue: the constructor sets token version 2, the
 * caller's authorize token and the app code, and wraps the file id in a one-element string array;
 * loadDataFromNetwork nests a single asset request inside the "assetRequests" list of the body and
 * posts it through getCustomHeaderRest().
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.libv3.AuthorizedRequest;

public class ObRequestPreview extends AuthorizedRequest<PreviewRequestResult> {

    private String mFileIdType = "PAGEPREVIEW";
    private String mType = "JPG";
    private String mRequestId = "";
    private String[] mArray;
    private String mMagazineIssueCode;
    private int width = 240, height = 320;

    public ObRequestPreview(String baseUrl, String appCode, int fileId , String magazineIssueCode, String authorizeToken) {
        super(PreviewRequestResult.class, baseUrl, appCode);
        setTokenVersion(2);
        setAuthorzieToken(authorizeToken);
        setAppCode(appCode);
        mMagazineIssueCode = magazineIssueCode;
        // fileId 5 becomes {"5"}, sent later as the "fileIds" value.
        mArray = new String[]{String.valueOf(fileId)};
    }

    @Override
    public PreviewRequestResult loadDataFromNetwork() throws Exception {
        Map<String, Object> preview = new HashMap<>();
        preview.put("fileIdType" , mFileIdType);
        preview.put("Type" , mType);
        preview.put("requestId" , mRequestId);
        // The size is always 240 by 320 and the format JPG, since no constructor or setter changes
        // these fields.
        preview.put("width" , width);
        preview.put("fileIds" , mArray);
        preview.put("height" , height);
        preview.put("optionalParams" , null);
        List<Map<String, Object>> listLog = new ArrayList<>();
        listLog.add(preview);

        Map<String, Object> parameter = new HashMap<>();
        parameter.put("assetRequests" , listLog);
        parameter.put("magazineIssueCode" , mMagazineIssueCode);
        parameter.put("optionalParams" , null);
        return getCustomHeaderRest().postForObject(getUrl() , parameter , PreviewRequestResult.class);
    }
}

/*
 * Turns one JSON object of file metadata into a FileInfo. It serves as the element parser for
 * JsonConverter's list converters.
 */
package melnevex.lib.download;

import melnevex.lib.data.FileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfoConverter extends JsonConverter
{
    @Override
    protected Object parseCore(JSONObject json) throws JSONException
    {
        return parseFileInfo(json);
    }

    protected FileInfo parseFileInfo(JSONObject json) throws JSONException
    {
        // getString and getInt throw JSONException when any of these keys is missing or has the
        // wrong type, and parse wraps that in JsonParseException.
        String fileId = json.getString("FileId");
        int fileSize = json.getInt("FileSize");
        String primaryUrl = json.getString("PrimaryUrl");
        String magazineIssueCode = json.getString("MagazineIssueCode");
        String secondUrl = json.getString("SecondURL");
        int width = json.getInt("Width");
        int height = json.getInt("Height");
        String requestId = json.getString("RequestId");
        // PP and PS are optional; optString yields an empty string when a key is absent.
        String PP = json.optString("PP");
        String PS = json.optString("PS");
        FileInfo info = new FileInfo(fileId);
        info.setFileSize(fileSize);
        info.setPrimaryUrl(primaryUrl);
        info.setMagazineIssueCode(magazineIssueCode);
        info.setSecondUrl(secondUrl);
        info.setWidth(width);
        info.setHeight(height);
        info.setRequestId(requestId);
        info.setPPPS(PP, PS);
        return info;
    }
}

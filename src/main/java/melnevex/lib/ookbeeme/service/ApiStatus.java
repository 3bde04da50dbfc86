/*
 * Status payload with a user message and a success flag, filled either by Jackson from
 * "userMessage" and "isSuccess" or by hand from a JSONObject.
 */
package melnevex.lib.ookbeeme.service;

import org.json.JSONObject;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ApiStatus {

    public ApiStatus(){}

    /**
     * Missing keys give an empty message and false.
     */
    public ApiStatus(JSONObject json){
        this.userMessage = json.optString("userMessage");
        this.success = json.optBoolean("isSuccess");
    }

    @org.codehaus.jackson.annotate.JsonProperty("userMessage")
    private String userMessage;

    @org.codehaus.jackson.annotate.JsonProperty("isSuccess")
    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

}

package melnevex.lib.ookbeeme.service;

import org.json.JSONObject;

@org.a.a.a.i(ignoreUnknown = true)
public class ApiStatus {

    public ApiStatus(){}

    /**
     * Missing keys fall back to the optString and optBoolean defaults, an empty message and false.
     */
    public ApiStatus(JSONObject json){
        this.userMessage = json.optString("userMessage");
        this.success = json.optBoolean("isSuccess");
    }

    @org.a.a.a.m("userMessage")
    private String userMessage;

    @org.a.a.a.m("isSuccess")
    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

}

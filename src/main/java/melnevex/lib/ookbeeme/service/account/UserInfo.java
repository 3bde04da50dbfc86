/*
 * Describes a user and what the account may access, read either by Jackson from the API or from a
 * JSONObject that toJson wrote earlier. The JSONObject constructor and toJson use their own key
 * names, such as canStoreLibrary and user_image, which differ from the Jackson names, so those two
 * must be changed together. GUEST is the shared guest placeholder.
 */
package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true) public class UserInfo {

    /**
     * The guest user has melnevexId "guest" and may access back issues and newspapers but not store
     * library items. userId keeps its -1 default.
     */
    public static UserInfo GUEST = new UserInfo("Guest", "");

    /**
     * The JSONObject constructor does not keep this default: optInt reads a missing userId as 0.
     */
    @JsonProperty("userId") private int userId = -1;

    @JsonProperty("firstName") private String firstName;

    @JsonProperty("lastName") private String lastName;

    @JsonProperty("melnevexId") private String melnevexId;

    private String userImageUrl = "";

    private String note;

    @JsonProperty("canStoreLibraryItems") private boolean canStoreLibraryItems;

    @JsonProperty("canAccessBackIssues") private boolean canAccessBackIssues;

    @JsonProperty("canAccessNewspapers") private boolean canAccessNewspapers;

    @JsonProperty("dateOfBirth") private String dateOfBirth;

    @JsonProperty("activePlanName") private String activePlanName;

    @JsonProperty("canAccessLatestIssues") private boolean canAccessLatestIssues;

    public UserInfo() {

    }

    private UserInfo(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.melnevexId = "guest";
        this.note = "";
        this.userImageUrl = "";
        this.canStoreLibraryItems = false;
        this.canAccessBackIssues = true;
        this.canAccessNewspapers = true;
        this.dateOfBirth = "";
    }

    /**
     * optString gives an empty string and optBoolean false for a missing key; only user_image
     * falls back to null, so a missing image stays null.
     */
    public UserInfo(JSONObject userJson) {
        userId = userJson.optInt("userId");
        firstName = userJson.optString("firstName");
        lastName = userJson.optString("lastName");
        melnevexId = userJson.optString("melnevexId");
        canStoreLibraryItems = userJson.optBoolean("canStoreLibrary");
        activePlanName = userJson.optString("activePlanName");
        canAccessBackIssues = userJson.optBoolean("canAccessbackIssue");
        canAccessLatestIssues = userJson.optBoolean("canAccessLatedIssue");
        canAccessNewspapers = userJson.optBoolean("canAccessNewspaper");
        userImageUrl = userJson.optString("user_image", null);
        dateOfBirth = userJson.optString("dateOfBirth");
    }

    /**
     * Writes exactly the keys the JSONObject constructor reads; org.json removes a key put with
     * null, so a null name or image is left out and reads back as empty or null. note is not
     * written.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("firstName", firstName);
            json.put("lastName", lastName);
            json.put("melnevexId", melnevexId);
            json.put("canStoreLibrary", canStoreLibraryItems);
            json.put("activePlanName", activePlanName);
            json.put("canAccessbackIssue", canAccessBackIssues);
            json.put("canAccessLatedIssue", canAccessLatestIssues);
            json.put("canAccessNewspaper", canAccessNewspapers);
            json.put("user_image", userImageUrl);
            json.put("dateOfBirth", dateOfBirth);
        } catch (Exception ignored) {
        }

        return json;
    }

    /**
     * A null first name reads as an empty string.
     */
    @Deprecated
    public String getFirstName() {
        return (firstName == null) ? "" : firstName;
    }

    @Deprecated
    public String getLastName() {
        return (lastName == null) ? "" : lastName;
    }

    @Deprecated
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public int getUserId() {
        return userId;
    }

    /** The user's key in per-user preferences and user/<id> paths. */
    public String getKey() {
        // userId 1234 gives "1234"; GUEST gives "-1".
        return String.valueOf(userId);
    }

    public String getMelnevexId() {
        return melnevexId;
    }

    public void setUserImageUrl(String url) {
        userImageUrl = url;
    }

}

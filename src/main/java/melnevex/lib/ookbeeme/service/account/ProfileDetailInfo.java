/*
 * Holds a user's profile as read from the profile API, and can be turned to and from a JSON string
 * with Gson for storing. Most string getters return an empty string in place of null, and the
 * first and last name getters fall back to the signed-in user's names. The JSON string constructor
 * copies from a Gson-parsed instance through those getters, so a stored null comes back as an
 * empty string or the session user's name. GUEST is a shared placeholder built with the guest
 * constructor.
 */
package melnevex.lib.ookbeeme.service.account;

import com.google.gson.Gson;

import melnevex.lib.MiscUtils;
import melnevex.lib.ookbeeme.service.SessionManager;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true) public class ProfileDetailInfo {

    @JsonProperty("emailAddress") private String emailAddress;

    @JsonProperty("birthYear") private int birthYear;

    @JsonProperty("birthMonth") private int birthMonth;

    @JsonProperty("birthDay") private int birthDay;

    @JsonProperty("isVerified") private boolean isVerified;

    @JsonProperty("isDevice") private boolean isDevice;

    @JsonProperty("profileImageUrl") private String profileImageUrl;

    @JsonProperty("registrationDate") private String registrationDate;

    @JsonProperty("firstName") private String firstName;

    @JsonProperty("lastName") private String lastName;

    @JsonProperty("gender") private String gender;

    @JsonProperty("dateOfBirth") private String dateOfBirth;

    @JsonProperty("mobilePhoneNumber") private String mobilePhoneNumber;

    /**
     * Non-final static instance from the guest constructor: first name Guest, empty last name,
     * birth fields at -1.
     */
    public static ProfileDetailInfo GUEST = new ProfileDetailInfo("Guest", "", true);

    public ProfileDetailInfo() {

    }

    @Override public String toString() {
        return "ProfileDetailInfo{" +
                "mEmailAddress='" + emailAddress + '\'' + ", mBirthYear=" + birthYear
                + ", mBirthMonth=" + birthMonth + ", mBirthDay=" + birthDay + ", mIsVerified="
                + isVerified + ", mIsDevice=" + isDevice + ", mProfileImageUrl='" + profileImageUrl
                + '\'' + ", mRegistrationDate='" + registrationDate + '\'' + ", mFirstName='"
                + firstName + '\'' + ", mLastName='" + lastName + '\'' + ", mGender='" + gender
                + '\'' + ", mDateOfBirth='" + dateOfBirth + '\'' + ", mMobilePhoneNumber='"
                + mobilePhoneNumber + '\'' + '}';
    }

    public String getEmailAddress() {
        return (emailAddress == null) ? "" : emailAddress;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    public int getBirthDay() {
        return birthDay;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public boolean isDevice() {
        return isDevice;
    }

    public String getProfileImageUrl() {
        return (profileImageUrl == null) ? "" : profileImageUrl;
    }

    public String getRegistrationDate() {
        return (registrationDate == null) ? "" : registrationDate;
    }

    /**
     * Returns the stored first name, else the signed-in user's first name from the session, else
     * an empty string; the fallback needs the session to hold an account with user info.
     */
    public String getFirstName() {
        String firstName = "";
        if (this.firstName == null) {
            // Fall back to the name of the signed-in user
            firstName = SessionManager.getInstance().getSession().getAccount().getUserInfo().getFirstName();
            if (firstName == null) firstName = "";
        } else firstName = this.firstName;

        return firstName;
    }

    /**
     * Same fallback as getFirstName, for the last name.
     */
    public String getLastName() {
        String lastName = "";
        if (this.lastName == null) {
            lastName = SessionManager.getInstance().getSession().getAccount().getUserInfo().getLastName();
            if (lastName == null) lastName = "";
        } else lastName = this.lastName;

        return lastName;
    }

    /**
     * Joins the two fallback getters with two spaces, e.g. Ann and Lee give "Ann  Lee"; an empty
     * last name leaves the spaces trailing.
     */
    public String getFullName() {
        return getFirstName() + "" + "  " + getLastName();
    }

    public String getGender() {
        return (gender == null) ? "" : gender;
    }

    /**
     * Null gives an empty string; a value containing T, such as a date-time, goes to
     * MiscUtils.reformatDate with the source pattern yyyy-MM-dd; any other value is returned as
     * stored.
     */
    public String getFormattedDateOfBirth() {
        if (dateOfBirth == null) {
            return "";
        } else if (dateOfBirth.contains("T")) {
            String splitted = dateOfBirth.split("T")[0];
            String srcFormat = "yyyy-MM-dd";
            return MiscUtils.reformatDate(dateOfBirth, srcFormat);
        } else return dateOfBirth;
    }

    public String getMobilePhoneNumber() {
        return (mobilePhoneNumber == null) ? "" : mobilePhoneNumber;
    }

    public void setDateOfBirth(String date) {
        dateOfBirth = date;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMobilePhoneNumber(String phone) {
        mobilePhoneNumber = phone;
    }

    /**
     * Gson writes non-static fields by their Java names, which here match the JSON keys, so the
     * String constructor can read the result back.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Parses with Gson, then copies through the getters rather than the fields, so nulls become
     * empty strings, missing names take the session user's names, and the date of birth is stored
     * already formatted.
     */
    public ProfileDetailInfo(String json) {
        ProfileDetailInfo info = new Gson().fromJson(json, ProfileDetailInfo.class);
        this.emailAddress = info.getEmailAddress();
        this.birthYear = info.getBirthYear();
        this.birthMonth = info.getBirthMonth();
        this.birthDay = info.getBirthDay();
        this.isVerified = info.isVerified();
        this.isDevice = info.isDevice();
        this.profileImageUrl = info.getProfileImageUrl();
        this.registrationDate = info.getRegistrationDate();
        this.firstName = info.getFirstName();
        this.lastName = info.getLastName();
        this.gender = info.getGender();
        this.dateOfBirth = info.getFormattedDateOfBirth();
        this.mobilePhoneNumber = info.getMobilePhoneNumber();
    }

    /**
     * With isGuest true every field is set, the names from the arguments and the rest to empty,
     * false or -1; with isGuest false nothing is set and Java defaults remain.
     */
    public ProfileDetailInfo(String firstName, String lastName, boolean isGuest) {
        if (isGuest) {
            this.emailAddress = "";
            this.birthYear = -1;
            this.birthMonth = -1;
            this.birthDay = -1;
            this.isVerified = false;
            this.isDevice = false;
            this.profileImageUrl = "";
            this.registrationDate = "";
            this.firstName = firstName;
            this.lastName = lastName;
            this.gender = "";
            this.dateOfBirth = "";
            this.mobilePhoneNumber = "";
        }
    }
}

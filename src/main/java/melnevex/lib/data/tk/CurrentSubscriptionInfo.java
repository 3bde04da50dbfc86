/*
 * Holds one subscription's name, description, subscribe and expire dates, item counts and limits
 * for magazines, books and newspapers, and an auto-renew flag, read once from a JSON object and
 * then exposed read-only.
 */
package melnevex.lib.data.tk;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentSubscriptionInfo {

    private String _subscriptionName;
    private String _descrption;
    private String _subscriptionDate;
    private String _expireDate;
    private int _magazineCount;
    private int _magazineLimitSize;
    private int _bookCount;
    private int _bookLimitSize;
    private int _newsCount;
    private int _newsLimitSize;
    private boolean _isAutoRenew;

    public CurrentSubscriptionInfo(JSONObject obj) {
        // Keys are read in this order and any JSONException is swallowed, so a missing or mistyped
        // key stops parsing there: fields read before it keep their values and later ones keep
        // Java defaults (null, 0, false). Example: without BookCount the name, description, dates
        // and magazine figures are set, but book, newspaper and auto-renew fields stay 0 or false.
        try {
            _subscriptionName = obj.getString("SubscriptionName");
            _descrption = obj.getString("Description");
            _subscriptionDate = obj.getString("SubscribeDate");
            _expireDate = obj.getString("ExpireDate");
            _magazineCount = obj.getInt("MagazineCount");
            _magazineLimitSize = obj.getInt("MagazineLimitSize");
            _bookCount = obj.getInt("BookCount");
            _bookLimitSize = obj.getInt("BookLimitSize");
            _newsCount = obj.getInt("NewspaperCount");
            _newsLimitSize = obj.getInt("NewspaperLimitSize");
            _isAutoRenew = obj.getBoolean("IsAutoRenew");
        } catch (JSONException ignored) {

        }
    }

    public String getSubscriptionName() {
        return _subscriptionName;
    }

    public String getDescription() {
        return _descrption;
    }

    public String getSubscriptionDate() {
        return _subscriptionDate;
    }

    public String getExpireDate() {
        return _expireDate;
    }

    public int getMagazineCount() {
        return _magazineCount;
    }

    public int getMagazineLimit() {
        return _magazineLimitSize;
    }

    public int getBookCount() {
        return _bookCount;
    }

    public int getBookLimit() {
        return _bookLimitSize;
    }

    public int getNewsCount() {
        return _newsCount;
    }

    public int getNewsLimit() {
        return _newsLimitSize;
    }

    public boolean isAutoRenew() {
        return _isAutoRenew;
    }
}

/*
 * Holds the code, revision, hash and sort index of one catalogue entry read from a JSON object,
 * for callers to read through getters.
 */
package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaMagazineInfo {

    private static final String CODE = "Code";
    private static final String REVISION = "Revision";
    private static final String HASH = "Hash";
    private static final String SORTINDEX = "SortIndex";
    private String _code;
    private String _hash;
    private int _revision;
    private int _sortIndex;

    /**
     * Reads the keys in a fixed order. If one is missing or mistyped, the exception is printed and
     * that field and the ones after it keep null or 0.
     */
    public MetaMagazineInfo(JSONObject json) {

        try {
            this._code = json.getString(CODE);
            this._revision = json.getInt(REVISION);
            this._hash = json.getString(HASH);
            this._sortIndex = json.getInt(SORTINDEX);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getCode() {
        return this._code;
    }

    public int getRevision() {
        return this._revision;
    }

    public String getHash() {
        return this._hash;
    }

    public int getSortIndex() {
        return this._sortIndex;
    }
}

/*
 * Single-method callback that receives one result as a string, given to onResult as json.
 */
package melnevex.lib.download;

public interface StringCallback {

    void onResult(String json);
}

/*
 * A Result with no typed value, plus an integer result code that stays 0 unless set.
 */
package melnevex.lib.download;

public class StatusResult extends Result<Object> {
    private int resultCode;

    public StatusResult(Object value, String message, boolean success) {
        super(value, message, success);
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}

/*
 * Base for JSON API replies whose payload Jackson binds from the "data" key while ignoring unknown
 * keys; isSuccess is true exactly when the error field is null.
 */
package melnevex.lib.ookbeeme.service;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ApiResponse<T> {

    private ServiceError error;
    @org.codehaus.jackson.annotate.JsonProperty("data")
    private T data;


    public boolean isSuccess() {
        return error == null;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public ServiceError getError() {
        return error;
    }
}

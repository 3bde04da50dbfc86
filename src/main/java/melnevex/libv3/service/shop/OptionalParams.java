/*
 * A key/value pair bound to the JSON properties "Key" and "Value". The value is held as Object so
 * any JSON type deserialises.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionalParams implements Serializable {
    private static final long serialVersionUID = -7612243411484376550L;
    @JsonProperty("Key")    private String _key;
    @JsonProperty("Value")  private Object _value;

    public OptionalParams(){}
    public OptionalParams(String key , Object value) {
        _key = key ;
        _value =  value  ;
    }

    public String getKey() {
        return _key;
    }

    /**
     * The value is cast to String, so a numeric or boolean Value throws ClassCastException here; a
     * null value returns null.
     */
    public String getValue() {
        return (String)_value;
    }


}

package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

//-------------------------------------------------------------------------------------------------
//| class : Subscriptions
//|
//------------------------------------------------------------------------------------------------
//
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscriptions implements Serializable {
    //----- STATIC VARIABLES --------------------------------------
    private static final long serialVersionUID = 6055842151552441711L;
}

/*
 * Holds one follow entry read from a JSON reply: a code, an id, a name and a type. Getters and
 * setters work on the same four fields, so an instance can be filled by Jackson or by hand.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The class carries no ignoreUnknown setting, so an unmapped key in the reply can fail the read
 * unless the mapper is set to tolerate it.
 */
public class GetUserFollowInfo implements Serializable
{
    private static final long serialVersionUID = -1886229123309166215L;
    
    @JsonProperty("Code")
    private String _code;
    
    @JsonProperty("Id")
    private int _id;
    
    @JsonProperty("Name")
    private String _name;
    
    /**
     * Type is a bare int and is 0 when the key is absent; no value is checked here.
     */
    @JsonProperty("Type")
    private int _type;
    
    public GetUserFollowInfo()
    {
    }
    
    public String getCode()
    {
        return _code;
    }
    
    public int getId()
    {
        return _id;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public int getType()
    {
        return _type;
    }
    
    public void setCode(String code)
    {
        this._code = code;
    }
    
    public void setId(int id)
    {
        this._id = id;
    }
    
    public void setName(String name)
    {
        this._name = name;
    }
    
    public void setType(int type)
    {
        this._type = type;
    }
}

/*
 * Base for JSON-to-object parsers: subclasses implement parseCore for a single object, and parse
 * applies it to JSON text. The list converters read an array stored under a fixed key and parse
 * each element with the outer converter's parseCore. The keys are "d", "GetBookInfosResult" and
 * "GetMagazineIssueInfosResult". JSONException is rethrown as JsonParseException.
 */
package melnevex.lib.download;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonConverter<E>
{
    public JsonConverter<List<E>> listConverter()
    {
        // The anonymous converter delegates back to the outer instance, so each array element goes
        // through the element parser. For example, {"d":[{…},{…}]} becomes a list of two E.
        return new JsonConverter()
        {
            @Override
            protected Object parseCore(JSONObject json) throws JSONException
            {
                return parseItems(json);
            }

            protected List<E> parseItems(JSONObject item) throws JSONException
            {
                return JsonConverter.this.parseArray(item, "d");
            }
        };
    }

    public JsonConverter<List<E>> listConverterBookInfoV3()
    {
        return new JsonConverter()
        {
            @Override
            protected Object parseCore(JSONObject json) throws JSONException
            {
                return parseBookInfos(json);
            }

            protected List<E> parseBookInfos(JSONObject item) throws JSONException
            {
                return JsonConverter.this.parseArray(item, "GetBookInfosResult");
            }
        };
    }

    public JsonConverter<List<E>> listConverterMagazineInfoV3()
    {
        return new JsonConverter()
        {
            @Override
            protected Object parseCore(JSONObject json) throws JSONException
            {
                return parseMagazineInfos(json);
            }

            protected List<E> parseMagazineInfos(JSONObject item) throws JSONException
            {
                return JsonConverter.this.parseArray(item, "GetMagazineIssueInfosResult");
            }
        };
    }

    public E parse(String json) throws JsonParseException
    {
        try
        {
            return parseCore(new JSONObject(json));
        } catch (JSONException ex)
        {
            throw new JsonParseException(ex);
        }
    }

    /**
     * getJSONArray throws when the key is missing or does not hold an array, and getJSONObject
     * throws for any element that is not an object. An empty array yields an empty list.
     */
    private List<E> parseArray(JSONObject json, String key) throws JSONException
    {
        ArrayList<E> result = new ArrayList<>();

        JSONArray array = json.getJSONArray(key);
        for (int i = 0, len = array.length(); i < len; i++)
        {
            E object = parseCore(array.getJSONObject(i));
            result.add(object);
        }

        return result;
    }

    /**
     * Wraps the JSONException from malformed text, a missing key or a bad element in
     * JsonParseException.
     */
    public List<E> parseArray(String json, String key) throws JsonParseException
    {
        try
        {
            return parseArray(new JSONObject(json), key);
        } catch (JSONException ex)
        {
            throw new JsonParseException(ex);
        }
    }

    protected abstract E parseCore(JSONObject json) throws JSONException;
}

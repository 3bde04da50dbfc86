/*
 * Checked exception that JsonConverter throws when JSON text cannot be parsed.
 */
package melnevex.lib.download;

public class JsonParseException extends Exception
{
    public JsonParseException(Exception jsonException)
    {

    }
}

package melnevex.lib.download;

/**
 * ResponseParser convert the response String to a custom object
 */
public abstract class ResponseParser<E> {

    /**
     * Subclasses supply parseBody. PasskeyRequest treats a null return as failure.
     */
    public E parse(String body) {
        return parseBody(body);
    }

    protected abstract E parseBody(String body);
}

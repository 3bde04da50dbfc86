/*
 * Abstract holder that exposes a single result of type T through getResult.
 */
package melnevex.libv3;

public abstract class ResultHolder<T> {
    public abstract T getResult();
}

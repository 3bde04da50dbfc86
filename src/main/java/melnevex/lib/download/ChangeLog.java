/*
 * Declares ChangeType, the four kinds of change: Add, Update, Delete and UpDateResult.
 */
package melnevex.lib.download;

public class ChangeLog<E> {

    public enum ChangeType {
        Add,
        Update,
        Delete,
        UpDateResult;
    }
}

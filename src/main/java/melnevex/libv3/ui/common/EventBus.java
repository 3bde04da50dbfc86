/*
 * Lazily created shared Observable that passes each posted BrowseEvent to every registered
 * Observer, such as BaseFragment.
 */
package melnevex.libv3.ui.common;

import java.util.Observable;

public class EventBus extends Observable {
    private static EventBus instance = null;

    private EventBus() {
    }

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void postEvent(BrowseEvent event) {
        // Observable.notifyObservers does nothing unless the changed flag is set first; it clears
        // the flag again after notifying.
        setChanged();
        notifyObservers(event);
    }
}

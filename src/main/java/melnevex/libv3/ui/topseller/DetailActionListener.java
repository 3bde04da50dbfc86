package melnevex.libv3.ui.topseller;

/**
 * Listener the detail view keeps for its own actions; it declares none yet.
 */
public interface DetailActionListener {
}

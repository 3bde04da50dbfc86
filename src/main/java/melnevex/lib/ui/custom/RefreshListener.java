package melnevex.lib.ui.custom;

/**
 * Told by PullToRefreshHelper when the user pulls to refresh.
 */
public interface RefreshListener {
	void onRefresh();
}

package melnevex.libv3.callback;

/**
 * Results PurchaseManager reports to the dialog that started a purchase.
 */
public interface PageActions {
    void onRetry();

    void onEmpty();

    void onError();

    void onLoadMore();

    void onRefresh();
}

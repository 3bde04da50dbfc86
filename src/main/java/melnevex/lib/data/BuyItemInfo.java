package melnevex.lib.data;

/**
 * What is being bought: a price, and the subscription it belongs to (null for a single item).
 */
public class BuyItemInfo {

	private SubscriptionInfo _subscription;
	private PriceInfo _priceInfo;

	public BuyItemInfo(SubscriptionInfo subscription, PriceInfo priceInfo) {
		_subscription = subscription;
		_priceInfo = priceInfo;
	}

	public SubscriptionInfo getSubscription() {
		return _subscription;
	}

	public PriceInfo getPriceInfo() {
		return _priceInfo;
	}
}

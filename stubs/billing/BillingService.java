package billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service, which can't be had here. It answers as the store does
 * for a user who pays nothing: a purchase comes back unpaid with the store's result code, nothing
 * is owned and nothing can be consumed.
 */
public class BillingService {
	static public final int RESULT_OK = 0;
	static public final int RESULT_USER_CANCELED = 1;

	/**
	 * Buys the item. On RESULT_OK its purchase is owned, as getPurchases shows.
	 */
	public int purchase(String itemType, String sku, String developerPayload) {
		return RESULT_USER_CANCELED;
	}

	/**
	 * Each owned purchase's JSON, with the store's signature of it.
	 */
	public Map<String, String> getPurchases() {
		return new HashMap<String, String>();
	}

	/**
	 * Consumes the owned purchase with this token, so it is owned no more.
	 */
	public void consume(String purchaseToken) {
	}
}

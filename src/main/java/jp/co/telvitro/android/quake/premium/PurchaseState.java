/*
 * Maps the store's integer states to constants by position.
 */
package jp.co.telvitro.android.quake.premium;

/**
 * 購入状態。The purchaseState values of a store order.
 */
public enum PurchaseState {
	PURCHASED,
	CANCELED,
	REFUNDED;

	/**
	 * An unknown value counts as canceled.
	 */
	public static PurchaseState fromValue(int value) {
		PurchaseState[] values = values();
		if (value < 0 || value >= values.length) {
			return CANCELED;
		}
		// Because the value is the constant's position, the order of the constants must not
		// change: 0 is PURCHASED, 1 is CANCELED and 2 is REFUNDED. A value such as 5 or -1 gives
		// CANCELED.
		return values[value];
	}
}

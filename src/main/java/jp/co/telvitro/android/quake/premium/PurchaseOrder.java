/*
 * An immutable record of one order from the store, with every field set once by the constructor.
 * PremiumActivity reads only productId and purchaseState to decide whether the premium item is
 * bought.
 */
package jp.co.telvitro.android.quake.premium;

/**
 * 検証済みの注文
 */
public final class PurchaseOrder {
	public final PurchaseState purchaseState;
	public final String notificationId;
	public final String productId;
	public final String orderId;
	public final long purchaseTime;
	public final String developerPayload;

	public PurchaseOrder(PurchaseState purchaseState, String notificationId, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		this.purchaseState = purchaseState;
		this.notificationId = notificationId;
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}
}

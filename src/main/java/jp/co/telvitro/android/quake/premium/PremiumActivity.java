/*
 * When the agree button is clicked, the activity asks the store for the premium item with a fresh
 * nonce. It passes the two strings the store returns to BillingVerifier.verifyPurchases, and sets
 * premium_purchased in the default shared preferences only when one of the verified orders is a
 * PURCHASED order for PRODUCT_ID. The request and the verification both run on the main thread,
 * which is why onCreate relaxes the thread policy.
 */
package jp.co.telvitro.android.quake.premium;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.AppStore;

import java.util.ArrayList;

import jp.co.telvitro.android.quake.util.CompatHelper;
import jp.twiple.android.quake.R;

/**
 * プレミアム(広告なし)の購入画面。The store's answer is verified by BillingVerifier; only a
 * verified purchase of the premium item is recorded.
 */
public class PremiumActivity extends Activity implements View.OnClickListener {
	static final String PRODUCT_ID = "premium";

	private TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The purchase is verified over the network from the click.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			// On versions above 9, the thread policy is relaxed so that the network work in
			// onClick is not rejected on the main thread.
			CompatHelper.permitAllThreadPolicy();
		}
		setContentView(R.layout.premium);
		text = (TextView) findViewById(R.id.text);
		text.setText(R.string.premium_message);
		((Button) findViewById(R.id.agree)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The store's answer is a two-element array, and both elements go to verifyPurchases in
		// the same order.
		String[] answer = AppStore.requestPurchase(this, PRODUCT_ID, BillingVerifier.generateNonce());
		ArrayList orders = BillingVerifier.verifyPurchases(this, answer[0], answer[1]);
		boolean purchased = false;
		// A null result counts as no purchase; the loop checks for null before reading the size.
		for (int i = 0; orders != null && i < orders.size(); i++) {
			PurchaseOrder order = (PurchaseOrder) orders.get(i);
			if (order.productId.equals(PRODUCT_ID) && order.purchaseState == PurchaseState.PURCHASED) {
				purchased = true;
			}
		}
		if (purchased) {
			// commit writes the flag at once. Nothing here ever resets it to false.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("premium_purchased", true).commit();
			text.setText(R.string.premium_purchased);
		} else {
			text.setText(R.string.premium_not_purchased);
		}
	}
}

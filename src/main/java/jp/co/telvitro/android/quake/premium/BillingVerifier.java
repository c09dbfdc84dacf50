/*
 * Checks signed purchase data before turning it into PurchaseOrder objects. generateNonce records
 * a random nonce, and verifyPurchases accepts only JSON whose "nonce" is in that record. It then
 * has a remote verify endpoint confirm the data and signature, and parses each order. The nonce
 * set is static, unsynchronized and shared by all callers, so a nonce stays in it from
 * generateNonce until a successful verifyPurchases or an explicit consumeNonce. Every failure path
 * returns null, never a partial list.
 */
package jp.co.telvitro.android.quake.premium;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.telvitro.android.quake.AppEnvironment;

/**
 * 課金処理の検証に関するクラス
 */
public final class BillingVerifier {
	private static final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Nonces handed out but not yet consumed; entries are autoboxed Long values, so contains and
	 * remove also receive long arguments.
	 */
	private static HashSet usedNonces = new HashSet();
	
	public static long generateNonce() {
		long nonce = secureRandom.nextLong();
		// The nonce is recorded before it is returned so that purchase data echoing it can later
		// be matched.
		usedNonces.add(nonce);
		return nonce;
	}
	
	public static ArrayList verifyPurchases(Context context, String data, String sig) {
		if (data == null) {
			Log.e("SeismicAlert", "data is null");
			return null;
		} else {
			Log.i("SeismicAlert", "signedData: " + data);
			String signedData = data;
			long nonce = 0;
			List orders = null;
			try {
				JSONObject object = new JSONObject(signedData);
				// optLong yields 0 when "nonce" is absent or not numeric, and 0 passes the check
				// only if generateNonce happened to record it.
				nonce = object.optLong("nonce");
				if (!usedNonces.contains(nonce)) {
					Log.w("SeismicAlert", "Nonce not found: " + nonce);
					return null;
				}
				orders = new ArrayList();
				JSONArray purchases = object.optJSONArray("orders");
				// A missing "orders" array counts as zero orders, so a verified response without
				// orders yields an empty list rather than null.
				int numOrders = (purchases == null) ? 0 : purchases.length();
				try {
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, AppEnvironment.getUserAgent(context));
					HttpPost httpPost = new HttpPost("https://auth.service.example" + "/billing/verify");
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("data", signedData));
					params.add(new BasicNameValuePair("sig", sig));
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse response = httpClient.execute(httpPost);
					int status = response.getStatusLine().getStatusCode();
					// A non-200 status, a network or parse exception, or a body whose "status" is
					// not "OK" all return before any order is parsed.
					if (status != HttpURLConnection.HTTP_OK) {
						Log.w("SeismicAlert", "Verify Server not resnponed normally.");
						return null;
					}
					String responseUnicode = EntityUtils.toString(response.getEntity());
					JSONObject jsonResult = new JSONObject(responseUnicode);
					String resultCode = jsonResult.getString("status");
					if (!resultCode.equals("OK")) {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}	
				// One malformed entry (missing purchaseState, productId or purchaseTime) discards
				// the whole batch by returning null.
				for (int i = 0; i < numOrders; i++) {
					try {
						JSONObject jElement = purchases.getJSONObject(i);
						PurchaseState state = PurchaseState.fromValue(jElement.getInt("purchaseState"));
						String productId = jElement.getString("productId");
						long purchaseTime = jElement.getLong("purchaseTime");
						String orderId = jElement.optString("orderId", "");
						String notifyId = null;
						if (jElement.has("notificationId")) {
							notifyId = jElement.getString("notificationId");
						}
						String payload = jElement.optString("developerPayload", null);
						PurchaseOrder order = new PurchaseOrder(state, notifyId, productId, orderId, purchaseTime, payload);
						orders.add(order);
					} catch (JSONException e) {
						Log.e("SeismicAlert", "JSON exception: ", e);
						return null;
					}
				}
			} catch (JSONException jsonex) {
				return null;
			}
			// Reached only when every step succeeded; each early return leaves the nonce in the
			// set.
			consumeNonce(nonce);
			return (ArrayList) orders;
		}
	}
	
	public static void consumeNonce(long nonce) {
		usedNonces.remove(nonce);
	}
}

/*
 * Encodes a latitude/longitude pair as a geohash by alternately halving the longitude and latitude
 * ranges, longitude first, and packing each five resulting bits into one character.
 */
package jp.co.telvitro.android.quake.util;

import android.util.Log;

/** 簡易 geohash エンコーダ */
public final class GeohashEncoder {

	private static final int[] BIT_VALUES = { 0x10, 0x8, 0x4, 0x2, 0x1 };
	private static final String ENCODE_TABLE = "0123456789bcdefghjkmnpqrstuvwxyz";

	/**
	 * 経緯度座標から Geohash を求める.
	 * 入力値の小数点以下の桁数の 2 倍 (最大 12 文字) の Geohash 値を取得する.
	 * 
	 * @param lat 緯度
	 * @param lng 経度
	 * @return Geohash
	 */
	public static String encode(double lat, double lng) {
		boolean isLon = true;
		int hashvalue = 0;
		int bitvalue = 0;
		StringBuffer geohash_buf = new StringBuffer();
		// Length is twice the larger count of digits after the decimal point in the two values'
		// string forms, capped at 12; for example, 35.68 and 139.7 give max(2, 1) * 2 = 4
		// characters.
		int precision = Math.min(Math.max(String.valueOf(lat).length() - (String.valueOf(lat).indexOf(".") + 1), String.valueOf(lng).length() - (String.valueOf(lng).indexOf(".") + 1)) * 2, 12);
		Log.d("Geohash", "Precision=" + String.valueOf(precision));
		
		double[] latrange = { -90, 90 };
		double[] lngrange = { -180, 180 };
		while (geohash_buf.length() < precision) {
			if (isLon) {
				double mid = (lngrange[0] + lngrange[1]) / 2;
				if (lng > mid) {
					hashvalue = hashvalue | BIT_VALUES[bitvalue];
					lngrange[0] = mid;
				} else {
					lngrange[1] = mid;
				}
			} else {
				double mid = (latrange[0] + latrange[1]) / 2;
				if (lat > mid) {
					hashvalue = hashvalue | BIT_VALUES[bitvalue];
					latrange[0] = mid;
				} else {
					latrange[1] = mid;
				}
			}
			isLon = !isLon;

			// After the fifth bit (index 4), the 0–31 value picks a character from ENCODE_TABLE,
			// and both counters reset for the next character.
			if (bitvalue < 4) {
				bitvalue++;
			} else {
				geohash_buf.append(ENCODE_TABLE.charAt(hashvalue));
				bitvalue = 0;
				hashvalue = 0;
			}
		}
		return geohash_buf.toString();
	}
}

/*
 * The constructor reads the whole area.csv into two in-memory lists, and this is the only place
 * they are filled. Every query then scans those lists and builds a fresh MatrixCursor, so callers
 * own and close the cursors. reverseGeocode finds the closest place by geodesic distance and then
 * looks up its prefecture for the label. After close empties the lists, the queries return empty
 * cursors and reverseGeocode returns null.
 */
package jp.co.telvitro.android.quake.model;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.telvitro.android.quake.model.vo.City;
import jp.co.telvitro.android.quake.model.vo.Pref;
import jp.co.telvitro.android.quake.util.DistanceCalculator;
import jp.co.telvitro.android.quake.util.GeohashEncoder;

/**
 * 地域データ。Prefectures and places are read from the area.csv asset: a "pref" line holds id
 * and names, a "city" line holds id, pref id, parent id (0 for a top-level place), names, lat
 * and lng. Cities come back in City.COLUMNS order.
 */
public final class AreaRepository {
	private final ArrayList prefs = new ArrayList();
	private final ArrayList cities = new ArrayList();

	public AreaRepository(Context context) {
		try {
			// Any failure, such as a missing asset, a short line or a bad number, is caught below
			// and ends the load. The lines read before the failure stay in the lists.
			BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("area.csv"), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// split(",") drops trailing empty fields, and names cannot contain commas. A line
				// with too few fields throws ArrayIndexOutOfBoundsException, which ends the load.
				// Lines with any other first field are skipped.
				String[] f = line.split(",");
				if (f[0].equals("pref")) {
					Pref pref = new Pref();
					pref.prefId = Integer.parseInt(f[1]);
					pref.nameJa = f[2];
					pref.nameEn = f[3];
					prefs.add(pref);
				} else if (f[0].equals("city")) {
					City city = new City();
					city.cityId = Integer.parseInt(f[1]);
					city.prefId = Integer.parseInt(f[2]);
					city.parentId = Integer.parseInt(f[3]);
					city.nameJa = f[4];
					city.nameEn = f[5];
					city.latitude = Double.parseDouble(f[6]);
					city.longitude = Double.parseDouble(f[7]);
					// The geohash is computed once here, so the cursors return it without encoding
					// again.
					city.geohash = GeohashEncoder.encode(city.latitude, city.longitude);
					cities.add(city);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Cursor getPrefs() {
		MatrixCursor cursor = new MatrixCursor(Pref.COLUMNS);
		for (int i = 0; i < prefs.size(); i++) {
			Pref p = (Pref) prefs.get(i);
			// Values must be added in Pref.COLUMNS order: id, Japanese name, English name.
			cursor.addRow(new Object[] { p.prefId, p.nameJa, p.nameEn });
		}
		return cursor;
	}

	/**
	 * The top-level places of a prefecture.
	 */
	public Cursor getCitiesByPref(int prefId) {
		return citiesWhere(prefId, 0);
	}

	/**
	 * The places under a place, such as the wards of a designated city.
	 */
	public Cursor getCitiesByParent(int parentId) {
		return citiesWhere(0, parentId);
	}

	private Cursor citiesWhere(int prefId, int parentId) {
		MatrixCursor cursor = new MatrixCursor(City.COLUMNS);
		for (int i = 0; i < cities.size(); i++) {
			City c = (City) cities.get(i);
			// prefId 0 acts as "any prefecture". For example, citiesWhere(13, 0) gives the
			// top-level places of prefecture 13, and citiesWhere(0, 130) gives every child of
			// place 130. So prefecture 0 itself can never be selected.
			if (c.parentId == parentId && (prefId == 0 || c.prefId == prefId)) {
				// districtId is not read from the CSV, so each row carries whatever value a new
				// City starts with.
				cursor.addRow(new Object[] { c.cityId, c.districtId, c.prefId, c.parentId, c.nameJa, c.nameEn,
						c.latitude, c.longitude, c.geohash });
			}
		}
		return cursor;
	}

	/**
	 * 座標から最も近い地名を返します。The prefecture and place name, in Japanese for a Japan
	 * locale, else in English; null when no place is known.
	 */
	public String reverseGeocode(double lat, double lng) {
		City nearest = null;
		// Starting from MAX_VALUE lets the first city always win the first comparison. Because the
		// test is strict, a tie keeps the city that comes earlier in the file.
		double best = Double.MAX_VALUE;
		for (int i = 0; i < cities.size(); i++) {
			City c = (City) cities.get(i);
			double d = DistanceCalculator.geodesicDistance(lat, lng, c.latitude, c.longitude);
			if (d < best) {
				best = d;
				nearest = c;
			}
		}
		if (nearest == null) {
			return null;
		}
		// Only exact equality with Locale.JAPAN (ja_JP) selects Japanese; a "ja" locale with no
		// country, or with another country, gets English.
		boolean ja = Locale.getDefault().equals(Locale.JAPAN);
		String name = ja ? nearest.nameJa : nearest.nameEn;
		for (int i = 0; i < prefs.size(); i++) {
			Pref p = (Pref) prefs.get(i);
			if (p.prefId == nearest.prefId) {
				// Japanese joins the names with no separator, and English puts the place first.
				// For example, place "Sendai" in prefecture "Miyagi" gives "Sendai, Miyagi".
				return ja ? p.nameJa + name : name + ", " + p.nameEn;
			}
		}
		// When the nearest place's prefecture id is not among the loaded prefectures, only the
		// place name is returned.
		return name;
	}

	public void close() {
		// Nothing reloads the lists afterwards, so the instance cannot be reused after close.
		prefs.clear();
		cities.clear();
	}
}

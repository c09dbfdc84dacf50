package jp.co.telvitro.android.quake.util;

/**
 * 大圏航法距離計算ヘルパークラス
 */
public final class DistanceCalculator {

	/**
	 * グローバル測地系、大圏航法における2地点間の距離を計算する.
	 * 
	 * @param lat0
	 *            地点1の緯度
	 * @param ln0
	 *            地点1の経度
	 * @param lat1
	 *            地点2の緯度
	 * @param ln1
	 *            地点2の経度
	 * @return 大圏航法における2地点間の距離(m)
	 */
	public static double geodesicDistance(double lat0, double ln0,
			double lat1, double ln1) {

		double a = 6378137.0;// 長半径
		// 離心率 (扁平率 1 / 298.257222101 より)
		double e = Math.sqrt(595.514444202) / 298.257222101;

		// Degrees to radians, as the trigonometric calls below require.
		lat0 = Math.PI * lat0 / 180;
		ln0 = Math.PI * ln0 / 180;
		lat1 = Math.PI * lat1 / 180;
		ln1 = Math.PI * ln1 / 180;
		// Radii of curvature are taken at the mean latitude only, so accuracy falls as the points
		// get farther apart.
		double my = (lat0 + lat1) / 2;

		double E = Math.sqrt(1 - Math.pow(e, 2) * Math.pow(Math.sin(my), 2));
		double MW = a * (1 - Math.pow(e, 2));
		double N = a / E;
		double MD = MW / Math.pow(E, 3);
		double ND = N;

		// North-south and east-west lengths combined by Pythagoras; one degree of latitude near 35
		// degrees gives about 111 km.
		double P1 = Math.pow((lat0 - lat1) * MD, 2);
		double P2 = Math.pow((ln0 - ln1) * (Math.cos(my) * ND), 2);

		return Math.sqrt(P1 + P2);
	}
}

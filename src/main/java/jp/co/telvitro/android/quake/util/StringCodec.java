package jp.co.telvitro.android.quake.util;

/** 文字列コーデック */
public final class StringCodec {

	/**
	 * 数値を Base62 文字列に変換する.
	 * [0-9] [a-z] [A-Z] の 62 文字で Base62 表記を求める
	 * 
	 * @param value 変換する数値
	 * @return Base62 フォーマット された文字列
	 */
	public static String toBase62(long value) {
		String source_table = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder buf = new StringBuilder();
		// Zero and negative values return an empty string, not "0".
		while (value > 0) {
			// Digits come out least significant first, so each is prepended; 125 gives "21".
			buf.insert(0, source_table.charAt((int) (value % 62)));
			value /= 62;
		}
		return buf.toString();
	}

	/**
	 * 配列の要素を区切り文字で連結する.
	 * 
	 * @param delimiter 区切り文字
	 * @param params 連結する要素
	 * @return 連結された文字列
	 */
	public static String join(String delimiter, String[] params)
	{   
		StringBuffer buffer = new StringBuffer();   
		for (String param : params)
		{   
			// Checks length, not position, so leading empty elements get no delimiter: {"", "a"}
			// gives "a".
			if (buffer.length() > 0)
			{   
				buffer.append(delimiter);   
			}   
			buffer.append(param);   
		}   
		return buffer.toString();   
	}
}

/*
 * Supplies push-connection endpoints and credentials for a numbered line, "gen" 1 to 4. Server
 * lists arrive as JSON, either through fetchServers or inside a token response. parseServers sorts
 * them by "type" into four lists with one shared expiry time. pickServer refreshes the lists once
 * that time has passed and picks an entry at random. getToken returns "signature token" from the
 * last successful requestToken, and fetchServerList separately reads a plain-text list for a line
 * and returns one random entry without touching the stored lists.
 */
package jp.co.telvitro.android.quake.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.telvitro.android.quake.AppEnvironment;

public final class PushAuthenticator {
	/** アプリケーションのコンテキスト */
	private Context context;
	/** PackageInfoインスタンス */
	private PackageInfo packageInfo = null;
	/** User-Agent文字列 */
	private String userAgent;
	/** 種別1のサーバーリスト */
	private List typeOneServers;
	/** 種別2のサーバーリスト */
	private List typeTwoServers;
	/**
	 * Lists for server types 3 and 4, filled by parseServers like the two lists above.
	 */
	private List typeThreeServers;
	private List typeFourServers;
	private int currentLine = 0;
	/** トークンの有効期限 */
	private long tokenExpiry = 0;
	/** サーバーリストの有効期限 */
	private long serversExpiry = 0;
	/** 現在のトークンの署名 */
	private String signature;
	/** 現在のトークン */
	private String token;

	/**
	 * If the package lookup fails, packageInfo stays null, and every requestToken call then
	 * returns false without a network request.
	 */
	PushAuthenticator(Context context) {
		this.context = context;
		PackageManager manager = this.context.getPackageManager();
		try {
			packageInfo = manager.getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
		userAgent = AppEnvironment.getUserAgent(this.context);
		typeOneServers = new ArrayList();
		typeTwoServers = new ArrayList();
		typeThreeServers = new ArrayList();
		typeFourServers = new ArrayList();
	}

	/**
	 * サーバーリストのJSONを解析する
	 * @param jobj サーバーリストのJSONObject
	 */
	private void parseServers(JSONObject jobj) {
		JSONArray jServers;
		try {
			jServers = jobj.getJSONArray("servers");
			// Both "servers" and "servers_expire" are read before anything is cleared, so a
			// response lacking either leaves the old lists and expiry as they were.
			serversExpiry = jobj.getLong("servers_expire");
			if (jServers == null) {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Lists are cleared only after both fields parsed; elements with an unknown type or a bad
		// shape are skipped, so a list can end up empty.
		typeOneServers.clear();
		typeTwoServers.clear();
		typeThreeServers.clear();
		typeFourServers.clear();
		for (int i = 0; i < jServers.length(); i++) {
			try {
				String server = jServers.getJSONObject(i).getString("server");
				// The element is fetched again for "type"; a missing "type" throws and skips this
				// entry even though "server" was read.
				switch (jServers.getJSONObject(i).getInt("type")) {
					case 1:
						typeOneServers.add(server);
						break;
					case 2:
						typeTwoServers.add(server);
						break;
					case 3:
						typeThreeServers.add(server);
						break;
					case 4:
						typeFourServers.add(server);
						break;
					default:
						// 無視する
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * サーバーリストをサーバーに要求する
	 * @return 要求が成功したかを表すboolean値
	 */
	private boolean fetchServers() {
		Log.d("PushAuthenticator", "requesting servers");
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		try {
			HttpGet httpGet = new HttpGet("https://auth.service.example" + "/push/servers");
			HttpResponse response = httpClient.execute(httpGet);
			String responseUnicode = EntityUtils.toString(response.getEntity());
			JSONObject jobj = new JSONObject(responseUnicode);
			// A non-"OK" status or any exception leaves the current lists and serversExpiry
			// untouched, and false makes pickServer return null.
			if (!jobj.getString("status").equals("OK")) {
				return false;
			}
			parseServers(jobj);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * トークンを要求する
	 * @return 要求が成功したかを表すboolean値
	 */
	private boolean requestToken(int gen) {
		if (packageInfo == null) {
			return false;
		}
		Log.d("PushAuthenticator", "requesting token");
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		// The line number, package name and version name are concatenated into the query string
		// without URL encoding.
		String url = "https://auth.service.example/push/dispatch?line=" + gen + "&app="
				+ packageInfo.packageName + "&version=" + packageInfo.versionName;
		AppEnvironment.isFletsApp(context);
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			String responseUnicode = EntityUtils.toString(response.getEntity());
			JSONObject jobj = new JSONObject(responseUnicode);
			if (!jobj.getString("status").equals("OK")) {
				Log.w("PushAuthenticator", "getToken result error");
				return false;
			}
			// Token and signature are stored before parseServers, which may also refresh the
			// server lists from the same response.
			this.token = jobj.getString("token");
			this.signature = jobj.getString("sig");
			parseServers(jobj);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * サーバーリストからサーバーのアドレスをランダムに選択して返す
	 * @return サーバーのアドレス
	 */
	public final String pickServer(int gen) {
		// serversExpiry starts at 0, so the first call always fetches; the expiry is compared with
		// current epoch milliseconds.
		if (new Date().getTime() > serversExpiry) {
			if (!fetchServers()) {
				return null;
			}
		}
		List<String> targetList = null;
		switch (gen) {
			case 1:
				targetList = typeOneServers;
				break;
			case 2:
				targetList = typeTwoServers;
				break;
			case 3:
				targetList = typeThreeServers;
				break;
			case 4:
				targetList = typeFourServers;
				break;
			default:
				break;
		}
		// An unknown gen or an empty list resets serversExpiry to 0, so the next call fetches the
		// list again.
		if (targetList == null || targetList.size() == 0) {
			serversExpiry = 0;
			return null;
		}
		String result = null;
		try {
			// nextInt(size) gives an index in [0, size), so with three servers each is returned
			// with equal chance.
			result = targetList.get(new Random().nextInt(targetList.size()));
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * サーバー認証用のトークンを取得する
	 * @return 取得したトークン
	 */
	public final String getToken(int gen) {
		Date date = new Date();
		long now = date.getTime();
		// トークンを更新
		if (now > tokenExpiry) {
			// On a failed request this returns null, but the previous token and signature fields
			// are kept.
			if (requestToken(gen)) {
				// The credential string is the signature, one space, then the token.
				return signature + " " + token;
			} else {
				return null;
			}
		} else {
			return signature + " " + token;
		}
	}

	public final String fetchServerList(int gen) {
		String urlstring = null;
		switch (gen) {
			case 1:
				urlstring = "https://api.feed.example/servers.txt";
				break;
			case 2:
				urlstring =  "https://api.feed.example/servers_sp.txt";
				break;
			default:
				urlstring =  "https://api.feed.example/servers_default.txt";
				break;
		}
		String[] servers = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, AppEnvironment.getUserAgent(context));
			HttpGet httpGet = new HttpGet(urlstring);
			HttpResponse response = httpClient.execute(httpGet);
			// A non-200 status is treated like an empty result and ends in null.
			if (response.getStatusLine().getStatusCode() != 200) {
				servers = null;
			} else {
				String responseUnicode = EntityUtils.toString(response.getEntity());
				responseUnicode = responseUnicode.trim();
				// The body is trimmed and split on LF or CRLF; an empty body yields one empty
				// string, which is then returned as the chosen server.
				servers = responseUnicode.split("\r?\n");
			}
		} catch (Exception e) {
			Log.w("PushAuthenticator", "can't fetch server list (" + e.getMessage() + ")");
			return null;
		}
		if (servers == null || servers.length == 0) {
			return null;
		} else {
			return servers[new Random().nextInt(servers.length)];
		}
	}
}

// Stand-in for the app's own HTTP backend, which cannot be reached here: a small server on 127.0.0.1 (free port).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import dormerix.shifttable.cipher.ParamCodec;

/**
 * Keeps accounts, friend relations, shifts and holiday sets (loaded from the data file
 * stubs/stub/holidays.tsv, with the update server's latest version and notice), answering every request from
 * that state. Cloud and holiday calls are encoded with the app's own cipher.ParamCodec. Started by the start
 * command and by the tests (Host.server()); `main` starts it and prints its URL.
 */
public class BackendServer {
	static final String CLOUD_KEY = "ShiftCalendar";
	static final String HOLIDAY_KEY = "PARAM_KEY_PLACEHOLDER";
	static final String DATA = "stubs/stub/holidays.tsv";

	/** Update server state: latest version code, its message, "sa" (0 = ad free); server status 1, or 2 with a notice. */
	public volatile int latestVersion, adSetting = 1, serverStatus = 1, statusHour;
	public volatile String latestMessage = "", statusMessage = "";
	/** When set (e.g. "updateapp" for clients too old, "error" while down), every cloud and holiday call answers it. */
	public volatile String refusal;

	final Map<String, String[]> accounts = new LinkedHashMap<>(); // email -> userid, nickname, type
	final List<String[]> relations = new ArrayList<>(); // userid1, userid2, friendtype1, friendtype2
	final Map<String, TreeMap<String, String[]>> shifts = new HashMap<>(); // userid -> date/cid -> name, color, date, cid
	final List<String[]> sets = new ArrayList<>(); // hid, udate, year, iconsrc, language, country, ename, lname
	final Map<String, List<String[]>> days = new HashMap<>(); // hid -> date, name
	private HttpServer http;

	public static BackendServer start() {
		try {
			BackendServer s = new BackendServer();
			s.load(new File(DATA));
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			s.http.createContext("/", s::handle);
			s.http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-stub");
				t.setDaemon(true);
				return t;
			}));
			s.http.start();
			return s;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(start().url());
		Thread.currentThread().join();
	}

	void load(File file) throws Exception {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (line.startsWith("set\t"))
				sets.add(java.util.Arrays.copyOfRange(f, 1, 9));
			else if (line.startsWith("day\t"))
				days.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] { f[2], f[3] });
			else if (line.startsWith("latest\t")) {
				latestVersion = Integer.parseInt(f[1]);
				latestMessage = f[2];
				adSetting = Integer.parseInt(f[3]);
			} else if (line.startsWith("status\t")) {
				serverStatus = Integer.parseInt(f[1]);
				statusMessage = f.length > 2 ? f[2] : "";
				statusHour = f.length > 3 ? Integer.parseInt(f[3]) : 0;
			}
		}
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			String body = read(ex.getRequestBody());
			String reply;
			if (path.startsWith("/v2/")) {
				String key = path.startsWith("/v2/holiday_") ? HOLIDAY_KEY : CLOUD_KEY;
				String params = form(body).getOrDefault("params", "");
				JSONObject answer;
				try {
					JSONObject in = new JSONObject(params.isEmpty() ? "{}" : ParamCodec.decrypt(key, params));
					answer = refusal != null ? status(refusal) : answer(path.substring(4), in);
				} catch (Exception e) {
					answer = status("error");
				}
				reply = ParamCodec.encrypt(key, answer.toString());
			} else if (path.equals("/shift.php"))
				reply = (refusal != null ? status(refusal) : upload(query)).toString();
			else if (path.equals("/latest"))
				reply = new JSONObject().put("ver", "" + latestVersion).put("msg", latestMessage).put("sa", "" + adSetting)
						.toString();
			else if (path.equals("/status")) {
				JSONObject o = status("" + serverStatus);
				if (serverStatus != 1)
					o.put("msg", statusMessage).put("hour", statusHour);
				reply = o.toString();
			} else {
				send(ex, 404, "");
				return;
			}
			send(ex, 200, reply);
		} catch (Exception e) {
			send(ex, 500, "");
		}
	}

	private synchronized JSONObject answer(String call, JSONObject in) throws Exception {
		switch (call) {
		case "account_retrieve.php": {
			String[] a = accounts.get(in.getString("email"));
			if (a == null)
				return status("notexist");
			return status("ok").put("account", new JSONObject().put("userid", a[0]).put("nickname", a[1]).put("type", a[2]));
		}
		case "account_create.php": {
			String email = in.getString("email"), userid = in.getString("userid");
			if (accounts.containsKey(email))
				return status("existing");
			if (account(userid) != null)
				return status("idbeenused");
			accounts.put(email, new String[] { userid, in.optString("nickname"), "1" });
			return status("ok");
		}
		case "account_update.php": {
			String[] a = accounts.get(in.getString("email"));
			if (a == null)
				return status("notexist");
			a[1] = in.getString("nickname");
			return status("ok");
		}
		case "account_getnickname.php": {
			String[] a = account(in.getString("userid"));
			return a == null ? status("notexist") : status("ok").put("nickname", a[1]);
		}
		case "friend_retrieve.php": {
			String me = in.getString("userid1");
			JSONArray list = new JSONArray();
			for (String[] r : relations)
				if (r[0].equals(me) || r[1].equals(me))
					list.put(new JSONObject().put("userid1", r[0]).put("userid2", r[1]).put("friendtype1", r[2])
							.put("friendtype2", r[3]));
			return status("ok").put("friends", list);
		}
		case "friend_search.php": {
			String searched = in.getString("userid1"), me = in.getString("userid2");
			if (account(searched) == null)
				return status("nosuchuser");
			String[] r = relation(searched, me);
			if (r == null)
				return status("norelation");
			return status("hasrelation").put("relation",
					new JSONObject().put("userid1", r[0]).put("userid2", r[1]).put("type1", r[2]).put("type2", r[3]));
		}
		case "friend_update.php": {
			String u1 = in.getString("userid1"), u2 = in.getString("userid2");
			if (account(u1) == null || account(u2) == null)
				return status("error");
			String[] r = relation(u1, u2);
			if (r != null)
				relations.remove(r);
			relations.add(new String[] { u1, u2, in.getString("friendtype1"), in.getString("friendtype2") });
			return status("ok");
		}
		case "shift_retrieve.php": {
			JSONArray list = new JSONArray();
			for (String[] s : shifts.getOrDefault(in.getString("userid"), new TreeMap<>()).values())
				list.put(new JSONObject().put("shiftname", s[0]).put("color", s[1]).put("date", s[2]).put("cid", s[3]));
			return status("ok").put("shifts", list);
		}
		case "holiday_list_2019.php":
		case "holiday_country_2019.php": {
			String country = in.optString("country", null);
			JSONArray list = new JSONArray();
			for (String[] h : sets)
				if (country == null || h[5].equalsIgnoreCase(country))
					list.put(new JSONObject().put("hid", Integer.parseInt(h[0])).put("udate", Integer.parseInt(h[1]))
							.put("year", Integer.parseInt(h[2])).put("iconsrc", h[3]).put("language", h[4])
							.put("country", h[5]).put("ename", h[6]).put("lname", h[7]));
			return status("ok").put("hlist", list);
		}
		case "holiday_retrieve.php": {
			List<String[]> list = days.get(in.getString("hid"));
			if (list == null)
				return status("error");
			JSONArray out = new JSONArray();
			for (String[] d : list)
				out.put(new JSONObject().put("date", Integer.parseInt(d[0])).put("name", d[1]));
			return status("ok").put("holidays", out);
		}
		}
		return status("error");
	}

	/** shift.php: insert/update a record keyed by (userid, date, cid), or clear a user's records before a date. */
	private synchronized JSONObject upload(Map<String, String> q) {
		String user = q.get("userid"), action = q.getOrDefault("action", "");
		if (user == null || account(user) == null)
			return status("error");
		TreeMap<String, String[]> mine = shifts.computeIfAbsent(user, k -> new TreeMap<>());
		if (action.equals("clearolddata")) {
			String before = q.get("cleardate");
			mine.headMap(before).clear();
			return status("ok");
		}
		if (!action.equals("insert") && !action.equals("update"))
			return status("error");
		String date = q.get("date"), cid = q.getOrDefault("cid", "1");
		mine.put(date + "/" + cid, new String[] { q.get("shiftname"), q.get("color"), date, cid });
		return status("ok");
	}

	private String[] account(String userid) {
		for (String[] a : accounts.values())
			if (a[0].equals(userid))
				return a;
		return null;
	}

	private String[] relation(String a, String b) {
		for (String[] r : relations)
			if ((r[0].equals(a) && r[1].equals(b)) || (r[0].equals(b) && r[1].equals(a)))
				return r;
		return null;
	}

	private static JSONObject status(String s) {
		try {
			return new JSONObject().put("status", s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String s) throws Exception {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange ex, int code, String body) {
		try {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		} catch (Exception e) {
		} finally {
			ex.close();
		}
	}
}

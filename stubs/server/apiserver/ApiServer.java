/*
 * Stand-in for the app's server (http://api.example/, https://api.service.example/ and the files they serve), which
 * can't be had here. A small working replacement: all its state is in memory (its own video catalogue, plus the
 * accounts, orders, recharge cards and feedback that calls and a test's own hooks make); every answer comes from that
 * state and from what the call sends. The test runner and the start launcher start it with ApiServer.start():
 * http on 127.0.0.1:80, https on 127.0.0.1:443; stubs/hosts points the app's host names at 127.0.0.1.
 */
package apiserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

public class ApiServer {
	static final String BASE = "http://api.example/files/";
	static class Video { int id, type, size; String name, duration; boolean free; }
	static class Account { String password; boolean used, vip; Set<Integer> groups = new HashSet<>(); }
	static class Order { String cardno; int number; boolean paid, made; List<String> accounts = new ArrayList<>(); }
	static class Card { String password; boolean vip, used; }

	static final List<Video> VIDEOS = new ArrayList<>();
	static {
		// name,duration; the first two are free (group 1), then groups 2 and 3 of five each.
		String[] v = ("心肺复苏,04:10;海姆立克急救法,02:30;止血包扎,03:05;骨折固定,03:40;烧烫伤处理,02:15;鼻出血处理,01:50;"
				+ "异物入眼,02:05;溺水急救,03:25;中暑急救,02:40;触电急救,02:55;犬咬伤处理,02:20;蜂蜇伤处理,01:45").split(";");
		for (int i = 0; i < v.length; i++) {
			Video x = new Video();
			x.id = i + 1; x.name = v[i].split(",")[0]; x.duration = v[i].split(",")[1];
			x.free = i < 2; x.type = i < 2 ? 1 : i < 7 ? 2 : 3; x.size = 250000 + x.id * 21000;
			VIDEOS.add(x);
		}
	}
	static final Map<String, Account> accounts = new HashMap<>();
	static final Map<String, Order> orders = new HashMap<>();
	static final Map<String, Card> cards = new HashMap<>();
	static final List<String> feedbacks = new ArrayList<>();
	static final Random random = new SecureRandom();
	static KeyPair keys;
	static ApiServer running;

	public static synchronized ApiServer start() throws Exception {
		if (running != null) return running;
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", ApiServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}));
		}
		// Started from a daemon thread, whose daemon state the servers' dispatcher threads inherit: no server thread
		// keeps the JVM alive.
		Thread t = new Thread(() -> { http.start(); https.start(); });
		t.setDaemon(true);
		t.start();
		t.join();
		return running = new ApiServer();
	}

	// Test hooks: a test's own calls.
	public static synchronized void addAccount(String cardno, String password) {
		accounts.put(cardno, new Account());
		accounts.get(cardno).password = password;
	}

	public static synchronized void addRechargeCard(String chargecardno, String password, boolean vip) {
		Card c = new Card();
		c.password = password; c.vip = vip;
		cards.put(chargecardno, c);
	}

	public static synchronized void reset() {
		accounts.clear(); orders.clear(); cards.clear(); feedbacks.clear();
	}

	public static synchronized List<String> feedbacks() {
		return new ArrayList<>(feedbacks);
	}

	static void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			if (path.startsWith("/api/")) {
				String s;
				Map<String, String> p = params(x);
				synchronized (ApiServer.class) {
					try {
						s = api(path.substring(5), p).toString();
					} catch (Exception e) { // a missing or malformed argument
						s = fail("请求参数有误").toString();
					}
				}
				x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
				send(x, s.getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/files/img/[^/]+\\.png")) {
				x.getResponseHeaders().set("Content-Type", "image/png");
				send(x, png(path.hashCode() & 0x7f7f7f | 0x404040));
			} else if (video(path) != null) {
				Video v = video(path);
				byte[] b = new byte[v.size];
				for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + v.id);
				x.getResponseHeaders().set("Content-Type", "video/mp4");
				send(x, b);
			} else if (path.matches("/files/app/[^/]+\\.apk")) {
				byte[] b = new byte[64 * 1024];
				new Random(path.hashCode()).nextBytes(b);
				x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
				send(x, b);
			} else {
				x.sendResponseHeaders(404, -1);
			}
		} finally {
			x.close();
		}
	}

	/** Sends b, or its rest from N for "Range: bytes=N-" (206). */
	static void send(HttpExchange x, byte[] b) throws IOException {
		String range = x.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : -1;
		if (from >= b.length) {
			x.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			x.sendResponseHeaders(416, -1);
			return;
		}
		if (from >= 0) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
		int n = b.length - Math.max(from, 0);
		x.sendResponseHeaders(from >= 0 ? 206 : 200, n);
		x.getResponseBody().write(b, Math.max(from, 0), n);
	}

	/** Query string and form body; where a name repeats, its first non-empty value counts. */
	static Map<String, String> params(HttpExchange x) throws IOException {
		Map<String, String> m = new HashMap<>();
		String q = x.getRequestURI().getRawQuery();
		String all = (q == null ? "" : q) + "&" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String kv : all.split("&")) {
			String[] p = kv.split("=", 2);
			if (p.length == 2 && !p[1].isEmpty()) m.putIfAbsent(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
		}
		return m;
	}

	static Object api(String call, Map<String, String> p) throws Exception {
		String cardno = p.getOrDefault("cardno", "");
		Account me = accounts.get(cardno);
		switch (call) {
		case "getmainpager": {
			List<Object> list = new ArrayList<>();
			for (int i = 1; i <= 3; i++) list.add(o("imgurl", BASE + "img/banner" + i + ".png"));
			return ok("", o("list", list));
		}
		case "getvideolist": {
			List<Object> list = new ArrayList<>();
			for (Video v : VIDEOS)
				list.add(o("jijuid", v.id, "jijuname", v.name, "jijiusummary", "<p>动画演示<b>" + v.name + "</b>的正确步骤。</p><p>遇到紧急情况请先拨打<b>120</b>。</p>",
						"jijiuvideo", BASE + "video/" + v.id + ".mp4", "jijiuduration", v.duration, "jijiuimg", BASE + "img/video" + v.id + ".png",
						"jijiuisfree", watchable(me, v) ? 2 : 1, "jijiusize", v.size, "jijiuOrder", v.id, "jijiuType", v.type));
			return ok("", o("rowcount", list.size(), "list", list));
		}
		case "login": {
			Account a = accounts.get(p.getOrDefault("username", ""));
			if (a == null || !md5(md5(a.password)).equals(p.get("password"))) return fail("账号或密码错误");
			a.used = true;
			int free = 0;
			for (Video v : VIDEOS) if (watchable(a, v)) free++;
			return ok("登录成功", o("authorization", UUID.randomUUID().toString().replace("-", ""), "ver", 1, "numall", VIDEOS.size(),
					"isvip", a.vip ? 1 : 0, "jump", 1, "numfree", free));
		}
		case "getprice":
			return ok("", o("saleprice", "25.00", "price", "30.00"));
		case "orderinfo": {
			Order o = new Order();
			o.number = Integer.parseInt(p.get("number"));
			o.cardno = cardno;
			orders.putIfAbsent(p.get("orderid"), o);
			return ok("订单已提交", o());
		}
		case "sign": {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(keys.getPrivate());
			s.update(URLDecoder.decode(p.get("content"), "GBK").getBytes(StandardCharsets.UTF_8));
			return ok("", o("signedcontent", Base64.getEncoder().encodeToString(s.sign())));
		}
		case "checksign": {
			// The payment app's answer: resultStatus={9000};memo={...};result={<content>&sign="<signature>"&sign_type=...}
			String answer = URLDecoder.decode(p.get("sign"), "GBK"), content = p.get("content");
			Order o = orders.get(between(content, "out_trade_no=\"", "\""));
			String result = answer.substring(answer.indexOf("result={") + 8);
			if (o == null || !answer.startsWith("resultStatus={9000}") || !result.startsWith(content + "&sign=\"")) return fail("支付验证失败");
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(keys.getPublic());
			s.update(content.getBytes(StandardCharsets.UTF_8));
			if (!s.verify(Base64.getDecoder().decode(URLDecoder.decode(between(result, "&sign=\"", "\""), "UTF-8")))) return fail("支付验证失败");
			o.paid = true;
			return ok("支付成功", o());
		}
		case "alipaysuccessnotify": {
			Order o = orders.get(p.getOrDefault("orderid", ""));
			if (o == null || !o.paid) return fail("订单未支付");
			for (int i = 0; !o.made && i < o.number; i++) {
				String no;
				do no = digits(10); while (accounts.containsKey(no));
				addAccount(no, digits(6));
				o.accounts.add(no);
			}
			o.made = true;
			return ok("订单已记录", o());
		}
		case "upgradecardno":
			for (Order o : orders.values())
				if (me != null && o.paid && cardno.equals(o.cardno)) {
					me.vip = true;
					return ok("升级成功", o());
				}
			return fail("未找到该账号的已支付订单");
		case "getaccount": {
			Order o = orders.get(p.getOrDefault("order", ""));
			if (o == null || o.accounts.isEmpty()) return fail("订单尚未支付");
			String no = o.accounts.get(0);
			return ok("", o("cardno", no, "password", accounts.get(no).password));
		}
		case "chargegroup": {
			Card c = cards.get(p.getOrDefault("chargecardno", ""));
			if (me == null) return fail("请先登录");
			if (c == null || !c.password.equals(p.get("password"))) return fail("充值卡号或密码错误");
			if (c.used) return fail("该充值卡已被使用");
			int group = Integer.parseInt(p.getOrDefault("group", "0"));
			if (!c.vip && VIDEOS.stream().noneMatch(v -> !v.free && v.type == group)) return fail("请选择要充值的视频");
			c.used = true;
			if (c.vip) {
				me.vip = true;
				return o("success", "2", "message", "充值成功，您已成为VIP用户", "result", o());
			}
			me.groups.add(group);
			return ok("充值成功，已解锁该组视频", o());
		}
		case "getcccountlist": {
			String user = p.getOrDefault("userId", "");
			List<Object> list = new ArrayList<>();
			for (Order o : orders.values())
				if (o.paid && !user.isEmpty() && user.equals(o.cardno))
					for (String no : o.accounts)
						list.add(o("cardno", des(no), "password", des(accounts.get(no).password), "isused", accounts.get(no).used ? "1" : "0"));
			return ok("", o("list", list));
		}
		case "feedback":
			if (p.getOrDefault("content", "").trim().isEmpty()) return fail("请输入反馈内容");
			feedbacks.add(p.get("content"));
			return ok("感谢您的反馈", o());
		case "getexpertlist": {
			String[][] e = { { "张建华", "急诊科主任医师", "从事院前急救工作二十余年，擅长心肺复苏与创伤救治。" },
					{ "李晓梅", "急救中心副主任护师", "长期开展社区急救培训，擅长止血包扎与骨折固定。" },
					{ "王志强", "儿科急救专家", "专注儿童意外伤害的预防与现场处置。" } };
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < e.length; i++)
				list.add(o("expertname", e[i][0], "experttitle", e[i][1], "expertintro", e[i][2], "expertimg", BASE + "img/expert" + (i + 1) + ".png"));
			return o("success", "1", "message", "", "list", list);
		}
		}
		return fail("未知请求");
	}

	static boolean watchable(Account a, Video v) {
		return v.free || a != null && (a.vip || a.groups.contains(v.type));
	}

	/** The video of a path /files/video/<id>.mp4, or null. */
	static Video video(String path) {
		for (Video v : VIDEOS) if (path.equals("/files/video/" + v.id + ".mp4")) return v;
		return null;
	}

	static String between(String s, String from, String to) {
		int i = s.indexOf(from) + from.length();
		return s.substring(i, s.indexOf(to, i));
	}

	static String digits(int n) {
		StringBuilder b = new StringBuilder().append(1 + random.nextInt(9));
		while (b.length() < n) b.append(random.nextInt(10));
		return b.toString();
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte d : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", d));
		return b.toString();
	}

	/** 3DES as the app's ECB3Des (contract 1). */
	static String des(String s) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("garredor-emergency-3des!".getBytes(StandardCharsets.UTF_8), "DESede"));
		return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
	}

	static Object ok(String message, Object result) {
		return o("success", "1", "message", message, "result", result);
	}

	static Object fail(String message) {
		return o("success", "0", "message", message, "result", o());
	}

	/** A JSON object of name/value pairs: a String value is quoted, a List becomes an array, anything else is written as it is. */
	static StringBuilder o(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "," : "").append(json(kv[i])).append(':').append(json(kv[i + 1]));
		return b.append('}');
	}

	static String json(Object v) {
		if (v instanceof List) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object e : (List<?>) v) j.add(json(e));
			return j.toString();
		}
		if (!(v instanceof String)) return String.valueOf(v);
		StringBuilder b = new StringBuilder("\"");
		for (char c : ((String) v).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	/** A 160x90 PNG of one colour. */
	static byte[] png(int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < 90; y++) {
			raw.write(0);
			for (int x = 0; x < 160; x++) raw.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater())) { raw.writeTo(d); }
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(160).putInt(90).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] td = ByteBuffer.allocate(4 + data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).array();
		CRC32 crc = new CRC32();
		crc.update(td);
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.write(td);
		d.writeInt((int) crc.getValue());
	}
}

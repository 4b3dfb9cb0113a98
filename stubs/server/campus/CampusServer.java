/*
 * 校园地图服务器和纠偏服务器的替身（真正的服务器在这里无法访问），只用JDK。
 * 它按stubs/hosts把map.campus.example、map.university.example和offset.example都接在本机80端口上，
 * 从旁边data/里的小数据文件回答应用用到的请求：
 *   POST /mapweb/login!checkVersionForPhone.do            版本检查（新版本号、版本名可在启动时指定）
 *   POST /mapweb/map/mapHotspot!listForPhoneByType.do     按类型列出热点
 *   POST /mapweb/map/mapOrgan!listForPhone.do             按名称分页（每页20条）搜索单位
 *   GET  /mapweb/lzdxmap.apk、/mapweb/ldmapdata/*         下载文件
 *   GET  /goffset/goffset1.php?lat=&lon=                  WGS-84坐标换算为GCJ-02坐标
 * 在项目根目录运行：java stubs/server/campus/CampusServer.java [新版本号 新版本名]
 */
package campus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class CampusServer {
	private static final Path DATA = Paths.get("stubs", "server", "data");
	private static final Path FILES = DATA.resolve("mapweb");
	private static final int PAGE_SIZE = 20;
	private static HttpServer server;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 1, args.length > 1 ? args[1] : "1.0");
		System.out.println("CampusServer listening on port 80");
	}

	/** 在80端口启动（已启动的先停掉），版本检查答复给定的应用新版本 */
	public static synchronized void start(int newVerCode, String newVerName) throws IOException {
		stop();
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, newVerCode, newVerName);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange, int newVerCode, String newVerName) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/goffset/goffset1.php")) {
			Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
			double[] p = wgs84ToGcj02(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
			send(exchange, 200, "text/plain", (p[0] + "," + p[1]).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/mapweb/login!checkVersionForPhone.do")) {
			sendJson(exchange, "{\"success\":true,\"newVerCode\":" + newVerCode + ",\"newVerName\":" + quote(newVerName)
					+ ",\"newMapVerCode\":" + mapVerCode() + "}");
		} else if (path.equals("/mapweb/map/mapHotspot!listForPhoneByType.do")) {
			String spotType = readForm(exchange).getOrDefault("mapHotspot.spotType", "");
			List<String> types = Arrays.asList(spotType.replace("'", "").split(","));
			StringBuilder results = new StringBuilder();
			for (String[] row : table("hotspots.tsv")) {
				if (types.contains(row[0])) {
					append(results, new String[] {"spotType", "title", "centerX", "centerY", "centerX1", "centerY1"}, row);
				}
			}
			sendJson(exchange, "{\"success\":true,\"results\":[" + results + "]}");
		} else if (path.equals("/mapweb/map/mapOrgan!listForPhone.do")) {
			Map<String, String> form = readForm(exchange);
			int start = Integer.parseInt(form.getOrDefault("start", "0"));
			String name = form.getOrDefault("mapOrgan.organName", "");
			List<String[]> found = new ArrayList<String[]>();
			for (String[] row : table("units.tsv")) {
				if (row[1].contains(name)) {
					found.add(row);
				}
			}
			StringBuilder results = new StringBuilder();
			for (String[] row : found.subList(Math.min(start, found.size()), Math.min(start + PAGE_SIZE, found.size()))) {
				append(results, new String[] {"typeCodeName", "organName", "organAddress", "centerX", "centerY", "centerX1", "centerY1", "markerType"}, row);
			}
			sendJson(exchange, "{\"success\":true,\"totalCount\":" + found.size() + ",\"results\":[" + results + "]}");
		} else if (path.startsWith("/mapweb/") && Files.isRegularFile(FILES.resolve(path.substring(8)))) {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(FILES.resolve(path.substring(8))));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** 提供下载的地图数据的版本号 */
	private static String mapVerCode() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(FILES.resolve("ldmapdata/ver.properties"))) {
			properties.load(in);
		}
		return properties.getProperty("mapVerCode");
	}

	/** 制表符分隔的数据文件，跳过首行的列名 */
	private static List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		List<String> lines = Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isEmpty()) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	private static void append(StringBuilder json, String[] names, String[] values) {
		json.append(json.length() > 0 ? ",{" : "{");
		for (int i = 0; i < names.length; i++) {
			json.append(i > 0 ? "," : "").append(quote(names[i])).append(':').append(quote(values[i]));
		}
		json.append('}');
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		return parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void sendJson(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** WGS-84坐标换算为GCJ-02坐标，中国境外的点原样返回 */
	static double[] wgs84ToGcj02(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[] {lat, lon};
		}
		double a = 6378245.0;
		double ee = 0.00669342162296594323;
		double x = lon - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] {lat + dLat, lon + dLon};
	}
}

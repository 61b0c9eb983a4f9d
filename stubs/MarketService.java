/*
 * Stand-in for the app's web service (POST /Account/androidapi.aspx, a form with Level and its
 * fields), which can't be reached from here. A small server on the JDK's com.sun.net.httpserver
 * that answers every Level the app sends from the rows of market-data.txt beside it, and keeps
 * registrations in memory. It speaks HTTPS, as the app's URLs have it, with a key and certificate for
 * the app's host names that it makes once with the JDK's keytool (target/stub-tls.p12); the tests'
 * JVM trusts that file. The tests start it; alone, from the project's root:
 *   java stubs/MarketService.java [port]      (port 443 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MarketService {
	static final Path DATA = Path.of("stubs", "market-data.txt");
	static final Path KEYS = Path.of("target", "stub-tls.p12");
	static final String PASSWORD = "marketrates";
	/** The registrations stored by Level=user, each the form as it was posted. */
	public static final List<Map<String, String>> users = new CopyOnWriteArrayList<Map<String, String>>();
	static final List<String[]> rows = new ArrayList<String[]>();
	static HttpsServer server;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
		System.out.println("Market service stand-in on port " + server.getAddress().getPort());
	}

	/** Starts the server on the loopback address, once; a second call finds it running. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		rows.clear();
		for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/Account/androidapi.aspx", MarketService::handle);
		server.start();
	}

	/** The server's TLS context, from the key that keytool makes for the app's host names when there is none. */
	static SSLContext tls() throws IOException {
		try {
			if (!Files.exists(KEYS)) {
				Files.createDirectories(KEYS.getParent());
				Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
						"-genkeypair", "-keystore", KEYS.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
						"-alias", "stub", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=marketrates.example",
						"-ext", "SAN=dns:dackkms.gov.in,dns:api.example,dns:marketrates.example,dns:localhost")
						.inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool could not make " + KEYS);
				}
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(KEYS)) {
				store.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String level = form.getOrDefault("Level", "");
		byte[] reply = answer(level, form).getBytes(StandardCharsets.UTF_8);
		boolean text = level.equals("price") || level.equals("user");
		exchange.getResponseHeaders().set("Content-Type", (text ? "text/plain" : "application/json") + "; charset=utf-8");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	static String answer(String level, Map<String, String> form) throws IOException {
		String code = form.getOrDefault("Code", "");
		StringBuilder json = new StringBuilder("[");
		switch (level) {
		case "state":
			for (String[] state : rows("state")) {
				item(json, "Name", state[2], "Code", state[1]);
			}
			break;
		case "district":
			for (String[] district : rows("district")) {
				if (district[2].equals(code)) {
					item(json, "Name", district[3], "Code", district[1]);
				}
			}
			break;
		case "districtmandi":
			for (String[] mandi : rows("mandi")) {
				if (mandi[2].equals(code)) {
					item(json, "mandinm", mandi[3], "mandicd", mandi[1]);
				}
			}
			break;
		case "latlongmandi":
			double latitude = Double.parseDouble(form.get("Latitude"));
			double longitude = Double.parseDouble(form.get("Longitude"));
			double radius = Double.parseDouble(form.get("Radius"));
			List<Object[]> near = new ArrayList<Object[]>();
			for (String[] mandi : rows("mandi")) {
				double km = distance(latitude, longitude, Double.parseDouble(mandi[4]), Double.parseDouble(mandi[5]));
				if (km <= radius) {
					near.add(new Object[] { km, mandi });
				}
			}
			near.sort(Comparator.comparingDouble(n -> (Double) n[0]));
			for (Object[] n : near) {
				String[] mandi = (String[]) n[1];
				item(json, "mandinm", mandi[3], "mandicd", mandi[1], "Column1", String.format(Locale.ROOT, "%.2f", n[0]));
			}
			break;
		case "Crop":
			for (String[] price : rows("price")) {
				if (price[1].equals(code)) {
					String[] crop = find("crop", price[2]);
					item(json, "Name", crop[2], "Code", crop[1], "Image", image(Integer.parseInt(crop[3], 16)));
				}
			}
			break;
		case "price":
			return price(find("mandi", code), find("crop", form.getOrDefault("CropCode", "")));
		case "user":
			return register(form);
		default:
			break;
		}
		return json.append("]").toString();
	}

	static String price(String[] mandi, String[] crop) {
		if (mandi == null || crop == null) {
			return "No such mandi or crop.";
		}
		for (String[] price : rows("price")) {
			if (price[1].equals(mandi[1]) && price[2].equals(crop[1])) {
				return crop[2] + " at " + mandi[3] + ": Rs " + price[3] + " a quintal";
			}
		}
		return crop[2] + " is not traded at " + mandi[3] + ".";
	}

	static String register(Map<String, String> form) {
		String[] district = find("district", form.getOrDefault("CropCode", ""));
		if (form.getOrDefault("Name", "").trim().isEmpty()) {
			return "Not stored: the name is empty.";
		}
		if (!form.getOrDefault("Mobile", "").matches("[0-9]{10}")) {
			return "Not stored: the mobile number must have 10 digits.";
		}
		if (find("state", form.getOrDefault("Code", "")) == null) {
			return "Not stored: no such state.";
		}
		if (district == null || !district[2].equals(form.get("Code"))) {
			return "Not stored: no such district in that state.";
		}
		users.add(form);
		return "Saved";
	}

	static List<String[]> rows(String kind) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] row : rows) {
			if (row[0].equals(kind)) {
				found.add(row);
			}
		}
		return found;
	}

	static String[] find(String kind, String code) {
		for (String[] row : rows(kind)) {
			if (row[1].equals(code)) {
				return row;
			}
		}
		return null;
	}

	/** Adds one JSON object of the given names and string values to an array being written. */
	static void item(StringBuilder json, String... namesAndValues) {
		json.append(json.length() > 1 ? ",{" : "{");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			json.append(i > 0 ? "," : "").append(quote(namesAndValues[i])).append(':').append(quote(namesAndValues[i + 1]));
		}
		json.append('}');
	}

	static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** Base64 of a small PNG of one solid colour. */
	static String image(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}
}

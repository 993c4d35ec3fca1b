/*
 * Stand-in firmware server, not the real one: a small HTTP server on loopback (any free port) that
 * plays the firmware update server for the app's FirmwareChecker2 and FirmwareVersion. Point the app
 * at it with the system property firmware.server set to url().
 *
 * It answers firmware.php (legacy=1&device_name=<name> or legacy=0&device_info=<hex>) with the JSON
 * list of the versions in its folder of firmware files that are for the device asked about, and
 * serves those files at the paths the app builds: <directory>/<name>_<vendor>.<version>.WFFirmware.
 * Each subfolder of the folder is a firmware directory. The comment lines at the top of each file,
 * before its first "; file:" line, say what the catalogue tells about it: "; devices:" the device
 * names and device infos it is for, "; comment:" its description, "; current_version:" whether it
 * is the recommended version and "; beta_version:" whether it is a beta.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirmwareServer {

	/** The firmware files that come with the stand-in. */
	public static final File FILES = new File("stubs/firmware-server/files");

	private static final String EXTENSION = ".WFFirmware";

	private final File folder;

	private final HttpServer server;

	public FirmwareServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The server's address, as the system property firmware.server takes it. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		byte[] body;
		int status = 200;
		if (path.equals("/firmware.php")) {
			body = catalogue(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else {
			body = new byte[0];
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	/** The versions in the folder for the device the request names, as firmware.php lists them. */
	private String catalogue(Map<String, String> query) throws IOException {
		String device = "1".equals(query.get("legacy")) ? query.get("device_name") : query.get("device_info");
		JSONArray versions = new JSONArray();
		File[] directories = folder.listFiles(File::isDirectory);
		for (File directory : directories == null ? new File[0] : directories) {
			File[] files = directory.listFiles((dir, name) -> name.endsWith(EXTENSION));
			for (File file : files == null ? new File[0] : files) {
				Map<String, String> header = header(file);
				if (!Arrays.asList(header.getOrDefault("devices", "").split(" ")).contains(device)) continue;
				// <name>_<vendor>.<version>.WFFirmware
				String base = file.getName().substring(0, file.getName().length() - EXTENSION.length());
				String vendorAndVersion = base.substring(base.indexOf('_') + 1);
				try {
					versions.put(new JSONObject()
							.put("firmware_name", base.substring(0, base.indexOf('_')))
							.put("firmware_directory", directory.getName())
							.put("firmware_vendor", vendorAndVersion.substring(0, vendorAndVersion.indexOf('.')))
							.put("firmware_version", vendorAndVersion.substring(vendorAndVersion.indexOf('.') + 1))
							.put("firmware_comment", header.getOrDefault("comment", ""))
							.put("firmware_current_version", Boolean.parseBoolean(header.get("current_version")))
							.put("firmware_beta_version", Boolean.parseBoolean(header.get("beta_version"))));
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		}
		return versions.toString();
	}

	/** The "; key: value" lines before the file's first "; file:" line. */
	private static Map<String, String> header(File file) throws IOException {
		Map<String, String> header = new HashMap<>();
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
		for (String line : lines) {
			if (line.startsWith("; file:")) break;
			int colon = line.indexOf(": ");
			if (line.startsWith("; ") && colon > 0) header.put(line.substring(2, colon), line.substring(colon + 2).trim());
		}
		return header;
	}
}

/*
 * STAND-IN, not the real service: a small local replacement for the app's song server
 * (songserver.example) and sample-pack server (soundpack.maker.example), which can't be had here.
 * The app keeps its URLs; the JVM's http.proxyHost/http.proxyPort point them at this server.
 * Its songs are the JSON files in stubs/songs/, its sample pack is built from stubs/samples/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	private static final String SONG_LIST = "/songs/acoustic/";
	private static final String SONG = "/songs/";
	private static final String PACK = "/acoustic/acoustic-chords-4.zip";

	private final File songs;
	private final File samples;
	private final int minVersion;
	private final HttpServer server;

	/**
	 * Serves from the given stubs folder on a free port of 127.0.0.1. A song list asked for with
	 * a version below minVersion answers an upgrade error instead.
	 */
	public StandInServer(File stubsDir, int minVersion) throws IOException {
		this.songs = new File(stubsDir, "songs");
		this.samples = new File(stubsDir, "samples");
		this.minVersion = minVersion;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's plain HTTP at this server, as a proxy. */
	public StandInServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals(SONG_LIST)) {
				songList(exchange);
			} else if (path.equals(PACK)) {
				answer(exchange, 200, "application/zip", pack());
			} else if (path.startsWith(SONG) && new File(songs, path.substring(SONG.length()) + ".json").isFile()) {
				answer(exchange, 200, "application/json",
						Files.readAllBytes(new File(songs, path.substring(SONG.length()) + ".json").toPath()));
			} else {
				answer(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			answer(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void songList(HttpExchange exchange) throws IOException, JSONException {
		String query = exchange.getRequestURI().getQuery();
		int version = query != null && query.startsWith("v=") ? Integer.parseInt(query.substring(2)) : 0;
		String body;
		if (version < minVersion) {
			body = new JSONObject().put("error", "This version is too old for the song server. Please update.")
					.put("action", "market").toString();
		} else {
			JSONArray list = new JSONArray();
			for (File f : sorted(songs)) {
				JSONObject song = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				list.put(new JSONObject().put("title", song.getString("title"))
						.put("data_key", song.getString("data_key")).put("new", song.getBoolean("new")));
			}
			body = list.toString();
		}
		answer(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	/** A zip with one flat entry for each sample file. */
	private byte[] pack() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File f : sorted(samples)) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		return files;
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

/*
 * Stand-in for the ad server and its file host, on this machine; not the real server. It serves
 * the files of a folder over HTTP, answering a Range request with 206 from the asked position,
 * and sends them in paced chunks so that a pause can land mid-file. It answers the statistics
 * GETs at /stat, printing each query and keeping it in stats.
 *
 * Run: java stubs/AdServerStub.java <folder> [port, 8089 by default]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AdServerStub {

	static final int CHUNK = 16 * 1024;
	static final long PAUSE_MILLIS = 100;

	public final List<String> stats = new CopyOnWriteArrayList<>();
	private final File folder;
	private final HttpServer server;

	public AdServerStub(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public String address() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/stat")) {
			String query = exchange.getRequestURI().getQuery();
			System.out.println("stat " + query);
			stats.add(query);
			byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
			return;
		}
		File file = new File(folder, path.substring(1));
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			from = Long.parseLong(range.substring(6, range.length() - 1));
		}
		if (from > 0 && from < length) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
			exchange.sendResponseHeaders(206, length - from);
		} else {
			from = 0;
			exchange.sendResponseHeaders(200, length);
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(from);
			byte[] buffer = new byte[CHUNK];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				out.flush();
				Thread.sleep(PAUSE_MILLIS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		AdServerStub stub = new AdServerStub(new File(args[0]), port);
		System.out.println("serving " + args[0] + " at " + stub.address());
	}
}

package selroria.fit;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/** Starts the built fit.jar with `java -jar fit.jar -p PORT` in a folder of its own, as the README does. */
class FitServer implements Closeable {
	final Path dir;
	final int port;
	final Process process;
	String sessionId = "";

	FitServer(Path dir) throws Exception {
		this(dir, freePort());
	}

	FitServer(Path dir, int port) throws Exception {
		this.dir = dir;
		this.port = port;
		Files.copy(Paths.get(System.getProperty("fit.jar")), dir.resolve("fit.jar"), StandardCopyOption.REPLACE_EXISTING);
		process = new ProcessBuilder("java", "-Djava.awt.headless=true", "-jar", "fit.jar", "-p", String.valueOf(port))
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				// a whole request: the server keeps a connection that sent nothing open for minutes, which holds off a shutdown
				s.getOutputStream().write("GET /main.css HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				s.getInputStream().readAllBytes();
				return;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("server did not start: " + console());
				Thread.sleep(200);
			}
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	String console() throws IOException {
		return new String(Files.readAllBytes(dir.resolve("console.txt")), StandardCharsets.ISO_8859_1);
	}

	/** GET of a path such as "/" or "/?page=..."; remembers the session id that the page carries. */
	String get(String pathAndQuery) throws IOException {
		return read((HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection());
	}

	/** POST of a form (name, value, name, value...) with the current session id. */
	String post(String... fields) throws IOException {
		StringBuilder body = new StringBuilder("sessionId=" + sessionId);
		for (int i = 0; i < fields.length; i += 2)
			body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "ISO-8859-1"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
		return read(c);
	}

	private String read(HttpURLConnection c) throws IOException {
		c.setReadTimeout(60000);
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			Matcher m = Pattern.compile("name=\"?sessionId\"? value=\"?([^\">\\s]+)").matcher(page);
			if (m.find())
				sessionId = m.group(1);
			return page;
		}
	}

	/** POST of a multipart form with one file field, then the fields (name, value...), with the current session id. */
	String postFile(String fileField, String fileName, String content, String... fields) throws IOException {
		String boundary = "----fit" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		List<String> all = new ArrayList<>(Arrays.asList("sessionId", sessionId));
		all.addAll(Arrays.asList(fields));
		for (int i = 0; i < all.size(); i += 2)
			body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + all.get(i) + "\"\r\n\r\n" + all.get(i + 1) + "\r\n");
		body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
		return read(c);
	}

	public void close() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

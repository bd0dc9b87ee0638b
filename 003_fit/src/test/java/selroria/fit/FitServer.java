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

	/** POST of a form as multipart/form-data (name, value, name, value...) with the current session id. */
	String postMultipart(String... fields) throws IOException {
		return postFiles(new String[0], fields);
	}

	/** POST of a multipart form with files, as a browser sends a form with file inputs: files holds
	 * (field, file name, content as ISO-8859-1 text) triples, fields (name, value...) pairs. */
	String postFiles(String[] files, String... fields) throws IOException {
		String boundary = "----fit" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		List<String> all = new ArrayList<>(Arrays.asList("sessionId", sessionId));
		all.addAll(Arrays.asList(fields));
		for (int i = 0; i < all.size(); i += 2)
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(all.get(i))
					.append("\"\r\n\r\n").append(all.get(i + 1)).append("\r\n");
		for (int i = 0; i < files.length; i += 3)
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(files[i])
					.append("\"; filename=\"").append(files[i + 1]).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.append(files[i + 2]).append("\r\n");
		body.append("--").append(boundary).append("--\r\n");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
		return read(c);
	}

	/** Runs the install wizard in dir (users admin/secret and bob/bobpw) with a server of its own, then stops it. */
	static void install(Path dir) throws Exception {
		try (FitServer first = new FitServer(dir)) {
			first.get("/");
			first.post("page", "com.other.FitInstallTemplate", "template", "issuetracktemplate.jar");
			first.post("page", "com.other.FitInstallUsers", "key1", "admin", "password1", "secret", "retype1", "secret",
					"key2", "bob", "password2", "bobpw", "userType2", "normal");
			first.post("page", "com.other.FitInstallFinal", "usertag1", "Admin", "usertag2", "Bob");
		}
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

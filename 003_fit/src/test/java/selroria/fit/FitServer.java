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

	/**
	 * The port is free when chosen but released before the server binds it.
	 */
	FitServer(Path dir) throws Exception {
		this(dir, freePort());
	}

	FitServer(Path dir, int port) throws Exception {
		this.dir = dir;
		this.port = port;
		// The system property fit.jar must name the built jar. The copy replaces one left in the
		// same folder by an earlier server.
		Files.copy(Paths.get(System.getProperty("fit.jar")), dir.resolve("fit.jar"), StandardCopyOption.REPLACE_EXISTING);
		// Output and errors go to console.txt in dir, which console() reads for failure messages.
		process = new ProcessBuilder("java", "-Djava.awt.headless=true", "-jar", "fit.jar", "-p", String.valueOf(port))
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
		// Waits up to 60 s, polling every 200 ms, for a complete answer. It gives up at once if
		// the process has ended, with the console in the message.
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

	/**
	 * Port 0 lets the system pick a free port.
	 */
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
		// sessionId is always sent first and is empty until a page has carried one. Only values
		// are encoded. Fields must come in pairs: an odd count throws
		// ArrayIndexOutOfBoundsException.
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
		// Each request may wait up to 60 s for data.
		c.setReadTimeout(60000);
		// Statuses of 400 and above are read from the error stream, so the page is returned
		// instead of throwing.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			// Matches the name and value quoted or unquoted. A page without a session id leaves
			// the current one.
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

	/** Multipart POST of a form with one file in the field "upload" and fields (name, value...). */
	String postFile(String fileName, String content, String... fields) throws IOException {
		return postFiles(new String[] {"upload", fileName, content}, fields);
	}

	/** POST of a multipart form with files, as a browser sends a form with file inputs: files holds
	 * (field, file name, content as ISO-8859-1 text) triples, fields (name, value...) pairs. */
	String postFiles(String[] files, String... fields) throws IOException {
		// The boundary must not occur in any field or file content, none of which is escaped.
		String boundary = "----fit" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		// sessionId goes first, as in post.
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
		// Characters outside ISO-8859-1 are sent as '?'.
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
		return read(c);
	}

	/** GET like get, answering the Content-Type header, a line break, then the body. */
	String getWithType(String pathAndQuery) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		String body = read(c);
		// Read after read(c), when the response headers are in.
		return c.getContentType() + "\n" + body;
	}

	/** A request with headers (name, value...): a POST of the body, or a GET when it is null. */
	String send(String pathAndQuery, byte[] body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		return read(c);
	}

	/** The install wizard on this server: the administrator admin/secret and the user bob/bobpw. */
	void install() throws IOException {
		get("/");
		post("page", "com.other.FitInstallTemplate", "template", "issuetracktemplate.jar");
		post("page", "com.other.FitInstallUsers", "key1", "admin", "password1", "secret", "retype1", "secret",
				"key2", "bob", "password2", "bobpw", "userType2", "normal");
		post("page", "com.other.FitInstallFinal", "usertag1", "Admin", "usertag2", "Bob");
	}

	/** Runs the install wizard in dir with a server of its own, then stops it. */
	static void install(Path dir) throws Exception {
		// try-with-resources stops the wizard's server, so the next server in dir starts on the
		// installed data.
		try (FitServer first = new FitServer(dir)) {
			first.install();
		}
	}

	public void close() {
		// Waits for the process to end so the folder is free for a new server or for removal. An
		// interrupt is kept on the thread.
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

package com.google.storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replaces Google Cloud Storage (GoogleHelper's upload target) for the tests and the start: a
 * small HTTP server on 127.0.0.1, kept in memory. PUT stores the body under the request path,
 * GET serves it back (404 when absent).
 */
public class LocalStorageServer {
	private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
	private ServerSocket serverSocket;
	private Thread acceptor;

	/**
	 * Listens on the port (0 = any free one) and returns the base URL, e.g. "http://127.0.0.1:40123".
	 */
	public synchronized String start(int port) throws IOException {
		final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		serverSocket = socket;
		acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						if (socket.isClosed()) {
							client.close();
							break;
						}
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								handle(client);
							}
						});
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "LocalStorageServer");
		acceptor.setDaemon(true);
		acceptor.start();
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	/**
	 * Closes the port; returns when no more connections are accepted.
	 */
	public synchronized void stop() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
			try {
				acceptor.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			serverSocket = null;
		}
	}

	private void handle(Socket client) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			String[] request = readLine(in).split(" ");
			int length = 0;
			String line;
			while ((line = readLine(in)).length() > 0) {
				// Headers other than Content-Length are read and dropped, so no Authorization is
				// checked, whereas Google Cloud Storage refuses writes without credentials.
				if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			String path = request.length > 1 ? request[1] : "/";
			OutputStream out = client.getOutputStream();
			if ("PUT".equals(request[0])) {
				byte[] body = new byte[length];
				in.readFully(body);
				objects.put(path, body);
				respond(out, "200 OK", new byte[0]);
			} else if ("GET".equals(request[0]) && objects.containsKey(path)) {
				respond(out, "200 OK", objects.get(path));
			} else {
				respond(out, "404 Not Found", new byte[0]);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("ISO-8859-1");
	}

	private static void respond(OutputStream out, String status, byte[] body) throws IOException {
		// Every reply is labelled application/octet-stream, whereas Google Cloud Storage serves an
		// object with the Content-Type it was uploaded with.
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}
}

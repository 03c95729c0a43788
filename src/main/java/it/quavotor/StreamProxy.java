package it.quavotor;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Local relay for the player: a request for http://127.0.0.1:port/URL fetches URL from the radio
 * server and passes the audio on. A Shoutcast server answers "ICY 200 OK", which the player does
 * not take, so the status line is handed on as HTTP/1.0 with the same code; the headers and the
 * audio bytes follow unchanged.
 */
public class StreamProxy implements Runnable {

	private ServerSocket socket;
	private final Set<Socket> connections = new HashSet<Socket>();

	public void init() {
		try {
			socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			Log.e("StreamProxy", "init", e);
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		Thread thread = new Thread(this, "StreamProxy");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		try {
			socket.close();
			synchronized (connections) {
				for (Socket s : connections)
					s.close();
			}
		} catch (IOException e) {
			Log.e("StreamProxy", "stop", e);
		}
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				track(client);
				new Thread(new Runnable() {
					public void run() {
						relay(client);
					}
				}).start();
			} catch (IOException e) {
				// the listener was closed by stop()
			}
		}
	}

	private void relay(Socket client) {
		Socket server = null;
		try {
			InputStream fromPlayer = client.getInputStream();
			String request = readLine(fromPlayer);
			while (readLine(fromPlayer).length() > 0) {
				// the player's headers are not passed on
			}
			URL url = new URL(request.split(" ")[1].substring(1));
			server = new Socket(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
			track(server);
			OutputStream toServer = server.getOutputStream();
			toServer.write(("GET " + (url.getFile().length() == 0 ? "/" : url.getFile())
					+ " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n\r\n").getBytes("ISO-8859-1"));

			InputStream fromServer = server.getInputStream();
			OutputStream toPlayer = client.getOutputStream();
			String status = readLine(fromServer);
			toPlayer.write(("HTTP/1.0" + status.substring(status.indexOf(' ')) + "\r\n")
					.getBytes("ISO-8859-1"));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = fromServer.read(buffer)) > 0)
				toPlayer.write(buffer, 0, n);
		} catch (Exception e) {
			// the player, the server or stop() ended the connection
		} finally {
			close(client);
			close(server);
		}
	}

	private void track(Socket s) {
		synchronized (connections) {
			connections.add(s);
		}
	}

	private void close(Socket s) {
		if (s == null)
			return;
		synchronized (connections) {
			connections.remove(s);
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new IOException("connection closed");
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}
}

/*
 * DVR stand-in: not a DVR. A DVR is a device and is not rebuilt here; this small HTTP server
 * answers the app's /cgi-bin/webapp.cgi requests from the settings on its command line, so
 * that the app can be run and tested without one. Frames are JPEGs made at run time, one
 * solid colour per channel.
 *
 *   mvn -q test-compile
 *   java -cp target/classes:target/test-classes milera.a_rams.DvrStandIn <port> <model> <channels> <user> <password>
 *
 * MODE=13 model&version; MODE=8 stream (DVR info, then frames of the channels in CH);
 * MODE=5 OP=3 sets a client's channel mask, OP=7 is a PTZ or preset command; MODE=11 one JPEG.
 * Each MODE=5 command is printed as one line.
 */
package milera.a_rams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class DvrStandIn implements HttpHandler {

	static final String VERSION = "3000";
	static final int RESPONSE = 1, IMAGE = 13, DVR_INFO = 20;
	static final byte[] START = {(byte) 0xfb, (byte) 0xfb, (byte) 0xfb, (byte) 0xfc};
	static final byte[] END = {(byte) 0xfc, (byte) 0xfb, (byte) 0xfb, (byte) 0xfb};

	final int model, channels;
	final String user, password;
	final HttpServer server;
	final ExecutorService executor = Executors.newCachedThreadPool();
	/** MODE=5 commands as received, one line each */
	final List<String> commands = new CopyOnWriteArrayList<>();
	/** channel mask of each streaming client, by client id */
	final Map<Integer, Integer> masks = new ConcurrentHashMap<>();
	final AtomicInteger clients = new AtomicInteger();
	final AtomicInteger streams = new AtomicInteger();
	final Map<Integer, byte[]> jpegs = new ConcurrentHashMap<>();
	volatile boolean running = true;

	DvrStandIn(int port, int model, int channels, String user, String password) throws IOException {
		this.model = model;
		this.channels = channels;
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/cgi-bin/webapp.cgi", this);
		server.setExecutor(executor);
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	/** Ends every stream cleanly, then closes. */
	void stop() throws InterruptedException {
		running = false;
		for (int i = 0; i < 50 && streams.get() > 0; i++)
			Thread.sleep(20);
		server.stop(0);
		executor.shutdownNow();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String mode = q.getOrDefault("MODE", "");
		try {
			if (mode.equals("13")) {
				reply(ex, "text/plain", (model + "&" + VERSION + "\n").getBytes("US-ASCII"));
			} else if (mode.equals("8")) {
				stream(ex, q);
			} else if (mode.equals("5")) {
				command(ex, q);
			} else if (mode.equals("11") && loginError(q) == 0) {
				reply(ex, "image/jpeg", jpeg(Integer.parseInt(q.getOrDefault("CH", "0").replaceAll("\\D.*", ""))));
			} else {
				ex.sendResponseHeaders(mode.equals("11") ? 401 : 404, -1);
			}
		} finally {
			ex.close();
		}
	}

	/** 0 when ID and PW match; 1 unknown user, 2 password mismatched (the DVR's codes) */
	int loginError(Map<String, String> q) {
		String id = q.getOrDefault("ID", ""), pw = q.getOrDefault("PW", "");
		if (model >= DVR_MODEL_IN_FRAMEINFO.H264_CH4_DVR_7004 && model <= DVR_MODEL_IN_FRAMEINFO.H264_CH16_DVR_716) {
			/* H.264 models get the ID and password encoded */
			id = decode(id);
			pw = decode(pw);
		}
		return !user.equals(id) ? 1 : !password.equals(pw) ? 2 : 0;
	}

	static String decode(String s) {
		Encryption ec = new Encryption(s, false);
		ec.UTIL_EncryptionContent();
		return String.copyValueOf(ec.dest_buf);
	}

	void stream(HttpExchange ex, Map<String, String> q) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		int error = loginError(q);
		int cid = clients.incrementAndGet();
		streams.incrementAndGet();
		try {
			if (error != 0) {
				out.write(packet(0, RESPONSE, new byte[]{(byte) error}));
				return;
			}
			masks.put(cid, Integer.parseInt(q.get("CH"), 16));
			out.write(packet(cid, DVR_INFO, new byte[]{(byte) channels}));
			while (running) {
				int mask = masks.get(cid);
				for (int ch = 0; ch < channels && running; ch++) {
					if ((mask >> ch & 1) == 0)
						continue;
					byte[] jpeg = jpeg(ch);
					/* an 80-byte frame header counted from the length field, the 0-based channel at its byte 56 */
					byte[] image = new byte[76 + jpeg.length];
					image[52] = (byte) ch;
					System.arraycopy(jpeg, 0, image, 76, jpeg.length);
					out.write(packet(cid, IMAGE, image));
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			/* the app left */
		} finally {
			masks.remove(cid);
			try {
				out.close();
			} catch (IOException e) {
				/* the app left */
			}
			streams.decrementAndGet();
		}
	}

	/** start mark, client id, type, 4 spare bytes, length counted from the length field, body, end mark */
	static byte[] packet(int cid, int type, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(14 + body.length + 4);
		b.put(START).put((byte) cid).put((byte) type);
		b.position(10);
		b.putInt(4 + body.length).put(body).put(END);
		return b.array();
	}

	void command(HttpExchange ex, Map<String, String> q) throws IOException {
		String line = "CID=" + q.get("CID") + " OP=" + q.get("OP") + " CH=" + q.get("CH") + " REQ=" + q.get("REQ");
		if ("3".equals(q.get("OP")))
			masks.replace(Integer.parseInt(q.get("CID")), Integer.parseInt(q.get("CH"), 16));
		commands.add(line);
		System.out.println(line);
		reply(ex, "text/plain", "OK\n".getBytes("US-ASCII"));
	}

	static Color colour(int ch) {
		return Color.getHSBColor(ch / 16f, 1f, 1f);
	}

	byte[] jpeg(int ch) {
		return jpegs.computeIfAbsent(ch, c -> {
			BufferedImage im = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics g = im.getGraphics();
			g.setColor(colour(c));
			g.fillRect(0, 0, im.getWidth(), im.getHeight());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				ImageIO.write(im, "jpg", bytes);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return bytes.toByteArray();
		});
	}

	static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 5) {
			System.err.println("usage: DvrStandIn <port> <model> <channels> <user> <password>");
			System.exit(2);
		}
		DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				Integer.parseInt(args[2]), args[3], args[4]);
		System.out.println("DVR stand-in: model " + dvr.model + ", " + dvr.channels + " channels, port " + dvr.port());
	}
}

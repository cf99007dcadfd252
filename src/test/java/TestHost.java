import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.applet.AppletStub;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The applet's surroundings in tests, as its host and web server give them: an HTTP server on
 * 127.0.0.1 that serves the shipped web/ folder (entries of files take precedence), and the
 * AppletStub and AppletContext that the applet host hands in.
 */
class TestHost {
	final Map<String, byte[]> files = new HashMap<>();
	/** The paths requested, in order. */
	final List<String> requests = new CopyOnWriteArrayList<>();
	/** For each upload.bin request: its query's n, the bytes of its X-Fill- header lines, their count. */
	final List<int[]> uploads = new CopyOnWriteArrayList<>();
	final List<URL> shownDocuments = new CopyOnWriteArrayList<>();
	String serverName;
	boolean dataContentLength = true;
	int failingUploads;
	private HttpServer server;

	MySpeedSvrXpressApplet start(String codeBaseHost) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// One thread a request, as Python's http.server serves them.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		int port = server.getAddress().getPort();
		URL documentBase = new URL("http://127.0.0.1:" + port + "/");
		URL codeBase = new URL("http://" + codeBaseHost + ":" + port + "/");
		InvocationHandler stub = (proxy, method, args) -> {
			switch (method.getName()) {
			case "getDocumentBase": return documentBase;
			case "getCodeBase": return codeBase;
			case "getAppletContext": return proxy;
			case "showDocument": shownDocuments.add((URL) args[0]); return null;
			case "isActive": return true;
			default: return null;
			}
		};
		MySpeedSvrXpressApplet applet = new MySpeedSvrXpressApplet();
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { AppletStub.class, java.applet.AppletContext.class }, stub));
		applet.init();
		return applet;
	}

	/** Serves data.bin as a freshly made file of random bytes, with its Content-Length. */
	void serveRandomData() {
		byte[] data = new byte[16000000];
		new Random().nextBytes(data);
		files.put("data.bin", data);
	}

	void stop() {
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		requests.add(name);
		if (name.equals("upload.bin"))
			uploads.add(fill(exchange));
		File file = new File("web", name);
		byte[] body = files.containsKey(name) ? files.get(name) : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		int status = body == null ? 404 : name.equals("upload.bin") && failingUploads-- > 0 ? 500 : 200;
		if (serverName != null)
			exchange.getResponseHeaders().set("Server", serverName);
		// A length of 0 makes the server send the body chunked, without Content-Length.
		boolean chunked = name.equals("data.bin") && !dataContentLength;
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : chunked ? 0 : body.length);
		try {
			if (body != null && body.length > 0)
				exchange.getResponseBody().write(body);
		} finally {
			exchange.close();
		}
	}

	private static int[] fill(HttpExchange exchange) {
		String query = exchange.getRequestURI().getQuery();
		int n = Integer.parseInt(query.substring(query.indexOf("n=") + 2, query.indexOf('&')));
		int bytes = 0, count = 0;
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			if (header.getKey().toLowerCase().startsWith("x-fill-")) {
				// Each header line: name, ": ", value, CRLF.
				bytes += header.getKey().length() + 2 + header.getValue().get(0).length() + 2;
				count++;
			}
		}
		return new int[] { n, bytes, count };
	}

	static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void setField(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}
}

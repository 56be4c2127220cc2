// Stand-in for the Pnote push server (a push service is not rebuilt): it listens on this machine
// at PnoteUtil.PNOTE_URL, keeps the registered devices and an opened count per message id, and
// prints each change.
package pnote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.co.calvotor.oe.subaru.PnoteUtil;

public class PnoteServer {
	private final HttpServer mServer;
	private final Set<String> mDevices = new LinkedHashSet<String>();
	private final Map<String, Integer> mOpened = new HashMap<String, Integer>();

	public static PnoteServer start() throws IOException {
		return new PnoteServer();
	}

	private PnoteServer() throws IOException {
		URI base = URI.create(PnoteUtil.PNOTE_URL);
		mServer = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		mServer.createContext(base.getPath(), this::handle);
		mServer.start();
		System.out.println("Pnote: listening at " + base);
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized Set<String> devices() {
		return new LinkedHashSet<String>(mDevices);
	}

	/** How many times each message id was reported opened. */
	public synchronized Map<String, Integer> opened() {
		return new HashMap<String, Integer>(mOpened);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String value = URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8);
		int status = 200;
		synchronized (this) {
			if (path.endsWith("/regist")) {
				mDevices.add(value);
				System.out.println("Pnote: registered " + value);
			} else if (path.endsWith("/unregist")) {
				mDevices.remove(value);
				System.out.println("Pnote: unregistered " + value);
			} else if (path.endsWith("/counter")) {
				mOpened.merge(value, 1, Integer::sum);
				System.out.println("Pnote: message " + value + " opened " + mOpened.get(value) + " time(s)");
			} else {
				status = 404;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}

/*
 * Stand-in for the app's server (which can't be had here): a small HTTP server on 127.0.0.1 that
 * serves the endpoints the app's client code calls, backed by the in-memory Store.
 *
 * Tests: StandInServer s = new StandInServer(0); s.start(); int port = s.getPort(); ... s.stop();
 * setFailing(true) makes every request answer HTTP 500.
 * Seeded login: user name "pflege" or email "pflege@example.org", password "geheim".
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	// nulls are kept: the client reads them as "cleared"
	private static final Gson GSON = new GsonBuilder().serializeNulls().create();

	private final int requestedPort;
	private final Store store = new Store();
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean failing;

	/** Port 0 picks a free port. */
	public StandInServer(int port) {
		this.requestedPort = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** While true every request answers HTTP 500. */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println("http://127.0.0.1:" + s.getPort() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (failing) {
				send(ex, 500, "text/plain; charset=UTF-8", "failing on purpose".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			Form form = Form.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
			synchronized (store) {
				route(ex, path, form);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, Form form) throws IOException {
		if (path.startsWith("/app/patient/")) {
			patientPage(ex, path.substring("/app/patient/".length()));
			return;
		}
		if (path.equals("/device/requestUniqueDeviceId")) {
			JsonObject reply = new JsonObject();
			reply.addProperty("success", true);
			reply.addProperty("deviceUuid", UUID.randomUUID().toString());
			json(ex, reply);
			return;
		}

		String login = form.fields.get("j_username");
		Store.User user = store.user(login, form.fields.get("j_password"));
		if (path.equals("/webApi/v1/login")) {
			json(ex, user == null ? Store.failure(3000) : store.login(user, login));
			return;
		}

		String[] sync = Store.SYNCS.get(path);
		String list = Store.LISTS.get(path);
		boolean company = path.equals("/webApi/v1/downloadCompanyData");
		boolean file = path.equals("/webApi/v1/downloadFile");
		if (sync == null && list == null && !company && !file) {
			send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (user == null) {
			json(ex, Store.failure(3000));
			return;
		}

		String dataField = form.fields.get("data");
		JsonObject data = dataField == null ? new JsonObject() : JsonParser.parseString(dataField).getAsJsonObject();
		if (sync != null) {
			json(ex, store.sync(user, sync, data, form.files));
		} else if (list != null) {
			json(ex, store.download(list, data));
		} else if (company) {
			json(ex, store.company());
		} else {
			byte[] bytes = store.files.get(data.get("id").getAsLong());
			if (bytes == null) {
				send(ex, 404, "text/plain; charset=UTF-8", "no such file".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/octet-stream", bytes);
			}
		}
	}

	// The page the app opens in a browser for a patient
	private void patientPage(HttpExchange ex, String id) throws IOException {
		JsonObject patient = id.matches("\\d+") ? store.patient(Long.parseLong(id)) : null;
		String body;
		if (patient == null) {
			body = "<html><body><h1>Patient not found</h1></body></html>";
		} else {
			body = "<html><head><meta charset=\"UTF-8\"><title>Patient</title></head><body><h1>"
					+ html(patient, "firstname") + " " + html(patient, "lastname") + "</h1><p>Patient number: "
					+ html(patient, "patientNumber") + "</p></body></html>";
		}
		send(ex, patient == null ? 404 : 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static String html(JsonObject obj, String key) {
		String text = obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void json(HttpExchange ex, JsonObject reply) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

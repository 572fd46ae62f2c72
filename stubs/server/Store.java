/*
 * Stand-in for the app's server (which can't be had here): keeps the users, what each user's
 * devices upload, the uploaded files and a little seeded master data in memory, and answers the
 * syncs and downloads from that.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

class Store {

	/** Sync endpoints: path -> {domain, type, request array, reply array}. */
	static final Map<String, String[]> SYNCS = Map.of(
			"/doctorApi/v1/syncDomain", new String[] {"doctor", "doctor", "uploadDoctors", "doctors"},
			"/instituteApi/v1/syncDomain", new String[] {"institute", "institute", "uploadInstitutes", "institutes"},
			"/patientApi/v1/syncDomain", new String[] {"patient", "patient", "uploadPatients", "patients"},
			"/woundDocumentApi/v1/syncDocuments", new String[] {"woundDocument", "document", "uploadedDocuments", "documents"},
			"/orderDocumentApi/v1/syncDocuments", new String[] {"orderDocument", "document", "uploadedDocuments", "documents"});

	/** Lookup downloads: path -> reply array. */
	static final Map<String, String> LISTS = Map.of(
			"/webApi/v1/downloadUnits", "units",
			"/webApi/v1/downloadExudateAmounts", "exudate_amounts",
			"/webApi/v1/downloadExudateColors", "exudate_colors",
			"/webApi/v1/downloadExudateSmells", "exudate_smells",
			"/webApi/v1/downloadExudateTextures", "exudate_textures",
			"/webApi/v1/downloadProducts", "products",
			"/webApi/v1/downloadPatientProfiles", "patient_profiles");

	static class User {
		final long id;
		final String username;
		final String email;
		final String password;
		final JsonObject json = new JsonObject();
		/** Per domain: id -> record, in upload order. */
		final Map<String, Map<Long, Rec>> domains = new HashMap<>();
		/** "type:device:clientId" -> id, to dedupe uploads (client ids are per device). */
		final Map<String, Long> byClientId = new HashMap<>();
		/** Every id this user owns -> its type. */
		final Map<Long, String> typeOf = new HashMap<>();
		/** Wounds are shared by several wound documents. */
		final Map<Long, JsonObject> wounds = new HashMap<>();

		User(long id, String username, String email, String password) {
			this.id = id;
			this.username = username;
			this.email = email;
			this.password = password;
		}
	}

	/** One stored object and the server time it last changed. */
	static class Rec {
		final JsonObject obj;
		final long changed;

		Rec(JsonObject obj, long changed) {
			this.obj = obj;
			this.changed = changed;
		}
	}

	private long nextId = 1;
	private final long seeded = System.currentTimeMillis();
	private final List<User> users = new ArrayList<>();
	private final Map<String, List<JsonObject>> lists = new HashMap<>();
	/** File bytes, one id space for all files (document files, images, logo). */
	final Map<Long, byte[]> files = new HashMap<>();
	private JsonObject company;
	/** deviceUuid of the sync being stored ("" if none was sent). */
	private String device = "";

	Store() {
		seed();
	}

	/** The user with this user name or email and password, else null. */
	User user(String login, String password) {
		for (User u : users) {
			if ((u.username.equals(login) || u.email.equalsIgnoreCase(login)) && u.password.equals(password)) {
				return u;
			}
		}
		return null;
	}

	static JsonObject envelope() {
		JsonObject reply = new JsonObject();
		reply.addProperty("success", true);
		reply.add("errors", new JsonArray());
		reply.add("invalidRemoteIds", new JsonArray());
		reply.add("changedData", new JsonArray());
		return reply;
	}

	static JsonObject failure(int code) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject reply = new JsonObject();
		reply.addProperty("success", false);
		reply.add("errors", errors);
		return reply;
	}

	JsonObject login(User u, String typedLogin) {
		JsonObject user = u.json.deepCopy();
		// the app looks the user up offline by what was typed
		user.addProperty("username", typedLogin);
		JsonObject reply = new JsonObject();
		reply.addProperty("success", true);
		reply.add("errors", new JsonArray());
		reply.add("user", user);
		return reply;
	}

	/** Stores the uploaded objects, then answers with what changed since lastSyncDate. */
	JsonObject sync(User u, String[] spec, JsonObject data, Map<String, byte[]> parts) {
		String domain = spec[0];
		Map<Long, Rec> store = u.domains.computeIfAbsent(domain, k -> new LinkedHashMap<>());
		long now = System.currentTimeMillis();
		JsonObject reply = envelope();
		JsonArray changedData = reply.getAsJsonArray("changedData");
		device = isNull(data.get("deviceUuid")) ? "" : data.get("deviceUuid").getAsString();

		JsonArray uploads = data.has(spec[2]) ? data.getAsJsonArray(spec[2]) : new JsonArray();
		for (JsonElement upload : uploads) {
			JsonObject obj = take(u, spec[1], upload.getAsJsonObject().getAsJsonObject("data"), changedData);
			children(u, domain, obj, changedData, parts);
			store.put(obj.get("id").getAsLong(), new Rec(obj, now));
		}

		JsonArray invalid = reply.getAsJsonArray("invalidRemoteIds");
		for (long id : remoteIds(data)) {
			Rec rec = store.get(id);
			// ids below 1 are none of ours: the app keeps its local "none" institute under -1
			if (id > 0 && (rec == null || isTrue(rec.obj.get("deleted")))) {
				invalid.add(id);
			}
		}
		long since = lastSyncDate(data);
		JsonArray out = new JsonArray();
		for (Rec rec : store.values()) {
			if (!isTrue(rec.obj.get("deleted")) && (since == 0 || rec.changed >= since)) {
				out.add(render(u, domain, rec.obj));
			}
		}
		reply.add(spec[3], out);
		return reply;
	}

	/** Master data changed since lastSyncDate; ids the client has but we don't are invalid. */
	JsonObject download(String arrayName, JsonObject data) {
		JsonObject reply = envelope();
		List<JsonObject> items = lists.get(arrayName);
		Set<Long> known = new LinkedHashSet<>();
		long since = lastSyncDate(data);
		JsonArray out = new JsonArray();
		for (JsonObject item : items) {
			known.add(item.get("id").getAsLong());
			if (since == 0 || seeded >= since) {
				out.add(item.deepCopy());
			}
		}
		for (long id : remoteIds(data)) {
			if (!known.contains(id)) {
				reply.getAsJsonArray("invalidRemoteIds").add(id);
			}
		}
		reply.add(arrayName, out);
		return reply;
	}

	JsonObject company() {
		JsonObject reply = envelope();
		reply.add("company", company.deepCopy());
		return reply;
	}

	/** The patient with this id of any user, else null. */
	JsonObject patient(long id) {
		for (User u : users) {
			Rec rec = u.domains.getOrDefault("patient", Map.of()).get(id);
			if (rec != null) {
				return rec.obj;
			}
		}
		return null;
	}

	// Gives an uploaded object its server id: the remote id it names if it is this user's, else
	// the id its client id got before from the same device, else a new one. The client learns
	// new links by changedData.
	private JsonObject take(User u, String type, JsonObject in, JsonArray changedData) {
		Long clientId = longOrNull(in.get("clientId"));
		Long remoteId = longOrNull(in.get("remoteId"));
		Long id = null;
		if (remoteId != null && type.equals(u.typeOf.get(remoteId))) {
			id = remoteId;
		}
		String key = type + ":" + device + ":" + clientId;
		if (id == null && clientId != null) {
			id = u.byClientId.get(key);
		}
		if (id == null) {
			id = nextId++;
			u.typeOf.put(id, type);
		}
		if (clientId != null) {
			u.byClientId.put(key, id);
			if (!id.equals(remoteId)) {
				JsonObject link = new JsonObject();
				link.addProperty("type", type);
				link.addProperty("clientId", clientId);
				link.addProperty("remoteId", id);
				changedData.add(link);
			}
		}
		JsonObject obj = in.deepCopy();
		obj.remove("clientId");
		obj.remove("remoteId");
		obj.addProperty("id", id);
		return obj;
	}

	// Nested children get ids too; enum fields the client can't read as null are fixed here.
	private void children(User u, String domain, JsonObject obj, JsonArray changedData, Map<String, byte[]> parts) {
		long id = obj.get("id").getAsLong();
		switch (domain) {
			case "institute":
				dropNull(obj, "type");
				childArray(u, obj, "districts", "district", "institute", changedData);
				break;
			case "patient":
				if (obj.get("custodian") instanceof JsonObject) {
					JsonObject custodian = take(u, "custodian", obj.getAsJsonObject("custodian"), changedData);
					custodian.addProperty("patient", id);
					obj.add("custodian", custodian);
				}
				childArray(u, obj, "locations", "location", "patient", changedData);
				if (obj.get("locations") instanceof JsonArray) {
					for (JsonElement location : obj.getAsJsonArray("locations")) {
						dropNull(location.getAsJsonObject(), "type");
					}
				}
				break;
			case "woundDocument":
				if (obj.get("wound") instanceof JsonObject) {
					JsonObject wound = take(u, "wound", obj.getAsJsonObject("wound"), changedData);
					dropNull(wound, "patient");
					u.wounds.put(wound.get("id").getAsLong(), wound);
					// stored by id, inlined when sent
					obj.addProperty("wound", wound.get("id").getAsLong());
				}
				file(u, obj, "file", "file", changedData, parts);
				file(u, obj, "image", "image", changedData, parts);
				break;
			case "orderDocument":
				if (isNull(obj.get("destination"))) {
					obj.addProperty("destination", "PHYSICAL");
				}
				if (isNull(obj.get("prescriptionStatus"))) {
					obj.addProperty("prescriptionStatus", "UNKNOWN");
				}
				childArray(u, obj, "items", "item", "document", changedData);
				file(u, obj, "file", "file", changedData, parts);
				break;
			default:
				break;
		}
	}

	private void childArray(User u, JsonObject parent, String key, String type, String backRef, JsonArray changedData) {
		if (!(parent.get(key) instanceof JsonArray)) {
			return;
		}
		JsonArray stored = new JsonArray();
		for (JsonElement child : parent.getAsJsonArray(key)) {
			JsonObject obj = take(u, type, child.getAsJsonObject(), changedData);
			obj.addProperty(backRef, parent.get("id").getAsLong());
			stored.add(obj);
		}
		parent.add(key, stored);
	}

	// A file object names its multipart part in "data"; the bytes are kept under the file's id.
	private void file(User u, JsonObject parent, String key, String type, JsonArray changedData, Map<String, byte[]> parts) {
		if (!(parent.get(key) instanceof JsonObject)) {
			return;
		}
		JsonObject in = parent.getAsJsonObject(key);
		JsonObject file = take(u, type, in, changedData);
		long id = file.get("id").getAsLong();
		String part = isNull(in.get("data")) ? null : in.get("data").getAsString();
		if (part != null && parts.containsKey(part)) {
			files.put(id, parts.get(part));
		}
		file.remove("data");
		if (files.containsKey(id)) {
			file.addProperty("fileHash", md5(files.get(id)));
		}
		parent.add(key, file);
	}

	private JsonObject render(User u, String domain, JsonObject obj) {
		JsonObject copy = obj.deepCopy();
		if (domain.equals("woundDocument") && copy.has("wound") && !isNull(copy.get("wound"))) {
			copy.add("wound", u.wounds.get(copy.get("wound").getAsLong()).deepCopy());
		}
		return copy;
	}

	// ["5","0","8","10"] means 5,6,7,8,10: a "0" stands for the run between its neighbours
	private static List<Long> remoteIds(JsonObject data) {
		List<Long> ids = new ArrayList<>();
		JsonArray packed = data.has("remoteIds") ? data.getAsJsonArray("remoteIds") : new JsonArray();
		for (int i = 0; i < packed.size(); i++) {
			long value = packed.get(i).getAsLong();
			if (value == 0 && !ids.isEmpty() && i + 1 < packed.size()) {
				long last = packed.get(++i).getAsLong();
				for (long id = ids.get(ids.size() - 1) + 1; id <= last; id++) {
					ids.add(id);
				}
			} else {
				ids.add(value);
			}
		}
		return ids;
	}

	private static long lastSyncDate(JsonObject data) {
		return isNull(data.get("lastSyncDate")) ? 0 : data.get("lastSyncDate").getAsLong();
	}

	private static boolean isNull(JsonElement e) {
		return e == null || e.isJsonNull();
	}

	private static void dropNull(JsonObject obj, String key) {
		if (obj.has(key) && obj.get(key).isJsonNull()) {
			obj.remove(key);
		}
	}

	private static Long longOrNull(JsonElement e) {
		return isNull(e) ? null : e.getAsLong();
	}

	private static boolean isTrue(JsonElement e) {
		if (isNull(e)) {
			return false;
		}
		String s = e.getAsString();
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- seed data ----

	private JsonObject base() {
		JsonObject obj = new JsonObject();
		obj.addProperty("id", nextId++);
		obj.addProperty("created", seeded);
		obj.addProperty("modified", seeded);
		obj.addProperty("deleted", false);
		obj.addProperty("version", 0);
		return obj;
	}

	private List<JsonObject> named(String arrayName, String... names) {
		List<JsonObject> items = new ArrayList<>();
		for (String name : names) {
			JsonObject item = base();
			item.addProperty("name", name);
			items.add(item);
		}
		lists.put(arrayName, items);
		return items;
	}

	private JsonObject product(String name, String size, double price, double quantity, String pzn, String code,
			String group, JsonObject... units) {
		JsonObject p = base();
		p.addProperty("manufacturer", "Musterhersteller");
		p.addProperty("name", name);
		p.addProperty("size", size);
		p.addProperty("price", price);
		p.addProperty("quantity", quantity);
		p.addProperty("pzn", pzn);
		p.addProperty("code", code);
		p.addProperty("productGroup", group);
		JsonArray ids = new JsonArray();
		for (JsonObject unit : units) {
			ids.add(unit.get("id").getAsLong());
		}
		p.add("units", ids);
		return p;
	}

	private void seed() {
		User u = new User(nextId++, "pflege", "pflege@example.org", "geheim");
		JsonObject j = u.json;
		j.addProperty("id", u.id);
		j.addProperty("username", u.username);
		j.addProperty("name", "Petra Pflege");
		j.addProperty("email", u.email);
		j.addProperty("enabled", true);
		j.addProperty("accountExpired", false);
		j.addProperty("accountLocked", false);
		j.addProperty("passwordExpired", false);
		j.addProperty("phone", "0201 123456");
		j.addProperty("mobil", "0170 1234567");
		j.addProperty("street", "Musterstraße 1");
		j.addProperty("city", "Essen");
		j.addProperty("zipcode", "45127");
		j.addProperty("country", "DE");
		j.addProperty("doctorPermission", true);
		j.addProperty("institutePermission", true);
		users.add(u);

		List<JsonObject> units = named("units", "Stück", "Packung", "OP");
		named("exudate_amounts", "kein", "gering", "mäßig", "stark");
		named("exudate_colors", "klar", "gelblich", "grünlich", "blutig");
		named("exudate_smells", "geruchlos", "leicht", "übelriechend");
		named("exudate_textures", "serös", "viskös", "eitrig");

		JsonObject piece = units.get(0);
		JsonObject pack = units.get(1);
		JsonObject original = units.get(2);
		List<JsonObject> products = new ArrayList<>();
		products.add(product("Wundspüllösung", "350 ml", 12.90, 1, "12345626", "4001234000015", "Cleaning", piece, original));
		products.add(product("Alginat-Tamponade", "2 g", 4.50, 5, "23456719", "4001234000022", "Filling", piece, pack));
		products.add(product("Schaumverband", "10 x 10 cm", 3.20, 10, "34567830", "4001234000039", "Covering", piece, pack, original));
		products.add(product("Fixiervlies", "10 cm x 10 m", 8.75, 1, "45678917", "4001234000046", "Fixing", piece));
		lists.put("products", products);

		List<JsonObject> profiles = named("patient_profiles", "Standard", "Intensiv");
		for (JsonObject profile : profiles) {
			profile.addProperty("from", 1577836800000L); // 2020-01-01
		}

		// the company logo is a small JPEG made here
		JsonObject logo = base();
		logo.addProperty("name", "logo.jpg");
		logo.addProperty("fileExtension", "jpg");
		logo.addProperty("mimeType", "image/jpeg");
		byte[] jpeg = logoJpeg();
		files.put(logo.get("id").getAsLong(), jpeg);
		logo.addProperty("fileHash", md5(jpeg));

		company = base();
		company.addProperty("name", "Pflegedienst Muster GmbH");
		company.addProperty("patientProfileRequired", false);
		company.add("logo", logo);
	}

	private static byte[] logoJpeg() {
		BufferedImage image = new BufferedImage(96, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int blue = 120 + x;
				image.setRGB(x, y, (30 << 16) | ((90 + y * 2) << 8) | blue);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}

/*
 * Each request to /mdm/<name> is parsed into URL-decoded query parameters, keeping the first value
 * of a repeated key. It is then answered by answer while holding the server's lock, so changes to
 * the shared Store do not interleave. A Fail becomes a refusal with status 200, nested under
 * "message" with an empty languageResources list, except for the three flat upload and inspection
 * calls. Any other RuntimeException gives 500, and an unknown name gives 404. The body then loses
 * every withheld key at any depth and is sent as UTF-8 JSON.
 */
package mdm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A replacement for the app's web server, for running and testing the app here. It answers the
 * app's 15 calls at http://127.0.0.1:PORT/mdm/<resource name>, decrypting the parameters, from the
 * data in stubs/data/*.txt and what the app uploaded since start (kept in memory).
 */
public class MdmServer {

	public static final int PORT = 8089;
	private static final Set<String> FLAT = Set.of("dailyWebUrl", "monthlyWebUrl", "inspectionReportWebUrl");

	/** What GetMobileAppVersionUrl answers: a version above the app's 23.0 prompts an update. */
	public String appVersion = "23.0";
	public boolean mandatoryUpdate = false;
	public String whatsNew = "Faster daily entry and fixes.";
	public String updateUrl = "market://details?id=nic.hp.mdm";
	/** Keys left out of every answer, at any depth, as a server of another version might answer. */
	public final Set<String> withheld = ConcurrentHashMap.newKeySet();

	private final HttpServer http;
	private final Store store;

	private MdmServer(HttpServer http, Store store) {
		this.http = http;
		this.store = store;
	}

	/** Starts on 127.0.0.1:port (0: any free port) with the data of stubs/data in the working directory. */
	public static MdmServer start(int port) throws IOException {
		return start(port, Paths.get("stubs", "data"));
	}

	public static MdmServer start(int port, Path dataDir) throws IOException {
		Path[] files;
		try (Stream<Path> list = Files.list(dataDir)) {
			files = list.filter(p -> p.toString().endsWith(".txt")).sorted().toArray(Path[]::new);
		}
		MdmServer server = new MdmServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0),
				new Store(DataFile.read(files)));
		server.http.createContext("/mdm/", server::handle);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The inspections the app uploaded since start (inspectionReportWebUrl's parameters). */
	public List<Map<String, String>> inspections() {
		return store.inspections;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		MdmServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("MDM replacement server on http://127.0.0.1:" + server.port() + "/mdm/");
	}

	/** A refusal: its status and message in English and Hindi. */
	private static final class Fail extends RuntimeException {
		final String status, local;

		Fail(String status, String message, String local) {
			super(message);
			this.status = status;
			this.local = local;
		}

		Fail(String message, String local) {
			this("false", message, local);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/mdm/".length());
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int i = part.indexOf('=');
			if (!part.isEmpty())
				q.putIfAbsent(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
		}
		Object body;
		int code = 200;
		synchronized (this) {
			try {
				body = answer(name, q);
			} catch (Fail f) {
				Map<String, Object> m = FLAT.contains(name) ? flat(f.status, f.getMessage(), f.local) : message(f.status, f.getMessage(), f.local);
				if (!FLAT.contains(name))
					m.put("languageResources", List.of());
				body = m;
			} catch (RuntimeException e) {
				body = Map.of("message", "Server error: " + e);
				code = 500;
			}
		}
		if (body == null) {
			body = Map.of("message", "Unknown resource " + name);
			code = 404;
		}
		byte[] out = Json.write(withhold(body)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object withhold(Object value) {
		if (value instanceof Map) {
			Map<Object, Object> m = new LinkedHashMap<>();
			((Map<?, ?>) value).forEach((k, v) -> {
				if (!withheld.contains(k))
					m.put(k, withhold(v));
			});
			return m;
		}
		if (value instanceof List)
			return ((List<?>) value).stream().map(this::withhold).collect(Collectors.toList());
		return value;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The decrypted, trimmed parameter; missing or undecryptable refuses the call. */
	private static String param(Map<String, String> q, String name) {
		String plain = Crypto.decrypt(q.get(name));
		if (plain == null)
			throw new Fail("Invalid or missing parameter: " + name, "अमान्य या अनुपस्थित पैरामीटर: " + name);
		return plain.trim();
	}

	private static Map<String, Object> message(String status, String message, String local) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("message", flat(status, message, local));
		return m;
	}

	private static Map<String, Object> flat(String status, String message, String local) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", status);
		m.put("message", message);
		m.put("messageLocal", local);
		return m;
	}

	private Object answer(String name, Map<String, String> q) {
		LocalDate today = LocalDate.now();
		switch (name) {
			case "schoolsWebUrl":
				return account(login(q), today, "Login successful", "लॉगिन सफल");
			case "autoSyncWebUrl":
				return account(login(q), today, "Data updated", "डेटा अद्यतन किया गया");
			case "changePasswordWebUrl": {
				Store.User u = user(param(q, "mobile"));
				String password = q.getOrDefault("password", "").trim().toLowerCase();
				if (!password.matches("[0-9a-f]{32}"))
					throw new Fail("Invalid password", "अमान्य पासवर्ड");
				u.password = password;
				return account(u, today, "Password changed", "पासवर्ड बदल दिया गया");
			}
			case "reSendCodeWebUrl": {
				Store.User u = user(param(q, "mobile"));
				return message("true", "Activation code sent to " + u.mobile, "सक्रियण कोड " + u.mobile + " पर भेजा गया");
			}
			case "changeMobileWebUrl":
				return changeMobile(q);
			case "dashboardUrl": {
				state(q);
				Map<String, Object> m = message("true", "Dashboard updated", "डैशबोर्ड अद्यतन किया गया");
				m.put("stateMaster", store.stateMaster(today));
				return m;
			}
			case "reloadWebUrl": {
				String state = state(q);
				Map<String, Object> m = message("true", "State data loaded", "राज्य का डेटा लोड किया गया");
				m.put("stateMaster", store.stateMaster(today));
				masters(m, state, "reasons", "subReasons");
				m.put("dashboard", store.dashboard(state, today));
				masters(m, state, "foodQalityResons", "languageResources", "holidays", "faq");
				return m;
			}
			case "publicUrl": {
				List<Map<String, String>> list = store.schoolsWhere("StateCode", state(q));
				Map<String, Object> m = message("true", "Schools: " + list.size(), "विद्यालय: " + list.size());
				m.put("user", list.stream().map(s -> store.row(null, s, store.stats(List.of(s), today), "0", "0"))
						.collect(Collectors.toList()));
				return m;
			}
			case "publicSchoolUrl": {
				String state = state(q), district = param(q, "district"), block = param(q, "block");
				Map<String, String> b = store.blocks.get(block);
				if (b == null || !b.get("DistrictCode").equals(district) || !b.get("StateCode").equals(state))
					throw new Fail("Unknown district or block", "अज्ञात जिला या ब्लॉक");
				List<Map<String, String>> list = new ArrayList<>();
				for (Map<String, String> s : store.schoolsWhere("BlockCode", block))
					list.add(Map.of("SchoolCode", s.get("SchoolCode"), "SchoolNameEng", s.get("SchoolNameEng"),
							"SchoolNameLocal", s.get("SchoolNameLocal")));
				Map<String, Object> m = message("true", "Schools: " + list.size(), "विद्यालय: " + list.size());
				m.put("user", list);
				return m;
			}
			case "publicSchoolDetailUrl":
				return schoolDetail(q, today);
			case "mealServeReportUrl":
				return mealServed(q, today);
			case "dailyWebUrl":
			case "monthlyWebUrl":
				return upload(q, name.equals("monthlyWebUrl"));
			case "inspectionReportWebUrl":
				return inspection(q);
			case "GetMobileAppVersionUrl": {
				Map<String, String> v = new LinkedHashMap<>();
				v.put("VersionNumber", appVersion);
				v.put("WhatsNew", whatsNew);
				v.put("Url", updateUrl);
				v.put("Mandatory", mandatoryUpdate ? "Y" : "N");
				String id = q.get("packageid");
				return Map.of("appVersionDetails", id == null || id.equals("nic.hp.mdm") ? List.of(v) : List.of());
			}
			default:
				return null;
		}
	}

	private Store.User user(String mobile) {
		Store.User u = store.user(mobile);
		if (u == null)
			throw new Fail("This mobile number is not registered", "यह मोबाइल नंबर पंजीकृत नहीं है");
		return u;
	}

	/** The user whose mobile and password hash the call carries. */
	private Store.User login(Map<String, String> q) {
		Store.User u = user(param(q, "mobile"));
		if (u.password.isEmpty())
			throw new Fail("nopassword", "No password is set yet: please set your password",
					"अभी कोई पासवर्ड सेट नहीं है: कृपया अपना पासवर्ड सेट करें");
		if (!u.password.equalsIgnoreCase(q.getOrDefault("password", "").trim()))
			throw new Fail("Wrong password", "गलत पासवर्ड");
		return u;
	}

	/** Everything the app stores for a logged-in user (login, password change, sync). */
	private Map<String, Object> account(Store.User u, LocalDate today, String message, String local) {
		List<Map<String, String>> rows = store.userRows(u, today);
		if (rows.isEmpty())
			throw new Fail("No school is assigned to this user", "इस उपयोगकर्ता को कोई विद्यालय नहीं सौंपा गया है");
		String state = store.stateOf(u);
		Map<String, Object> m = message("true", message, local);
		m.put("user", rows);
		masters(m, state, "reasons", "subReasons");
		m.put("dailyTransactions", store.transactions(u, false));
		m.put("monthlyTransaction", store.transactions(u, true));
		masters(m, state, "foodQalityResons", "languageResources", "holidays", "faq");
		return m;
	}

	private static final Map<String, String> MASTER = Map.of("reasons", "tbl_reason_master", "subReasons",
			"tbl_sub_reason_master", "foodQalityResons", "tbl_food_quality_reasons", "languageResources",
			"tbl_language_resource_master", "holidays", "tbl_holidays", "faq", "tbl_faq");

	private void masters(Map<String, Object> m, String state, String... keys) {
		for (String k : keys)
			m.put(k, store.master(MASTER.get(k), state));
	}

	private String state(Map<String, String> q) {
		String state = param(q, "state");
		if (!store.states.containsKey(state))
			throw new Fail("Unknown state " + state, "अज्ञात राज्य " + state);
		return state;
	}

	private Object changeMobile(Map<String, String> q) {
		Store.User u = user(param(q, "mobile"));
		String mobile = param(q, "newmobile");
		if (u.password.isEmpty() || !u.password.equalsIgnoreCase(param(q, "password")))
			throw new Fail("Wrong password", "गलत पासवर्ड");
		if (!mobile.matches("\\d{10}"))
			throw new Fail("The new mobile number must have 10 digits", "नए मोबाइल नंबर में 10 अंक होने चाहिए");
		if (store.user(mobile) != null)
			throw new Fail("The new mobile number is already registered", "नया मोबाइल नंबर पहले से पंजीकृत है");
		u.mobile = mobile;
		return message("true", "Mobile number changed to " + mobile, "मोबाइल नंबर बदलकर " + mobile + " किया गया");
	}

	private Map<String, String> school(String code) {
		Map<String, String> s = store.schools.get(code);
		if (s == null)
			throw new Fail("School " + code + " not found", "विद्यालय " + code + " नहीं मिला");
		return s;
	}

	private Object schoolDetail(Map<String, String> q, LocalDate today) {
		String state = state(q), district = param(q, "district"), block = param(q, "block");
		Map<String, String> s = school(param(q, "school"));
		if (!s.get("StateCode").equals(state) || !s.get("DistrictCode").equals(district) || !s.get("BlockCode").equals(block))
			throw new Fail("School " + s.get("SchoolCode") + " not found", "विद्यालय " + s.get("SchoolCode") + " नहीं मिला");
		Map<String, String> d = store.dailyOf(s.get("SchoolCode"), today), mo = store.monthlyOf(s.get("SchoolCode"), today);
		Map<String, String> r = new LinkedHashMap<>();
		r.put("SchoolCode", s.get("SchoolCode"));
		r.put("MReported", mo == null ? "0" : "1");
		r.put("Enrolment", mo == null ? "" : mo.get("NoOfMDMServed"));
		r.put("MealServed", d == null ? "0" : "1");
		r.put("TotalMealServe", d == null ? "" : d.get("NoOfMDMServed"));
		String[] reason = {"", "", "", ""};
		if (d != null && !d.get("ReasonCode").equals("0"))
			for (Map<String, String> x : store.master("tbl_reason_master", state))
				if (x.get("ReasonCode").equals(d.get("ReasonCode"))) {
					reason[0] = x.get("ReasonEng");
					reason[1] = x.get("ReasonLocal");
				}
		if (d != null && !reason[0].isEmpty())
			for (Map<String, String> x : store.master("tbl_sub_reason_master", state))
				if (x.get("ReasonCode").equals(d.get("ReasonCode")) && x.get("SubReasonCode").equals(d.get("SubReasonCode"))) {
					reason[2] = x.get("SubReasonEng");
					reason[3] = x.get("SubReasonLocal");
				}
		r.put("Reason", reason[0]);
		r.put("ReasonLocal", reason[1]);
		r.put("SubReaon", reason[2]);
		r.put("SubReaonLocal", reason[3]);
		Map<String, Object> m = message("true", s.get("SchoolNameEng"), s.get("SchoolNameLocal"));
		m.put("schoolDetail", List.of(r));
		return m;
	}

	/** The user's schools whose meals served today are under the percentage of their enrolment. */
	private Object mealServed(Map<String, String> q, LocalDate today) {
		Store.User u = user(param(q, "mobile"));
		String p = param(q, "percentage");
		if (!p.matches("\\d{1,9}"))
			throw new Fail("Invalid percentage", "अमान्य प्रतिशत");
		List<Map<String, String>> list = new ArrayList<>();
		long served = 0, enrolled = 0;
		for (Map<String, String> s : store.schoolsOf(u)) {
			Map<String, String> d = store.dailyOf(s.get("SchoolCode"), today);
			int n = d == null ? 0 : Store.num(d.get("NoOfMDMServed")), e = store.enrolment(s, today);
			if ((long) n * 100 >= Long.parseLong(p) * e)
				continue;
			Map<String, String> r = new LinkedHashMap<>();
			r.put("SchoolCode", s.get("SchoolCode"));
			r.put("SchoolName", s.get("SchoolNameEng"));
			r.put("Total", String.valueOf(n));
			r.put("Enrolment", String.valueOf(e));
			r.put("Percentage", e == 0 ? "0" : String.valueOf(n * 100 / e));
			list.add(r);
			served += n;
			enrolled += e;
		}
		Map<String, Object> m = message("true", "Schools under " + p + "%: " + list.size() + ", " + served + " meals served, "
				+ enrolled + " enrolled", p + "% से कम वाले " + list.size() + " विद्यालय: " + served + " भोजन परोसे गए, " + enrolled + " नामांकित");
		m.put("schools", list);
		return m;
	}

	private static LocalDate day(String s) {
		try {
			return LocalDate.parse(s, Store.DAY);
		} catch (DateTimeParseException e) {
			throw new Fail("Invalid date " + s, "अमान्य तिथि " + s);
		}
	}

	/**
	 * Daily: SchoolIds "school,served,shift,reason,sub-..."; monthly: "school,enrolment,Y|N buffer,
	 * Y|N fund,shift-...". Each school must be the sender's and lie in the area sent.
	 */
	private Object upload(Map<String, String> q, boolean monthly) {
		String[] area = {param(q, "stateCode"), param(q, "districtCode"), param(q, "blockCode"), param(q, "clusterCode")};
		Store.User u = user(param(q, "MobileNo"));
		LocalDate date = day(param(q, "servedDate"));
		String ids = param(q, "SchoolIds");
		param(q, "IpAddress");
		param(q, "msgMode");
		List<String[]> items = new ArrayList<>();
		for (String item : ids.split("-")) {
			if (item.isBlank())
				continue;
			String[] f = item.split(",", -1);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim();
			boolean ok = f.length == 5 && f[1].matches("\\d{1,9}") && (monthly ? f[2].matches("[YN]") && f[3].matches("[YN]")
					: !f[3].isEmpty() && !f[4].isEmpty());
			if (!ok)
				throw new Fail("Invalid entry " + item, "अमान्य प्रविष्टि " + item);
			Map<String, String> s = store.schools.get(f[0]);
			if (s == null || !u.isSchool() || !(" " + u.area + " ").contains(" " + f[0] + " "))
				throw new Fail("School " + f[0] + " is not assigned to " + u.mobile,
						"विद्यालय " + f[0] + " " + u.mobile + " को नहीं सौंपा गया है");
			if (!s.get("StateCode").equals(area[0]) || !s.get("DistrictCode").equals(area[1]) || !s.get("BlockCode").equals(area[2])
					|| !s.get("ClusterCode").equals(area[3]))
				throw new Fail("School " + f[0] + " is not in the state, district, block and cluster sent",
						"विद्यालय " + f[0] + " भेजे गए राज्य, जिले, ब्लॉक और संकुल में नहीं है");
			if (!monthly && !f[3].equals("0") && store.master("tbl_reason_master", area[0]).stream()
					.noneMatch(r -> r.get("ReasonCode").equals(f[3])))
				throw new Fail("Unknown reason " + f[3], "अज्ञात कारण " + f[3]);
			items.add(f);
		}
		if (items.isEmpty())
			throw new Fail("No entry sent", "कोई प्रविष्टि नहीं भेजी गई");
		StringBuilder names = new StringBuilder(), local = new StringBuilder();
		for (String[] f : items) {
			if (monthly)
				store.putMonthly(f[0], date, f[1], f[2], f[3], u.mobile);
			else
				store.putDaily(f[0], date, f[1], Store.num(f[1]) > 0 ? "0" : f[3], Store.num(f[1]) > 0 ? "0" : f[4], u.mobile);
			names.append(names.length() > 0 ? ", " : "").append(store.schools.get(f[0]).get("SchoolNameEng")).append(": ").append(f[1]);
			local.append(local.length() > 0 ? ", " : "").append(store.schools.get(f[0]).get("SchoolNameLocal")).append(": ").append(f[1]);
		}
		String when = monthly ? date.getMonthValue() + "-" + date.getYear() : Store.DAY.format(date);
		return flat("true", (monthly ? "Enrolment of " : "Meals served on ") + when + " saved for " + names,
				(monthly ? when + " का नामांकन सहेजा गया: " : when + " को परोसे गए भोजन सहेजे गए: ") + local);
	}

	private static final String[] INSPECTION = {"inspectionID", "stateCode", "districtCode", "blockCode", "clusterCode",
			"schoolCode", "noOfShifts", "foodQuality", "totalEnrollment", "foodGrainStock", "foodAvailability",
			"totalMealsServed", "mealServedDate", "userMobile", "mealMenuFollowed", "sendMode", "IPAddress"};

	private Object inspection(Map<String, String> q) {
		Map<String, String> r = new LinkedHashMap<>();
		for (String k : INSPECTION)
			r.put(k, param(q, k));
		Store.User u = user(r.get("userMobile"));
		if (u.isSchool())
			throw new Fail("Only block, district and state officers record inspections",
					"केवल ब्लॉक, जिला और राज्य अधिकारी निरीक्षण दर्ज करते हैं");
		Map<String, String> s = school(r.get("schoolCode"));
		if (store.schoolsOf(u).stream().noneMatch(x -> x == s))
			throw new Fail("School " + s.get("SchoolCode") + " is not in your area", "विद्यालय " + s.get("SchoolCode") + " आपके क्षेत्र में नहीं है");
		if (r.get("inspectionID").isEmpty() || r.get("inspectionID").equals("0"))
			throw new Fail("No inspection is assigned for this school", "इस विद्यालय का कोई निरीक्षण नहीं सौंपा गया है");
		day(r.get("mealServedDate"));
		if (!r.get("totalEnrollment").matches("\\d{1,9}") || !r.get("totalMealsServed").matches("\\d{1,9}")
				|| !(r.get("foodGrainStock") + r.get("foodAvailability") + r.get("mealMenuFollowed")).matches("[YN]{3}"))
			throw new Fail("Invalid inspection figures", "अमान्य निरीक्षण आंकड़े");
		store.inspections.add(r);
		return flat("true", "Inspection of " + s.get("SchoolNameEng") + " saved", s.get("SchoolNameLocal") + " का निरीक्षण सहेजा गया");
	}
}

/*
 * Loads every section of a DataFile into in-memory maps when constructed, in the order states,
 * districts, blocks, then schools, because each level merges in its parent's row and throws
 * IllegalArgumentException on an unknown parent code. States, districts and blocks also copy their
 * own code, name and officer into the School* columns, so they fill the same user-table rows as
 * schools. Users get their non-empty passwords passed through Crypto.md5, and each user's schools
 * are resolved once as a check. Seeded reports are dated back from today and stored under
 * "school|day" or "school|month-year" keys, so a later put for the same key replaces the earlier
 * report. The query methods build the app's user rows, transaction rows, state figures and
 * dashboard from these maps; for officials, transaction rows are sums per day or per month.
 */
package mdm.server;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The server's state for one run: master data, places, schools and users from the data files, and
 * the daily, monthly and inspection reports (earlier ones from the files, then the app's uploads).
 * Rows are maps keyed by the app's column names, which are also its JSON keys.
 */
final class Store {

	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT);

	/** The school-user table's columns, in DbHelper's order. */
	static final List<String> USER_KEYS = List.of("UserCode", "UserName", "UserNameLocal", "UserPassword", "EmailID",
			"MobileNo", "SchoolCode", "MultipleSchoolID", "SchoolMISCode", "SchoolNameEng", "SchoolNameLocal", "ShiftID",
			"StateCode", "StateNameEng", "StateNameLocal", "DistrictCode", "DistrictNameEng", "DistrictNameLocal",
			"BlockCode", "BlockNameEng", "BlockNameLocal", "PanchayatCode", "PanchayatNameEng", "PanchayatNameLocal",
			"VillageCode", "VillageNameEng", "VillageNameLocal", "SchoolCategoryCode", "SchoolCategoryEng",
			"SchoolCategoryLocal", "ClusterCode", "ClusterNameEng", "ClusterNameLocal", "SchoolTypeEng", "SchoolTypeCode",
			"SchoolTypeLocal", "SchoolTeachers", "SchoolTeachersLocal", "UserLevelCode", "PinCode", "DailyReported",
			"MonthlyReported", "Longitude", "Latitude", "TotalSchools", "InspectionID", "Extra1", "Extra2", "Extra3", "Extra4");
	/** The first 13 keys of dailyTransactions and monthlyTransaction, then each one's own. */
	static final List<String> ENTRY_KEYS = List.of("UserCode", "MobileNo", "SchoolNameEng", "SchoolCode", "MultipleSchoolID",
			"ShiftID", "StateCode", "DistrictCode", "BlockCode", "PanchayatCode", "VillageCode", "ClusterCode", "SchoolCategoryCode");
	static final List<String> DAILY_TAIL = List.of("ReasonCode", "SubReasonCode", "SchoolTypeCode", "NoOfMDMServed", "ServedDate");
	static final List<String> MONTHLY_TAIL = List.of("IsBufferAvailable", "IsFundAvailable", "SchoolTypeCode", "NoOfMDMServed",
			"ServedMonth", "ServedDate");

	static final class User {
		String code, mobile, password, name, nameLocal, email, level, area;

		boolean isSchool() {
			return Store.num(level) >= 4;
		}
	}

	final DataFile data;
	/** By code; each holds the place's columns and its parents', and SchoolCode/SchoolNameEng/... naming it. */
	final Map<String, Map<String, String>> states = new LinkedHashMap<>(), districts = new LinkedHashMap<>(),
			blocks = new LinkedHashMap<>(), schools = new LinkedHashMap<>();
	final List<User> users = new ArrayList<>();
	/** Reports by "school|dd-MM-yyyy" and "school|month-year". */
	final Map<String, Map<String, String>> daily = new LinkedHashMap<>(), monthly = new LinkedHashMap<>();
	final List<Map<String, String>> inspections = new ArrayList<>();

	Store(DataFile data) {
		this.data = data;
		for (Map<String, String> s : data.rows("tbl_state_master"))
			states.put(s.get("StateCode"), named(Map.of(), s, "State", "-"));
		for (Map<String, String> d : data.rows("district"))
			districts.put(d.get("DistrictCode"), named(states.getOrDefault(d.get("StateCode"),
					Map.of("StateCode", d.get("StateCode"))), d, "District", "DEO"));
		for (Map<String, String> b : data.rows("block"))
			blocks.put(b.get("BlockCode"), named(get(districts, b.get("DistrictCode")), b, "Block", "BEO"));
		Map<String, Map<String, String>> clusters = index("cluster", "ClusterCode"), villages = index("village", "VillageCode"),
				categories = index("category", "SchoolCategoryCode"), types = index("type", "SchoolTypeCode");
		for (Map<String, String> s : data.rows("school")) {
			Map<String, String> cluster = get(clusters, s.get("ClusterCode"));
			Map<String, String> m = new HashMap<>(get(blocks, cluster.get("BlockCode")));
			m.putAll(cluster);
			m.putAll(get(villages, s.get("VillageCode")));
			m.putAll(get(categories, s.get("SchoolCategoryCode")));
			m.putAll(get(types, s.get("SchoolTypeCode")));
			m.putAll(s);
			m.put("SchoolMISCode", s.get("SchoolCode"));
			m.put("SchoolTeachersLocal", s.get("SchoolTeachers"));
			schools.put(s.get("SchoolCode"), m);
		}
		for (Map<String, String> r : data.rows("user")) {
			User u = new User();
			u.code = r.get("UserCode");
			u.mobile = r.get("MobileNo");
			u.password = r.get("Password").isEmpty() ? "" : Crypto.md5(r.get("Password"));
			u.name = r.get("UserName");
			u.nameLocal = r.get("UserNameLocal");
			u.email = r.get("EmailID");
			u.level = r.get("UserLevelCode");
			u.area = r.get("Area");
			schoolsOf(u); // fails on an unknown school code
			users.add(u);
		}
		LocalDate today = LocalDate.now();
		for (Map<String, String> r : data.rows("daily"))
			putDaily(r.get("SchoolCode"), today.minusDays(num(r.get("DaysAgo"))), r.get("NoOfMDMServed"), r.get("ReasonCode"),
					r.get("SubReasonCode"), "");
		for (Map<String, String> r : data.rows("monthly"))
			putMonthly(r.get("SchoolCode"), today.minusMonths(num(r.get("MonthsAgo"))).withDayOfMonth(1), r.get("Enrolment"),
					r.get("IsBufferAvailable"), r.get("IsFundAvailable"), "");
	}

	private Map<String, Map<String, String>> index(String section, String key) {
		Map<String, Map<String, String>> m = new HashMap<>();
		for (Map<String, String> r : data.rows(section))
			m.put(r.get(key), r);
		return m;
	}

	private static Map<String, String> get(Map<String, Map<String, String>> m, String code) {
		Map<String, String> r = m.get(code);
		if (r == null)
			throw new IllegalArgumentException("schools.txt: unknown code " + code);
		return r;
	}

	private static Map<String, String> named(Map<String, String> parent, Map<String, String> row, String kind, String officer) {
		Map<String, String> m = new HashMap<>(parent);
		m.putAll(row);
		m.put("SchoolCode", row.get(kind + "Code"));
		m.put("SchoolNameEng", row.get(kind + "NameEng"));
		m.put("SchoolNameLocal", row.get(kind + "NameLocal"));
		m.put("SchoolTeachers", row.getOrDefault(officer, ""));
		m.put("SchoolTeachersLocal", row.getOrDefault(officer + "Local", ""));
		return m;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	User user(String mobile) {
		return users.stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null);
	}

	List<Map<String, String>> schoolsWhere(String key, String value) {
		return schools.values().stream().filter(s -> value.equals(s.get(key))).collect(Collectors.toList());
	}

	/** A school user's schools in their order, or the schools of an official's area. */
	List<Map<String, String>> schoolsOf(User u) {
		if (u.isSchool())
			return Arrays.stream(u.area.trim().split("\\s+")).map(c -> get(schools, c)).collect(Collectors.toList());
		return schoolsWhere(u.level.equals("1") ? "StateCode" : u.level.equals("2") ? "DistrictCode" : "BlockCode", u.area);
	}

	/** The official's state, district or block (naming columns as for a school). */
	Map<String, String> areaOf(User u) {
		Map<String, String> a = (u.level.equals("1") ? states : u.level.equals("2") ? districts : blocks).get(u.area);
		return a == null ? Map.of("StateCode", u.area) : a;
	}

	String stateOf(User u) {
		List<Map<String, String>> mine = schoolsOf(u);
		return u.isSchool() ? (mine.isEmpty() ? "" : mine.get(0).get("StateCode")) : areaOf(u).get("StateCode");
	}

	void putDaily(String school, LocalDate day, String served, String reason, String sub, String mobile) {
		daily.put(school + "|" + DAY.format(day), new HashMap<>(Map.of("SchoolCode", school, "ServedDate", DAY.format(day),
				"NoOfMDMServed", served, "ReasonCode", reason, "SubReasonCode", sub, "ShiftID", get(schools, school).get("ShiftID"),
				"MobileNo", mobile)));
	}

	void putMonthly(String school, LocalDate day, String enrolment, String buffer, String fund, String mobile) {
		monthly.put(school + "|" + month(day), new HashMap<>(Map.of("SchoolCode", school, "ServedDate", DAY.format(day),
				"ServedMonth", String.valueOf(day.getMonthValue()), "NoOfMDMServed", enrolment, "IsBufferAvailable", buffer,
				"IsFundAvailable", fund, "ShiftID", get(schools, school).get("ShiftID"), "MobileNo", mobile)));
	}

	private static String month(LocalDate day) {
		return day.getMonthValue() + "-" + day.getYear();
	}

	Map<String, String> dailyOf(String school, LocalDate day) {
		return daily.get(school + "|" + DAY.format(day));
	}

	Map<String, String> monthlyOf(String school, LocalDate day) {
		return monthly.get(school + "|" + month(day));
	}

	/** The enrolment of the day's month: reported, else the school's last known one. */
	int enrolment(Map<String, String> school, LocalDate day) {
		Map<String, String> m = monthlyOf(school.get("SchoolCode"), day);
		return num(m != null ? m.get("NoOfMDMServed") : school.get("Enrolment"));
	}

	/** {schools, reported on the day, meals served, reported in the month, enrolment reported}. */
	int[] stats(List<Map<String, String>> list, LocalDate day) {
		int[] s = {list.size(), 0, 0, 0, 0};
		for (Map<String, String> school : list) {
			Map<String, String> d = dailyOf(school.get("SchoolCode"), day), m = monthlyOf(school.get("SchoolCode"), day);
			if (d != null) {
				s[1]++;
				s[2] += num(d.get("NoOfMDMServed"));
			}
			if (m != null) {
				s[3]++;
				s[4] += num(m.get("NoOfMDMServed"));
			}
		}
		return s;
	}

	/** A school-user table row: from a school or an area, for a user (null: public row). */
	Map<String, String> row(User u, Map<String, String> base, int[] st, String multipleId, String inspectionId) {
		Map<String, String> r = new LinkedHashMap<>();
		for (String k : USER_KEYS)
			r.put(k, base.getOrDefault(k, ""));
		r.put("UserLevelCode", "0");
		if (u != null) {
			r.put("UserCode", u.code);
			r.put("UserName", u.name);
			r.put("UserNameLocal", u.nameLocal);
			r.put("UserPassword", u.password);
			r.put("EmailID", u.email);
			r.put("MobileNo", u.mobile);
			r.put("UserLevelCode", u.level);
		}
		r.put("MultipleSchoolID", multipleId);
		r.put("InspectionID", inspectionId);
		r.put("TotalSchools", String.valueOf(st[0]));
		r.put("DailyReported", String.valueOf(st[1]));
		r.put("MonthlyReported", String.valueOf(st[3]));
		return r;
	}

	/**
	 * The user's rows: a school user's schools (MultipleSchoolID 1, 2...), a block officer's schools
	 * (each open for inspection), a district officer's blocks or a state officer's districts, with
	 * their totals and reports of the day.
	 */
	List<Map<String, String>> userRows(User u, LocalDate day) {
		List<Map<String, String>> rows = new ArrayList<>();
		List<Map<String, String>> mine = schoolsOf(u);
		if (u.isSchool() || u.level.equals("3")) {
			for (int i = 0; i < mine.size(); i++)
				rows.add(row(u, mine.get(i), stats(mine.subList(i, i + 1), day), u.isSchool() ? String.valueOf(i + 1) : "0",
						u.isSchool() ? "0" : String.valueOf(i + 1)));
			return rows;
		}
		boolean district = u.level.equals("2");
		for (Map<String, String> a : (district ? blocks : districts).values())
			if (u.area.equals(a.get(district ? "DistrictCode" : "StateCode")))
				rows.add(row(u, a, stats(schoolsWhere(district ? "BlockCode" : "DistrictCode", a.get("SchoolCode")), day), "0", "0"));
		return rows;
	}

	/**
	 * dailyTransactions / monthlyTransaction: a school user's own reports; for an official one row
	 * per day (month) of the area's reports, with MultipleSchoolID = schools reported (the app sums
	 * it), NoOfMDMServed summed and buffer/fund as "available/not available".
	 */
	List<Map<String, String>> transactions(User u, boolean monthlyRows) {
		Map<String, Map<String, String>> store = monthlyRows ? monthly : daily;
		List<String> tail = monthlyRows ? MONTHLY_TAIL : DAILY_TAIL;
		List<Map<String, String>> out = new ArrayList<>(), mine = schoolsOf(u);
		TreeMap<LocalDate, Map<String, String>> sums = new TreeMap<>();
		for (int i = 0; i < mine.size(); i++)
			for (Map<String, String> e : store.values()) {
				if (!e.get("SchoolCode").equals(mine.get(i).get("SchoolCode")))
					continue;
				if (u.isSchool()) {
					out.add(entry(u, mine.get(i), e, String.valueOf(i + 1), tail));
					continue;
				}
				LocalDate d = LocalDate.parse(e.get("ServedDate"), DAY);
				Map<String, String> a = sums.computeIfAbsent(monthlyRows ? d.withDayOfMonth(1) : d, k -> new HashMap<>(Map.of(
						"ServedDate", DAY.format(k), "ServedMonth", String.valueOf(k.getMonthValue()), "ReasonCode", "0",
						"SubReasonCode", "0", "ShiftID", "0")));
				add(a, "Schools", 1);
				add(a, "NoOfMDMServed", num(e.get("NoOfMDMServed")));
				if (monthlyRows) {
					add(a, e.get("IsBufferAvailable") + "Buffer", 1);
					add(a, e.get("IsFundAvailable") + "Fund", 1);
				}
			}
		for (Map<String, String> a : sums.values()) {
			a.put("IsBufferAvailable", num(a.get("YBuffer")) + "/" + num(a.get("NBuffer")));
			a.put("IsFundAvailable", num(a.get("YFund")) + "/" + num(a.get("NFund")));
			out.add(entry(u, areaOf(u), a, a.get("Schools"), tail));
		}
		return out;
	}

	private static void add(Map<String, String> m, String key, int n) {
		m.put(key, String.valueOf(num(m.get(key)) + n));
	}

	private static Map<String, String> entry(User u, Map<String, String> base, Map<String, String> e, String id, List<String> tail) {
		Map<String, String> r = new LinkedHashMap<>();
		for (String k : ENTRY_KEYS)
			r.put(k, base.getOrDefault(k, ""));
		r.put("UserCode", u.code);
		r.put("MobileNo", u.mobile);
		r.put("MultipleSchoolID", id);
		r.put("ShiftID", e.get("ShiftID"));
		for (String k : tail)
			r.put(k, e.getOrDefault(k, base.getOrDefault(k, "")));
		return r;
	}

	/** The state master rows, carrying the state's figures: see StartFragment and WelcomeFragment. */
	List<Map<String, String>> stateMaster(LocalDate day) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> s : data.rows("tbl_state_master")) {
			int[] st = stats(schoolsWhere("StateCode", s.get("StateCode")), day);
			Map<String, String> r = new LinkedHashMap<>(s);
			r.put("StateLogo", String.valueOf(st[0]));
			r.put("MessageOne", String.valueOf(st[3]));
			r.put("MessageTwo", String.valueOf(st[0] - st[3]));
			r.put("MessageThree", String.valueOf(st[4]));
			r.put("MessageOneLocal", String.valueOf(st[1]));
			r.put("MessageTwoLocal", String.valueOf(st[0] - st[1]));
			r.put("MessageThreeLocal", String.valueOf(st[2]));
			out.add(r);
		}
		return out;
	}

	/** The dashboard row of a state: schools, enrolment of the month, served on the day, last day served. */
	List<Map<String, String>> dashboard(String state, LocalDate day) {
		List<Map<String, String>> list = schoolsWhere("StateCode", state);
		int[] st = stats(list, day);
		LocalDate last = null;
		for (Map<String, String> e : daily.values())
			if (schools.get(e.get("SchoolCode")).get("StateCode").equals(state)) {
				LocalDate d = LocalDate.parse(e.get("ServedDate"), DAY);
				last = last == null || d.isAfter(last) ? d : last;
			}
		return List.of(Map.of("Schools", String.valueOf(st[0]), "Enrolments", String.valueOf(st[4]),
				"TotalServed", String.valueOf(st[2]), "LastServed", last == null ? "" : DAY.format(last)));
	}

	/** A master table's rows for a state: those without a state column, of the state, or of "0" (all). */
	List<Map<String, String>> master(String section, String state) {
		return data.rows(section).stream().filter(r -> {
			String s = r.containsKey("StateCode") ? r.get("StateCode") : r.get("StateID");
			return s == null || s.isEmpty() || s.equals("0") || s.equals(state);
		}).collect(Collectors.toList());
	}
}

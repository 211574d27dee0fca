package mdm.server;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import nic.hp.mdm.model.DbHelper;

/**
 * Prints the SQL script of the app's asset database (src/main/assets/mdm.db): DbHelper's version and
 * schema, then the rows of stubs/data/master.txt (or the file given as argument). The app reads FAQ
 * and food-quality rows without a state filter, so rows of other states than the default one are
 * left out, except the state list itself. Only DbHelper's constants are used, so it runs on a plain
 * JVM. Usage (see README): java -cp target/test-classes mdm.server.MakeAssetDb > mdm.sql, then
 * sqlite3 src/main/assets/mdm.db < mdm.sql
 */
public class MakeAssetDb {

	/** The app's default state (BaseFragment.getState). */
	static final String STATE = "02";

	public static void main(String[] args) throws Exception {
		DataFile data = DataFile.read(Paths.get(args.length > 0 ? args[0] : "stubs/data/master.txt"));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
		out.println("PRAGMA page_size = 1024;"); // a smaller file than the default 4096
		out.println("PRAGMA user_version = " + DbHelper.DATABASE_VERSION + ";");
		out.println("BEGIN TRANSACTION;");
		for (String sql : DbHelper.CREATE_TABLES.split(";"))
			out.println(sql + ";");
		for (Map.Entry<String, List<Map<String, String>>> section : data.sections.entrySet()) {
			for (Map<String, String> row : section.getValue()) {
				String state = row.get(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE);
				if (state != null && !STATE.equals(state) && !section.getKey().equals(DbHelper.TABLE_NAME_STATE_MASTER))
					continue;
				StringBuilder values = new StringBuilder();
				for (String value : row.values())
					values.append(values.length() == 0 ? "'" : ", '").append(value.replace("'", "''")).append('\'');
				out.println("INSERT INTO " + section.getKey() + " (" + String.join(", ", row.keySet()) + ") VALUES (" + values + ");");
			}
		}
		out.println("COMMIT;");
		out.flush();
	}
}

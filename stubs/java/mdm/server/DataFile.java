package mdm.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the replacement server's data files (stubs/data/*.txt), which the app's asset database is
 * also made from. A file holds sections: a line "[name]" (a table of the app's database, or one of
 * the server's own lists), then a header line of column names separated by "|", then one row a
 * line. Lines starting with "#" and empty lines are skipped; "\n" in a value stands for a new line.
 */
public class DataFile {

	/** Section name to rows; each row maps column name to value, in the header's order. */
	public final Map<String, List<Map<String, String>>> sections = new LinkedHashMap<>();

	public static DataFile read(Path... files) throws IOException {
		DataFile data = new DataFile();
		for (Path file : files) {
			List<Map<String, String>> rows = null;
			String[] header = null;
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					rows = data.sections.computeIfAbsent(line.substring(1, line.length() - 1), k -> new ArrayList<>());
					header = null;
				} else if (header == null) {
					header = line.split("\\|", -1);
				} else {
					String[] values = line.split("\\|", -1);
					if (values.length != header.length)
						throw new IOException(file + ": " + header.length + " columns expected: " + line);
					Map<String, String> row = new LinkedHashMap<>();
					for (int i = 0; i < header.length; i++)
						row.put(header[i], values[i].replace("\\n", "\n"));
					rows.add(row);
				}
			}
		}
		return data;
	}

	public List<Map<String, String>> rows(String section) {
		return sections.getOrDefault(section, new ArrayList<>());
	}
}

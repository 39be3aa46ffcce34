// Stand-in for the host platform: stored records as SQL text, one statement a record,
// INSERT INTO <entity> VALUES ('<the record as JSON>'); the form in which the stand-in's designers and
// permission service export records and read them back. Line breaks between statements may be lost.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public final class RecordSql {
	private static final String INSERT = "INSERT INTO ";
	private static final String VALUES = " VALUES ('";

	private RecordSql() {
	}

	public static String insert(DynamicObject record) {
		return INSERT + record.getDataEntityType().getName() + VALUES + Json.text(record).replace("'", "''") + "');"
				+ System.lineSeparator();
	}

	/** The statements of the text, each as written by insert (without its line break). */
	public static List<String> split(String text) {
		List<String> out = new ArrayList<>();
		int i = skipSpace(text, 0);
		while (i < text.length()) {
			if (!text.startsWith(INSERT, i)) {
				throw new IllegalArgumentException("not a record statement at " + i + ": " + excerpt(text, i));
			}
			int values = text.indexOf(VALUES, i);
			if (values < 0) {
				throw new IllegalArgumentException("no values at " + i + ": " + excerpt(text, i));
			}
			int j = values + VALUES.length();
			while (j < text.length()) {
				if (text.charAt(j) == '\'') {
					if (j + 1 < text.length() && text.charAt(j + 1) == '\'') {
						j += 2;
						continue;
					}
					break;
				}
				j++;
			}
			if (!text.startsWith("');", j)) {
				throw new IllegalArgumentException("unterminated statement at " + i + ": " + excerpt(text, i));
			}
			out.add(text.substring(i, j + 3));
			i = skipSpace(text, j + 3);
		}
		return out;
	}

	/** The records of the statements in the text. */
	public static List<DynamicObject> parse(String text) {
		List<DynamicObject> out = new ArrayList<>();
		for (String statement : split(text)) {
			int values = statement.indexOf(VALUES);
			String entity = statement.substring(INSERT.length(), values).trim();
			String json = statement.substring(values + VALUES.length(), statement.length() - 3).replace("''", "'");
			out.add(Json.toObject(entity, (JSONObject) Json.parse(json)));
		}
		return out;
	}

	private static int skipSpace(String text, int i) {
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i;
	}

	private static String excerpt(String text, int i) {
		return text.substring(i, Math.min(text.length(), i + 40));
	}
}

// Stand-in for the host platform: what the platform's designer would hold, read from every
// metadata.properties on the class path (forms, plug-ins, controls, operations, tables, apps).
package kd.bos.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public final class Metadata {
	private static final Properties PROPS = load();

	private Metadata() {
	}

	private static Properties load() {
		Properties all = new Properties();
		try {
			Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("metadata.properties");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					all.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return all;
	}

	public static String get(String key) {
		String v = PROPS.getProperty(key);
		return v == null ? null : v.trim();
	}

	public static List<String> list(String key) {
		String v = get(key);
		if (v == null || v.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> out = new ArrayList<>();
		for (String s : v.split(",")) {
			if (!s.trim().isEmpty()) {
				out.add(s.trim());
			}
		}
		return out;
	}

	/** The keys that start with {@code prefix}, without it. */
	/** A new form's values (form.<id>.default.<field>) of the fields of an entry (.entry.<field>), or of the header for null. */
	public static java.util.Map<String, Object> defaults(String formId, String entry) {
		java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
		for (String field : keys("form." + formId + ".default.")) {
			String value = get("form." + formId + ".default." + field);
			if (java.util.Objects.equals(entry, get("form." + formId + ".entry." + field))) {
				out.put(field, "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
			}
		}
		return out;
	}

	public static List<String> keys(String prefix) {
		List<String> out = new ArrayList<>();
		for (String k : PROPS.stringPropertyNames()) {
			if (k.startsWith(prefix)) {
				out.add(k.substring(prefix.length()));
			}
		}
		Collections.sort(out);
		return out;
	}
}

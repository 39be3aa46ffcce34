// Stand-in for the host platform's API (kd.bos.*): a text with one value per locale.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
	public static final String DEFAULT_LOCALE = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String value) {
		put(DEFAULT_LOCALE, value);
	}

	public LocaleString(String locale, String value) {
		put(locale, value);
	}

	public String getLocaleValue() {
		String v = get(DEFAULT_LOCALE);
		if (v == null && !isEmpty()) {
			v = values().iterator().next();
		}
		return v;
	}

	public String getDefaultItem() {
		return getLocaleValue();
	}

	public void setLocaleValue(String value) {
		put(DEFAULT_LOCALE, value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}

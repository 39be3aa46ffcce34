// Stand-in for the host platform's API (kd.bos.*): settings by tenant, read from system properties
// ("<tenant>.<key>" first, then "<key>").
package kd.bos.session;

public final class SystemPropertyUtils {
	private SystemPropertyUtils() {
	}

	public static String getProptyByTenant(String key, String tenantId) {
		String v = tenantId == null ? null : System.getProperty(tenantId + "." + key);
		return v != null ? v : System.getProperty(key);
	}

	public static int getInteger(String tenantId, String key, int defaultValue) {
		String v = getProptyByTenant(key, tenantId);
		if (v == null || v.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}

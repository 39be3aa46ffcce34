// Stand-in for the host platform's API (kd.bos.*): builds client actions, such as row colours.
package kd.bos.form;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClientActions {
	private ClientActions() {
	}

	public static RowStyleBuilder createRowStyleBuilder() {
		return new RowStyleBuilder();
	}

	/** Builds a row style. */
	public static class RowStyleBuilder {
		private final Map<String, Object> style = new LinkedHashMap<>();

		public RowStyleBuilder setRows(int[] rows) {
			style.put("rows", Arrays.toString(rows));
			return this;
		}

		public RowStyleBuilder setBackColor(String color) {
			style.put("backColor", color);
			return this;
		}

		public RowStyleBuilder buildStyle() {
			return this;
		}

		public ClientAction build() {
			return new ClientAction("setRowStyle", style);
		}
	}

	/** An action for a control of the client. */
	public static class ClientAction {
		private final String method;
		private final Map<String, Object> args;

		ClientAction(String method, Map<String, Object> args) {
			this.method = method;
			this.args = args;
		}

		public void invokeControlMethod(IClientViewProxy proxy, String key) {
			proxy.invokeControlMethod(key, method, args);
		}
	}
}

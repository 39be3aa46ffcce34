// Stand-in for the host platform's API (kd.bos.*): compares two process designs by their nodes (a design
// is JSON with a "nodes" array of objects with "id"; other text has no nodes).
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;

public final class DynamicSchemeUtil {
	private DynamicSchemeUtil() {
	}

	public static ProcessDiffResult diffProcessNodes(String oldDesign, String newDesign) {
		Set<String> before = nodes(oldDesign);
		Set<String> after = nodes(newDesign);
		List<String> added = new ArrayList<>(after);
		added.removeAll(before);
		List<String> removed = new ArrayList<>(before);
		removed.removeAll(after);
		return new ProcessDiffResult(added, removed);
	}

	private static Set<String> nodes(String design) {
		Set<String> ids = new LinkedHashSet<>();
		try {
			Object parsed = design == null ? null : JSON.parse(design);
			JSONArray nodes = parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONArray("nodes") : null;
			if (nodes != null) {
				for (Object node : nodes) {
					if (node instanceof JSONObject) {
						ids.add(((JSONObject) node).getString("id"));
					}
				}
			}
		} catch (RuntimeException e) {
			// not JSON: a design without nodes
		}
		return ids;
	}
}

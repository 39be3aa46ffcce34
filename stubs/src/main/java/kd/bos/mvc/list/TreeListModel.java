// Stand-in for the host platform's API (kd.bos.*): a tree list's tree; its query parameters
// ("order") sort the groups.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;

public class TreeListModel implements ITreeModel {
	private Map<String, Object> queryParas = new HashMap<>();

	public Map<String, Object> getQueryParas() {
		return queryParas;
	}

	public void setQueryParas(Map<String, Object> queryParas) {
		this.queryParas = queryParas;
	}
}

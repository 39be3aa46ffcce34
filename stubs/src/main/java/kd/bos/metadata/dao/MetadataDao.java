// Stand-in for the host platform's API (kd.bos.*): the metadata store. A form's design record is its
// bos_formmeta record (id, number, name); a form known only to metadata.properties has its number as id.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;

public final class MetadataDao {
	private static final String FORM_META = "bos_formmeta";

	private MetadataDao() {
	}

	public static String getIdByNumber(String number, MetaCategory category) {
		List<DynamicObject> found = Store.query(FORM_META, new QFilter[] {new QFilter("number", "=", number)});
		return found.isEmpty() ? number : found.get(0).getString("id");
	}

	public static AbstractMetadata readMeta(String id, MetaCategory category) {
		DynamicObject record = Store.load(FORM_META, id);
		return new FormMetadata(record != null ? record.getString("number") : id);
	}

	public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
		return readMeta(id, category);
	}
}

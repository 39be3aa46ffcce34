// Stand-in for the host platform's API (kd.bos.*): the print designer's export and import of designs of
// one kind (S: the kind's store, T: one design as exported).
package kd.bos.print.business.metedata.service.migrate;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class AbstractImpExp<S, T> {
	/** Exports the designs with the ids as one archive in the temp file cache; its URL. */
	public abstract String doExport(List<String> ids, int timeoutSeconds);

	/** Imports the designs of an archive: "count" designs read, "success" stored, "message" the failures. */
	public abstract Map<String, Object> doImport(InputStream in);
}

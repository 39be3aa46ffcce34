// Stand-in for the host platform's API (kd.bos.*): apps' designs, from their bos_devportal_bizapp records.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;

public final class AppMetaServiceHelper {
	private AppMetaServiceHelper() {
	}

	/** The app's design, or null when no app has the id. */
	public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withExtension) {
		DynamicObject app = Store.load("bos_devportal_bizapp", appId);
		return app == null ? null : new AppMetadata(app);
	}
}

// Stand-in for the host platform's API (kd.bos.*): id generation.
package kd.bos.id;

import kd.bos.db.DB;

public final class ID {
	private ID() {
	}

	public static long genLongId() {
		return DB.genGlobalLongId();
	}
}

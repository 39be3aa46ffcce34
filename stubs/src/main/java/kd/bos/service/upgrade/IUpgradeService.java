// Stand-in for the host platform's API (kd.bos.*): an upgrade hook, run by the upgrader before and after
// it executes an upgrade's SQL; a hook overrides the step it needs, the other succeeds doing nothing.
package kd.bos.service.upgrade;

public interface IUpgradeService {
	default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFile) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		return result;
	}

	default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFile) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		return result;
	}
}

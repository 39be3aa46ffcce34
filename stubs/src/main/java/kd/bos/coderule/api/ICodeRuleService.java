// Stand-in for the host platform's API (kd.bos.*): the code-rule service (a class, so that a service
// factory can create it); numbers come from CodeRuleServiceHelper.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ICodeRuleService {
	public String getNumber(String entity, DynamicObject data, String orgId) {
		return CodeRuleServiceHelper.getNumber(entity, data, orgId);
	}
}

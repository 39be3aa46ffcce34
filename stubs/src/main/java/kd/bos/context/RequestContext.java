// Stand-in for the host platform's API (kd.bos.*): the context of the current request, from the
// host's settings and the console's current user.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.host.Host;
import kd.bos.lang.Lang;

public class RequestContext implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long userId;
	private final String traceId = UUID.randomUUID().toString();

	private RequestContext(long userId) {
		this.userId = userId;
	}

	public static RequestContext get() {
		return new RequestContext(Host.userId());
	}

	public String getAccountId() {
		return Host.accountId();
	}

	public String getTenantId() {
		return Host.tenantId();
	}

	public long getCurrUserId() {
		return userId;
	}

	public long getOrgId() {
		return Long.getLong("ricc.org", 100000L);
	}

	public String getTraceId() {
		return traceId;
	}

	public Lang getLang() {
		return Lang.get();
	}
}

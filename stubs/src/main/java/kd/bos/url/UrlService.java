// Stand-in for the host platform's API (kd.bos.*): this environment's own address, from the setting
// ricc.url, else the host's web server on 127.0.0.1.
package kd.bos.url;

import kd.bos.host.WebServer;

public final class UrlService {
	private UrlService() {
	}

	public static String getDomainContextUrl() {
		String url = System.getProperty("ricc.url");
		return url != null && !url.isEmpty() ? url : "http://127.0.0.1:" + WebServer.port() + "/ierp";
	}
}

/*
 * An HttpClient whose constructor registers its own https scheme on port 443, built on a custom
 * SSL context; all other behaviour comes from DefaultHttpClient.
 */
package kd.sys.ricc.common.util;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.ssl.SSLContexts;

/**
 * 访问 https 地址的 HttpClient
 * 目标环境常用自签名证书，这里在 JDK 默认信任之外接受自签名证书；主机名仍按证书校验。
 */
@SuppressWarnings("deprecation")
public class SSLClient extends DefaultHttpClient {

    /**
     * If the SSL context cannot be built, construction fails with GeneralSecurityException and no
     * client is produced.
     */
    public SSLClient() throws GeneralSecurityException {
        super();
        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build();
        // Registering under the name "https" replaces that scheme's entry, so every https request
        // from this client uses this socket factory.
        this.getConnectionManager().getSchemeRegistry()
            .register(new Scheme("https", 443, new SSLSocketFactory(sslContext)));
    }
}

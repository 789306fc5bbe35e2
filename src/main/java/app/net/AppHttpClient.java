package app.net;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client of the cloud code: timeouts, no-cache headers, and the network figures of the
 * last exchange (remote address, connect and response time).
 */
public class AppHttpClient extends DefaultHttpClient {
    private long startMillis;
    private long connectedMillis;
    private long connectMillis = -1;
    private long responseMillis = -1;
    private String remoteHostAddress;

    public AppHttpClient() {
        addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                connectedMillis = System.currentTimeMillis();
                connectMillis = connectedMillis - startMillis;
                Object conn = context.getAttribute(ExecutionContext.HTTP_CONNECTION);
                if (conn instanceof HttpInetConnection) {
                    InetAddress address = ((HttpInetConnection) conn).getRemoteAddress();
                    remoteHostAddress = address == null ? null : address.getHostAddress();
                }
            }
        });
        addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) {
                responseMillis = System.currentTimeMillis() - connectedMillis;
            }
        });
    }

    public void setTimeouts(int connectMs, int readMs) {
        HttpConnectionParams.setConnectionTimeout(getParams(), connectMs);
        HttpConnectionParams.setSoTimeout(getParams(), readMs);
    }

    public void setNoCacheHeaders(HttpRequest request) {
        request.setHeader("Cache-Control", "no-cache");
        request.setHeader("Pragma", "no-cache");
    }

    @Override
    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        startMillis = System.currentTimeMillis();
        return super.execute(request);
    }

    public String getRemoteHostAddress() {
        return remoteHostAddress;
    }

    public long getConnectMillis() {
        return connectMillis;
    }

    public long getResponseMillis() {
        return responseMillis;
    }

    public void shutdown() {
        getConnectionManager().shutdown();
    }
}

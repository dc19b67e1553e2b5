package com.dratavex.react.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's OSS token service, which can't be reached here: an HTTP server on
 * 127.0.0.1 that hands a tenant's signed-in user fresh temporary OSS credentials for an hour, as
 * {"data": {accessKeyId, accessKeySecret, securityToken, expiration}}. A request without the tenant
 * and bearer token headers gets 401.
 */
public class OssTokenServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();

    public OssTokenServer() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/oss/token";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String tenant = request.getHeader("X-CORAL-TENANT");
        String auth = request.getHeader("Authorization");
        if (tenant == null || tenant.isEmpty() || auth == null || !auth.matches("Bearer \\S+")) {
            return new MockResponse().setResponseCode(401);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"data\":{\"accessKeyId\":\"STS."
                + UUID.randomUUID().toString().replace("-", "") + "\",\"accessKeySecret\":\"" + UUID.randomUUID()
                + "\",\"securityToken\":\"" + UUID.randomUUID() + "\",\"expiration\":\""
                + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "\"}}");
    }
}

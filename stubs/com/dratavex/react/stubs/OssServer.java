/*
 * Answers the SDK's upload calls from in-memory maps. Unlike OSS, it accepts any Authorization
 * header beginning with "OSS " without checking the signature, and completing a multipart upload
 * ignores the part list in the request body, joining every stored part in part-number order.
 */
package com.dratavex.react.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Stand-in for Aliyun OSS, which can't be reached here: an HTTP server on 127.0.0.1 that keeps the
 * objects of its buckets and answers the calls of the OSS SDK's resumable upload (initiate, upload
 * part, complete and abort a multipart upload; put an object), in path style as the SDK sends them
 * to an IP endpoint. An unsigned request is refused, and an unknown bucket is NoSuchBucket.
 */
public class OssServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final Set<String> buckets;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, SortedMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    public OssServer(String... buckets) throws IOException {
        this.buckets = new HashSet<>(Arrays.asList(buckets));
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The stored object, or null. */
    public byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String[] path = url.encodedPath().substring(1).split("/", 2);
        String method = request.getMethod();
        byte[] body = request.getBody().readByteArray();
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("OSS ")) {
            return error(403, "AccessDenied", "The request is not signed.");
        }
        if (!buckets.contains(path[0])) {
            return error(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        if (path.length < 2 || path[1].isEmpty()) {
            return error(400, "InvalidObjectName", "No object key.");
        }
        String name = path[0] + "/" + path[1];
        String uploadId = url.queryParameter("uploadId");
        if (method.equals("POST") && url.queryParameterNames().contains("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            uploads.put(id, new TreeMap<>());
            return xml(200, "<InitiateMultipartUploadResult><Bucket>" + path[0] + "</Bucket><Key>" + path[1]
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId != null && !uploads.containsKey(uploadId)) {
            return error(404, "NoSuchUpload", "The specified upload does not exist.");
        } else if (method.equals("PUT") && uploadId != null) {
            uploads.get(uploadId).put(Integer.parseInt(url.queryParameter("partNumber")), body);
            return etag(xml(200, ""), body);
        } else if (method.equals("POST") && uploadId != null) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] part : uploads.remove(uploadId).values()) {
                whole.writeBytes(part);
            }
            objects.put(name, whole.toByteArray());
            // OSS gives a multipart object an ETag that is not the MD5 of its content; here it is
            // that MD5.
            return etag(xml(200, "<CompleteMultipartUploadResult><Location>" + endpoint() + "/" + name
                    + "</Location><Bucket>" + path[0] + "</Bucket><Key>" + path[1] + "</Key><ETag>\""
                    + ByteString.of(whole.toByteArray()).md5().hex().toUpperCase()
                    + "\"</ETag></CompleteMultipartUploadResult>"), whole.toByteArray());
        } else if (method.equals("DELETE") && uploadId != null) {
            uploads.remove(uploadId);
            return xml(204, "");
        } else if (method.equals("PUT")) {
            objects.put(name, body);
            return etag(xml(200, ""), body);
        }
        return error(405, "MethodNotAllowed", "The specified method is not allowed.");
    }

    private static MockResponse error(int status, String code, String message) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static MockResponse xml(int status, String xml) {
        return new MockResponse().setResponseCode(status).setHeader("x-oss-request-id", UUID.randomUUID())
                .setHeader("Content-Type", "application/xml").setBody(xml);
    }

    private static MockResponse etag(MockResponse response, byte[] content) {
        return response.setHeader("ETag", "\"" + ByteString.of(content).md5().hex().toUpperCase() + "\"");
    }
}

/*
 * Runs RNOssModule's uploadFile and cancelUploadFile against a local OssServer and OssTokenServer,
 * checking stored objects, promise results and the ossUploadProgress events JsHost collects. The
 * constructor starts both servers on free ports and stopServers shuts them after each test. config
 * builds fixed temporary credentials for a bucket, and uploaded waits for the promise's resolved
 * map.
 */
package com.dratavex.react.third.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.dratavex.react.module.JsHost;
import com.dratavex.react.stubs.OssServer;
import com.dratavex.react.stubs.OssTokenServer;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RNOssModuleTest {
    private final JsHost host = new JsHost();
    private final RNOssModule module = host.module("RNOss");
    private final OssServer oss;
    private final OssTokenServer tokens;

    /**
     * JUnit makes a new instance per test, so each test gets fresh servers with no stored objects.
     */
    public RNOssModuleTest() throws IOException {
        oss = new OssServer("photos");
        tokens = new OssTokenServer();
    }

    @After
    public void stopServers() throws IOException {
        oss.stop();
        tokens.stop();
    }

    /**
     * Seeding with the size makes the content repeatable for a given size.
     */
    private static File file(int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Fixed credentials valid for an hour; truncating to seconds drops the fractional part from
     * the ISO-8601 expiration text.
     */
    private JavaOnlyMap config(String bucket) {
        return JavaOnlyMap.of("endpoint", oss.endpoint(), "bucketName", bucket, "objectKey", "a/b.bin",
                "accessKeyId", "key", "accessKeySecret", "secret", "securityToken", "token",
                "expiration", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
    }

    private ReadableMap uploaded(File file, ReadableMap config) {
        return (ReadableMap) JsHost.resolved(p -> module.uploadFile(file.getPath(), config, p));
    }

    @Test
    public void uploadsWithFixedCredentials() throws IOException {
        File file = file(300 * 1024);
        ReadableMap result = uploaded(file, config("photos"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), oss.object("photos", "a/b.bin"));
        String md5 = BinaryUtil.calculateBase64Md5(file.getPath());
        assertEquals(file.getPath(), result.getString("filePath"));
        assertEquals(md5, result.getString("md5"));
        assertEquals("a/b.bin", result.getString("objectKey"));
        // The last event is the final progress report: both sizes equal to the file's length and
        // 100 percent, all as strings, with the same md5 and key as the result.
        JsHost.Event last = host.events.get(host.events.size() - 1);
        assertEquals("ossUploadProgress", last.name());
        assertEquals("onProgress", last.data().getString("type"));
        assertEquals(String.valueOf(file.length()), last.data().getString("currentSize"));
        assertEquals(String.valueOf(file.length()), last.data().getString("totalSize"));
        assertEquals("100", last.data().getString("transferPercentage"));
        assertEquals(md5, last.data().getString("md5"));
        assertEquals("a/b.bin", last.data().getString("objectKey"));
    }

    @Test
    public void uploadsWithCredentialsFromTheTokenService() throws IOException {
        File file = file(1000);
        // This map spells the key endPoint and carries the token service's url, tenant and token
        // in place of access keys.
        JavaOnlyMap config = JavaOnlyMap.of("endPoint", oss.endpoint(), "bucketName", "photos", "objectKey", "a/b.bin",
                "url", tokens.url(), "tenantId", "t1", "token", "jwt");
        uploaded(file, config);
        assertArrayEquals(Files.readAllBytes(file.toPath()), oss.object("photos", "a/b.bin"));
    }

    @Test
    public void rejectsServiceErrorsAndMissingFiles() throws IOException {
        Promise unknownBucket = mock(Promise.class);
        module.uploadFile(file(1000).getPath(), config("nowhere"), unknownBucket);
        // NoSuchBucket comes back asynchronously, so verify waits up to 10 seconds; both failures
        // use the code E_RNOss_ERROR.
        verify(unknownBucket, timeout(10000)).reject(eq("E_RNOss_ERROR"), any(Throwable.class));
        Promise missingFile = mock(Promise.class);
        module.uploadFile("/nowhere.bin", config("photos"), missingFile);
        // With no timeout, a missing file must already be rejected when uploadFile returns.
        verify(missingFile).reject(eq("E_RNOss_ERROR"), any(Throwable.class));
    }

    @Test
    public void cancelsTheUploadUnderWay() throws IOException {
        File file = file(2 * 1024 * 1024);
        Promise upload = mock(Promise.class);
        Promise cancelled = mock(Promise.class);
        // JavaScript's calls run one after another on the native modules thread.
        host.context.runOnNativeModulesQueueThread(() -> module.uploadFile(file.getPath(), config("photos"), upload));
        // Queued on the same thread right after the upload, the cancel runs only once uploadFile
        // has returned.
        host.context.runOnNativeModulesQueueThread(() -> module.cancelUploadFile("a/b.bin", cancelled));
        // Cancelling resolves with null, the running upload then rejects, and with the multipart
        // upload never completed no object is stored.
        verify(cancelled, timeout(10000)).resolve(null);
        verify(upload, timeout(10000)).reject(eq("E_RNOss_ERROR"), any(Throwable.class));
        assertNull(oss.object("photos", "a/b.bin"));
    }
}

/*
 * Exposes a React Native module, registered as RNOss, that uploads a local file to an OSS bucket
 * with the SDK's resumable upload and reports progress to JavaScript. uploadFile stores the call's
 * config map. singleClient reads that map to build a cached OSSClient on first use, and the
 * credential provider rereads it each time the SDK asks for a token. Progress goes out as
 * ossUploadProgress device events, and the outcome settles the caller's promise. Only one upload
 * is tracked in currentTask, and starting a new upload or calling cancelUploadFile cancels it.
 */
package com.dratavex.react.third.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RNOssModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private final ReactApplicationContext reactContext;

    /**
     * Built lazily by singleClient and then reused, so the endpoint from the first config stays in
     * effect for later uploads.
     */
    private OSSClient ossClient = null;

    /**
     * Config map from the latest uploadFile call. The credential provider reads it at token time,
     * so a newer call's url or credentials replace older ones.
     */
    private ReadableMap config = null;

    /**
     * Task of the upload in flight. Both completion callbacks clear it, so a later cancel does
     * nothing for a finished upload.
     */
    private OSSAsyncTask currentTask = null;

    public RNOssModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registers for host lifecycle events, though the three handlers below do nothing.
        this.reactContext.addLifecycleEventListener(this);
    }

    /**
     * Needs config to be set, which uploadFile does before it first reaches this method.
     */
    public OSSClient singleClient() {
        if (ossClient != null) {
            return ossClient;
        }

        String endpoint = config.getString("endpoint");
        // Accepts either endpoint or endPoint as the key.
        if (endpoint == null) {
            endpoint = config.getString("endPoint");
        }
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                try {
                    // Without url, the STS fields in config are used as given. With url, a token
                    // is fetched over HTTP each time the provider is asked.
                    String url = RNOssModule.this.config.getString("url");
                    if (url == null) {
                        String ak = RNOssModule.this.config.getString("accessKeyId");
                        String sk = RNOssModule.this.config.getString("accessKeySecret");
                        String securityToken = RNOssModule.this.config.getString("securityToken");
                        String expiration = RNOssModule.this.config.getString("expiration");
                        return new OSSFederationToken(ak, sk, securityToken, expiration);
                    }

                    // Sends tenant and bearer token headers taken from config, and expects a JSON
                    // body whose data object holds the four credential fields.
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("X-CORAL-TENANT", RNOssModule.this.config.getString("tenantId"));
                    conn.setRequestProperty("Authorization", "Bearer " + RNOssModule.this.config.getString("token"));
                    conn.setRequestProperty("x-tenant-id", RNOssModule.this.config.getString("tenantId"));
                    conn.setRequestProperty("x-token-id", RNOssModule.this.config.getString("token"));
                    String content = IOUtils.readStreamAsString(conn.getInputStream(), "utf-8");
                    JSONObject jsonObject = new JSONObject(content);
                    JSONObject data = jsonObject.getJSONObject("data");// 此处根据获取token的json内容写
                    String ak = data.getString("accessKeyId");
                    String sk = data.getString("accessKeySecret");
                    String token = data.getString("securityToken");
                    String expiration = data.getString("expiration");
                    return new OSSFederationToken(ak, sk, token, expiration);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };

        // These timeout, concurrency and retry limits apply to every request made through the
        // cached client.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次

        ossClient = new OSSClient(reactContext, endpoint, credentialProvider, conf);
        return ossClient;
    }

    @Override
    public String getName() {
        return "RNOss";
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }

    @ReactMethod
    public void cancelUploadFile(String objectKey, final Promise promise) {
        // Cancels whatever task is tracked, regardless of objectKey, and resolves whether or not
        // anything was running.
        if (currentTask != null) {
            currentTask.cancel(); // 可以取消任务
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void uploadFile(final String filePath, ReadableMap config, final Promise promise) {
        // A new upload first cancels the tracked one, since only one task reference is kept.
        if (currentTask != null) {
            currentTask.cancel(); // 可以取消任务
        }

        try {
            // Stored before singleClient is reached, so the client and credential provider see
            // this call's settings.
            this.config = config;
            String bucketName = config.getString("bucketName");
            final String objectKey = config.getString("objectKey");
            final ObjectMetadata metadata = new ObjectMetadata();
            // Base64 MD5 of the local file, computed once before the upload and echoed in every
            // progress event and in the result.
            final String md5 = BinaryUtil.calculateBase64Md5(filePath);

            OSSProgressCallback<ResumableUploadRequest> progressCallback = new OSSProgressCallback<ResumableUploadRequest>() {
                @Override
                public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                    WritableMap map = Arguments.createMap();
                    map.putString("type", "onProgress");
                    map.putString("currentSize", String.valueOf(currentSize));
                    map.putString("totalSize", String.valueOf(totalSize));
                    // Integer math keeps two decimals, then the value is rounded. For 1234 of
                    // 5000, 1234*10000/5000 = 2468, which becomes 24.68 and is formatted as 25. A
                    // zero total reports 0, which avoids dividing by zero.
                    map.putString("transferPercentage", totalSize > 0 ? String.format("%.0f", 1.0f * (currentSize * 10000 / totalSize) / 100) : "0");
                    map.putString("md5", md5);
                    map.putString("objectKey", objectKey);

                    // Emitted on the JS device event emitter under the name ossUploadProgress.
                    getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("ossUploadProgress", map);
                }
            };
            ResumableUploadRequest request = new ResumableUploadRequest(bucketName, objectKey, filePath);
            // 设置是否删除之前的断点信息
            request.setDeleteUploadOnCancelling(false);
            request.setProgressCallback(progressCallback);
            // The returned task is stored so that cancelUploadFile or the next uploadFile can
            // cancel it.
            currentTask = singleClient().asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {

                @Override
                public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                    // Clearing the task before resolving keeps a later cancel call from touching a
                    // finished upload.
                    currentTask = null;
                    Log.d("resumableUpload", "success!");

                    WritableMap map = Arguments.createMap();
                    map.putString("filePath", filePath);
                    map.putString("md5", md5);
                    map.putString("objectKey", objectKey);
                    promise.resolve(map);
                }

                @Override
                public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    currentTask = null;
                    // A client error takes precedence over a service error. Both are rejected with
                    // the same code, and if neither is present a generic error is used.
                    if (clientException != null) {
                        // 本地异常，如网络异常等
                        clientException.printStackTrace();
                        promise.reject("E_RNOss_ERROR", clientException);
                    } else if (serviceException != null) {
                        // 服务异常
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());
                        promise.reject("E_RNOss_ERROR", serviceException);
                    } else {
                        promise.reject("E_RNOss_ERROR", new Exception("unknown error"));
                    }
                }
            });
        } catch (Exception e) {
            // Failures before the task starts, such as computing the MD5, reject the promise here.
            // valueOf keeps a null message from breaking the log call.
            Log.e("E_RNOss_ERROR", String.valueOf(e.getMessage()));
            promise.reject("E_RNOss_ERROR", e);
        }
    }
}

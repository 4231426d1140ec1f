/*
 * Wraps OkHttp so each public method builds one Request, enqueues it and returns the Call for
 * cancellation. The plain GET and form methods share a lazily built client with a 5-second connect
 * timeout, loadBitmap uses a second client with an 8 MiB disk cache, and enqueueAuthenticated
 * builds a new client per call. In the methods taking JsonCallback, StringCallback or
 * BitmapCallback, a non-2xx status, a read error and a connection failure all end in the anonymous
 * Callback's onFailure, so the caller sees onSuccess or onError followed by one onFinish.
 */
package com.renlalio.cloudlibrary.http;

import android.graphics.Bitmap;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.utils.PictureUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具类（OkHttp 封装）
 * <p>
 * 提供常用 HTTP 请求能力：
 * - GET 获取字符串或 JSON
 * - POST 表单提交（FormBuilder）
 * - POST Multipart 上传文件（MultipartBuilder）
 * - 获取图片并解码为 Bitmap
 * - 简单的 Basic Auth 支持
 * <p>
 * 使用要点：
 * - 所有回调均会在子线程中执行，使用时请自行切回主线程。
 * - 内部使用一个共享的 OkHttpClient（带超时设置）。
 * - 对于文件上传，传入 writeMap 中值类型为 File 的字段会作为文件上传，其它值以字符串形式放入表单。
 */
public class HttpUtil {
    /**
     * Lazy holder: the JVM initializes this nested class, and so builds the client, once and
     * thread-safely on the first getClient call; the five non-image request methods share its
     * connection pool.
     */
    private static final class HttpClientHolder {
        private static final OkHttpClient client;
        
        static {
            // Only the connect phase is bounded at 5,000 ms; read and write timeouts stay at
            // OkHttp's defaults.
            client = new OkHttpClient.Builder()
                    .connectTimeout(5_000, TimeUnit.MILLISECONDS)  //超时5s
                    .build();
        }
        
        static OkHttpClient getClient() {
            return client;
        }
    }
    
    /** One picture cache for every loadBitmap call: a second cache on the same folder would corrupt its journal. */
    private static final class PictureClientHolder {
        private static final OkHttpClient client;
        
        static {
            // This runs on the first loadBitmap call, so YfApplication.getInstance() must already
            // return the application by then.
            File cacheDirectory = new File(YfApplication.getInstance().getCacheDir(), "picture_cache");
            // 8 * 1024 * 1024 = 8,388,608 bytes; OkHttp stores only responses whose headers allow
            // caching and evicts least recently used entries past this size.
            Cache cache = new Cache(cacheDirectory, 8 * 1024 * 1024); // 8 MiB
            client = new OkHttpClient.Builder()
                    .connectTimeout(5_000, TimeUnit.MILLISECONDS)  //超时5s
                    .cache(cache)
                    .build();
        }
        
        static OkHttpClient getClient() {
            return client;
        }
    }
    
    /**
     * 向指定链接发送请求，并进行用户名密码验证。
     * 返回 Call 以允许调用者取消请求
     *
     * @param url      要请求内容的地址
     * @param callback 请求处理的回调
     * @param userName 用户名
     * @param password 用户密码
     * @return Call 请求对象，允许调用者取消
     */
    public static Call enqueueAuthenticated(String url, Callback callback, String userName, String password) {
        // 配置 OkHttpClient 带 Authenticator
        OkHttpClient authenticatedHttpClient = new OkHttpClient.Builder()
                .authenticator((route, response) -> HttpUtil.authenticate(userName, password, route, response))
                .build();
        
        // The client built above is separate from both holders, so it has neither the 5-second
        // connect timeout nor the picture cache; OkHttp consults its authenticator only when the
        // server answers 401.
        Request request = new Request.Builder()
                .url(url)
                .build();
        // newCall alone sends nothing; enqueue below starts the request on OkHttp's dispatcher
        // threads and returns immediately.
        Call call = authenticatedHttpClient.newCall(request);
        // A raw okhttp3.Callback is used, so the caller gets the Response itself, including a
        // final 401 if the credentials are rejected, and is responsible for closing its body.
        call.enqueue(callback);
        
        return call;
    }
    
    /**
     * 通过 OkHttp 返回一个 JSON 对象，并通过回调返回。
     *
     * @param url      请求的 URL
     * @param callback 完成后的回调
     */
    public static Call getJson(String url, JsonCallback callback) {
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        Call call = HttpClientHolder.getClient().newCall(request);
        call.enqueue(new Callback() {
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body when the block ends, so the body is read
                // completely inside it before the close.
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        // e.g. a 404 becomes an IOException carrying the reason phrase, caught
                        // below and delivered through onError; onSuccess is not called for it.
                        throw new IOException(response.message());
                    }
                    try {
                        // JSONObject needs a top-level object, so an array, an empty body or an
                        // HTML page throws JSONException here.
                        JSONObject result = new JSONObject(responseBody.string());
                        callback.onSuccess(result);
                    }
                    catch (JSONException e) {
                        // The caller gets a localized message instead of the parser's details, and
                        // execution then continues to onFinish below.
                        callback.onError(new Exception(YfApplication.getResString(R.string.json_parse_error)));
                    }
                } catch (IOException e) {
                    // Thrown once OkHttp counts the call as answered, this would only be logged;
                    // every onResponse below hands it to onFailure the same way.
                    onFailure(call, e);
                    return;
                }
                // Reached after onSuccess or the parse error; the IOException path returned early
                // because onFailure already called onFinish, so it fires once.
                callback.onFinish();
            }
            
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp also calls this directly for connection failures, timeouts and
                // cancellation, before any response exists.
                callback.onError(e);
                callback.onFinish();
            }
            
        });
        // Cancelling the returned Call before the response arrives ends in onFailure, so onError
        // and onFinish still run.
        return call;
    }
    
    /**
     * 通过 OkHttp 返回一个字符串，并通过回调返回。
     *
     * @param url      请求的 URL
     * @param callback 完成后的回调
     */
    public static Call getString(String url, StringCallback callback) {
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        Call call = HttpClientHolder.getClient().newCall(request);
        call.enqueue(new Callback() {
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException(response.message());
                    }
                    // string() reads the whole body into memory, decoding with the Content-Type
                    // charset or UTF-8 when none is given.
                    String result = responseBody.string();
                    callback.onSuccess(result);
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                callback.onFinish();
            }
            
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onFinish();
            }
            
        });
        return call;
    }
    
    /**
     * 通过 URL 加载图片（原始字节解码，支持按尺寸采样），回调返回 Bitmap。
     * 注意：回调在后台线程触发，若在回调中直接操作 UI 请自行切回主线程（如 post 或 runOnUiThread）。
     *
     * @param url      图片 URL
     * @param callback 回调接口，返回 Bitmap 或错误
     * @param reqWidth 期望的解码宽度
     * @param reqHeight 期望的解码高度
     * @return 返回 Call 对象以支持取消
     */
    public static Call loadBitmap(String url, BitmapCallback callback, int reqWidth, int reqHeight) {
        Request request = new Request.Builder().get()
                .url(url)
                .build();
        // The picture client lets repeated loads of a cacheable image be answered from the disk
        // cache.
        Call call = PictureClientHolder.getClient().newCall(request);
        call.enqueue(new Callback() {
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException(response.message());
                    }
                    // bytes() buffers the full image in memory before decoding; reqWidth and
                    // reqHeight pass to PictureUtil unchanged.
                    Bitmap result = PictureUtil.getBitmapFromByteArray(responseBody.bytes(), reqWidth, reqHeight);
                    callback.onSuccess(result);
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                callback.onFinish();
            }
            
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onFinish();
            }
            
        });
        return call;
    }
    
    /**
     * 使用 HTTP POST 请求发送表单数据（FormBody），回调返回 JSON 对象。
     *
     * @param url      服务器 URL
     * @param writeMap 表单字段映射（key-value）
     * @param callback JSON 回调
     * @return 返回 Call 对象以支持取消
     */
    public static Call postFormJson(String url, Map<String, String> writeMap, JsonCallback callback) {
        // With a null or empty writeMap post() is never called, so the request goes out as a GET
        // without a body.
        Request.Builder requestBuilder = new Request.Builder().url(url);
        
        // 添加表单参数
        if (writeMap != null && writeMap.size() > 0) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : writeMap.entrySet()) {
                // FormBody form-url-encodes each key and value; fields follow the map's iteration
                // order.
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            requestBuilder.post(formBuilder.build());
        }
        
        Call call = HttpClientHolder.getClient().newCall(requestBuilder.build());
        // Response handling is the same as getJson; only the request body differs.
        call.enqueue(new Callback() {
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException(response.message());
                    }
                    try {
                        JSONObject result = new JSONObject(responseBody.string());
                        callback.onSuccess(result);
                    }
                    catch (JSONException e) {
                        callback.onError(new Exception(YfApplication.getResString(R.string.json_parse_error)));
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                callback.onFinish();
            }
            
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onFinish();
            }
            
        });
        return call;
    }
    
    /**
     * 使用 HTTP POST 请求发送表单数据（FormBody），回调返回字符串。
     *
     * @param url      服务器 URL
     * @param writeMap 表单字段映射
     * @param callback 字符串回调
     * @return 返回 Call 对象
     */
    public static Call postFormString(String url, Map<String, String> writeMap, StringCallback callback) {
        // Same rule as postFormJson: without fields the request becomes a bodyless GET.
        Request.Builder requestBuilder = new Request.Builder().url(url);
        
        // 添加表单参数
        if (writeMap != null && writeMap.size() > 0) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : writeMap.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            requestBuilder.post(formBuilder.build());
        }
        
        Call call = HttpClientHolder.getClient().newCall(requestBuilder.build());
        // Response handling is the same as getString.
        call.enqueue(new Callback() {
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException(response.message());
                    }
                    String result = responseBody.string();
                    callback.onSuccess(result);
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                callback.onFinish();
            }
            
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onFinish();
            }
            
        });
        return call;
    }
    
    /**
     * 使用 HTTP POST 请求发送多部分请求（Multipart），用于上传文件，回调返回字符串结果。
     *
     * @param url      服务器 URL
     * @param writeMap 表单字段映射（key-value）；value 类型为 File 时作为文件上传
     * @param callback 字符串回调
     * @return 返回 Call 对象以支持取消
     */
    public static Call postMultipart(String url, Map<String, Object> writeMap, StringCallback callback) {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        
        // The size check also keeps build() from failing, since MultipartBody rejects a body with
        // no parts; an empty map sends a bodyless GET instead.
        if (writeMap != null && writeMap.size() > 0) {
            // 创建 Multipart 请求体
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM); // 设置 multipart 类型为 form-data
            
            // 添加请求数据
            for (Map.Entry<String, Object> entry : writeMap.entrySet()) {
                String key = entry.getKey();
                // Non-File values become text parts via toString(), e.g. Integer 5 is sent as "5".
                Object value = entry.getValue();
                // 处理文件上传
                if (value instanceof File) {
                    // The file part uses the map key as field name and file.getName() as filename;
                    // its bytes are read when OkHttp writes the request, not here.
                    File file = (File) value;
                    multipartBuilder.addFormDataPart(
                            key,
                            file.getName(),
                            RequestBody.create(
                                    MediaType.parse("multipart/form-data"),
                                    file
                            )
                    );
                }
                else {
                    // 处理普通参数
                    multipartBuilder.addFormDataPart(key, value.toString());
                }
            }
            
            requestBuilder.post(multipartBuilder.build());
        }
        
        Call call = HttpClientHolder.getClient().newCall(requestBuilder.build());
        // Response handling is the same as getString.
        call.enqueue(new Callback() {
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException(response.message());
                    }
                    
                    String result = responseBody.string();
                    callback.onSuccess(result);
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                
                callback.onFinish();
            }
            
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onFinish();
            }
            
        });
        return call;
    }
    
    /**
     * OkHttp Authenticator 实现：用于 Basic Auth 的回调。
     *
     * @param userName 用户名
     * @param password 密码
     * @param route    路由（OkHttp 内部使用）
     * @param response 服务器返回的 Response
     * @return 带上认证头的 Request 或 null（原请求已带认证头时）
     */
    private static Request authenticate(String userName, String password, Route route, Response response) throws IOException {
        // 检查原请求是否已带认证头
        if (response.request().header("Authorization") != null) {
            // The caller then receives the 401 response in onResponse instead of OkHttp retrying
            // with the same rejected credentials.
            return null; // 已认证过，避免重复尝试
        }
        
        // 计算凭据
        String credential = Credentials.basic(userName, password);
        
        // 使用原始请求构造新请求并添加认证头
        return response.request().newBuilder()
                .header("Authorization", credential)
                .build();
    }
}

/*
 * Wraps one Apache HttpClient request with timeouts and retries. It either saves the response body
 * to a file or returns it as UTF-8 text. Each download call builds and closes its own client
 * through createHttpClient, so timeout and retry settings apply from the next call on. The same
 * request object is reused, so headers added through setHeaders accumulate on it. A static connect
 * check probes a URL with plain HttpURLConnection.
 */
package kd.bos.ops.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import kd.bos.ops.Main;
import kd.bos.ops.exception.ResourceNotFoundException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsHelper {

    private HttpRequestBase httpRequest;

    /**
     * In milliseconds. Used both for connecting and for waiting for a pooled connection, while
     * socket reads use SOCKET_TIMEOUT_DEFAULT (180000 ms, three minutes).
     */
    private int timeout;

    /**
     * Passed to StandardHttpRequestRetryHandler in createHttpClient, so it counts retries after
     * the first attempt. It must be set before download is called.
     */
    private int retryTimes = 3;

    private static final int RESP_CODE_SUCCESS = 200;

    private static final int RESP_CODE_NOT_FOUND = 404;

    /**
     * 连接超时时间
     */
    private static final int CONNECT_TIMEOUT_DEFAULT = 10000;

    /**
     * socket 超时时间
     */
    private static final int SOCKET_TIMEOUT_DEFAULT = 180000;

    /**
     * 请求重试次数
     */
    private static final int RETRY_TIME_DEFAULT = 0;

    private final static Logger LOGGER = LoggerFactory.getLogger(HttpsHelper.class);

    public HttpsHelper(String url) {
        this(new HttpGet(url));
    }

    public HttpsHelper(HttpRequestBase httpRequest) {
        this(httpRequest, CONNECT_TIMEOUT_DEFAULT);
    }

    public HttpsHelper(HttpRequestBase httpRequest, int timeout) {
        this.httpRequest = httpRequest;
        this.timeout = timeout;
    }

    public HttpsHelper setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
        return this;
    }

    /**
     * Uses addHeader, so calling this twice, or calling download twice with the same map, sends
     * each header twice. A null map adds nothing.
     */
    public HttpsHelper setHeaders(Map<String, String> headers) {
        if (Objects.nonNull(headers)) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public File download(String des) throws IOException {
        return download(des, null);
    }

    /**
     * Every failure reaches the caller as an IOException wrapping the cause, including a non-200
     * status or a stopped program.
     */
    public File download(String des, Map<String, String> headers) throws IOException {
        try (CloseableHttpClient client = createHttpClient()) {
            // 1. 调用接口
            setHeaders(headers);
            HttpResponse response = client.execute(httpRequest);
            // 2. 判断是否处理成功
            int code = response.getStatusLine().getStatusCode();
            if (code != RESP_CODE_SUCCESS) {
                throw new Exception(String.format("Download file %s error, response code = %s.", httpRequest.getURI(), code));
            }
            // 3. 读取响应内容
            try (InputStream is = response.getEntity().getContent()) {
                // 4. 写入目标文件
                File file = new File(des);
                // The stop flag is checked after the response arrives but before any byte is
                // written, so a stopped run writes nothing from this call.
                if (!Main.isRunning.get()) {
                    throw new Exception(String.format("Download file %s error, program has stopped.", httpRequest.getURI()));
                }
                // copyInputStreamToFile creates missing parent directories and overwrites an
                // existing file at des.
                org.apache.commons.io.FileUtils.copyInputStreamToFile(is, file);
                return file;
            }

        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Unlike download, exceptions are not wrapped. A 404 raises ResourceNotFoundException, and any
     * other non-200 status raises a plain Exception.
     */
    public String downloadContent(Map<String, String> headers) throws Exception {

        try (CloseableHttpClient client = createHttpClient()) {
            // 1. 调用接口
            setHeaders(headers);
            HttpResponse response = client.execute(httpRequest);
            // 2. 判断是否处理成功
            int code = response.getStatusLine().getStatusCode();
            if (code != RESP_CODE_SUCCESS) {
                // 如果是 404
                if (code == RESP_CODE_NOT_FOUND) {
                    throw new ResourceNotFoundException(String.format("Download file %s not found.", httpRequest.getURI()));
                } else {
                    throw new Exception(String.format("Download file %s error, response code = %s.", httpRequest.getURI(), code));
                }
            }
            // 3. 读取响应内容
            try (InputStream is = response.getEntity().getContent()) {
                // 4. 转换为字符串
                return IOUtils.toString(is, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * 判断是否可以连接 URL
     *
     * @param address url
     * @return 是否可以连接
     */
    public static boolean connect(String address) {
        // Only the connect timeout is set, so reading the status uses HttpURLConnection's default
        // read timeout. Any error, such as a malformed address or a refused connection, is logged
        // and yields false, as does every status other than 200.
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_DEFAULT);
            return RESP_CODE_SUCCESS == connection.getResponseCode();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return false;
    }

    public CloseableHttpClient createHttpClient() throws Exception {

        HttpClientBuilder builder = HttpClientBuilder.create();

        // Only https requests get the TLS socket factory; http requests use the builder's default.
        if ("https".equals(httpRequest.getURI().getScheme())) {
            builder.setSSLSocketFactory(this.getSSLSocketFactory());
        }
        // 配置请求
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        requestConfig.setConnectTimeout(timeout);
        requestConfig.setConnectionRequestTimeout(timeout);
        requestConfig.setSocketTimeout(SOCKET_TIMEOUT_DEFAULT);
        builder.setDefaultRequestConfig(requestConfig.build());
        // 重试
        builder.setRetryHandler(new StandardHttpRequestRetryHandler(retryTimes, true));
        return builder.build();
    }

    public HttpRequestBase getHttpRequest() {
        return httpRequest;
    }

    private SSLConnectionSocketFactory getSSLSocketFactory() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // 使用默认的信任库与主机名校验
        ctx.init(null, null, null);
        return new SSLConnectionSocketFactory(ctx);
    }

    public static int getTimeoutDefault() {
        return CONNECT_TIMEOUT_DEFAULT;
    }

    public static int getRetryTimeDefault() {
        return RETRY_TIME_DEFAULT;
    }

}

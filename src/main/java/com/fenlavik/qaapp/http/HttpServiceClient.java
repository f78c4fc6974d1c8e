/*
 * Lazily builds one shared OkHttpClient using double-checked locking. It also returns endpoint
 * settings that are read from System properties on every call and are not cached, so a property
 * set at runtime takes effect on the next call.
 */
package com.fenlavik.qaapp.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttp client of the app and the network addresses. Each address is a setting
 * read here only: a System property when set, otherwise the default.
 */
public class HttpServiceClient {

    private static final String DEFAULT_SERVER_URL = "https://api.backend.example";
    private static final String DEFAULT_SOCKET_HOST = "chat.example";
    private static final int DEFAULT_SOCKET_PORT = 6641;
    private static final String DEFAULT_OSS_ENDPOINT = "https://oss-cn-shanghai.aliyuncs.com";

    /**
     * volatile, so a thread that reads a non-null value also sees the fully built client; the
     * double-checked locking in getClient depends on it.
     */
    private static volatile OkHttpClient client;

    public static OkHttpClient getClient() {
        // The outer check skips locking once the client exists. The inner check stops two threads
        // that both saw null from building two clients.
        if (client == null) {
            synchronized (HttpServiceClient.class) {
                if (client == null) {
                    // 15 s to connect and 20 s each for reads and writes.
                    client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    // 后端地址，例如 https://api.backend.example（请求路径直接拼在后面）
    public static String getServerUrl() {
        return System.getProperty("qaapp.server", DEFAULT_SERVER_URL);
    }

    // 聊天长连接主机
    public static String getSocketHost() {
        return System.getProperty("qaapp.socket.host", DEFAULT_SOCKET_HOST);
    }

    // 聊天长连接端口，属性不是数字时用默认端口
    public static int getSocketPort() {
        String port = System.getProperty("qaapp.socket.port");
        if (port != null) {
            try {
                // The value is trimmed first, so " 7000 " yields 7000. A value such as "abc"
                // throws, is logged, and falls through to 6641.
                return Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return DEFAULT_SOCKET_PORT;
    }

    // OSS 服务地址
    public static String getOssEndpoint() {
        return System.getProperty("qaapp.oss.endpoint", DEFAULT_OSS_ENDPOINT);
    }
}

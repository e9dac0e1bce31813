package com.tencent.mm;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for WeChat's web API (api.weixin.qq.com), which can't be had here: an HTTP server on 127.0.0.1 that
 * serves sns/oauth2/access_token, sns/auth, sns/oauth2/refresh_token and sns/userinfo for one user. A code is
 * good once, tokens and openids are checked, and anything unknown gets WeChat's errcode/errmsg reply.
 */
public class WeChatWebApi {
    public static final String OPENID = "o_standin_user";
    public static final String NICKNAME = "江湖侠客";
    private final HttpServer server;
    private final Set<String> codes = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> accessTokens = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> refreshTokens = Collections.synchronizedSet(new HashSet<>());
    private int issued;

    public WeChatWebApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** A Volley queue whose requests to https://api.weixin.qq.com reach this server. */
    public RequestQueue newQueue(Context context) {
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        return Volley.newRequestQueue(context, new HurlStack(url -> url.replace("https://api.weixin.qq.com", base)));
    }

    /** A fresh authorization code, as WeChat hands one to the app after the user agrees. */
    public synchronized String newCode() {
        String code = "code" + (++issued);
        codes.add(code);
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String tokens(String refreshToken) {
        // Tokens issued here never expire, although the reply says expires_in 7200; WeChat access
        // tokens stop working after those 7200 seconds.
        String accessToken = "access" + (++issued);
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);
        return "{\"access_token\":\"" + accessToken + "\",\"expires_in\":7200,\"refresh_token\":\"" + refreshToken
                + "\",\"openid\":\"" + OPENID + "\",\"scope\":\"snsapi_userinfo\"}";
    }

    private static String error(int errcode, String errmsg) {
        return "{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg + "\"}";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        boolean tokenOk = accessTokens.contains(query.get("access_token")) && OPENID.equals(query.get("openid"));
        String body;
        // appid, secret and grant_type are never read here, so any app gets tokens, whereas WeChat
        // rejects an unknown appid or a wrong secret.
        switch (exchange.getRequestURI().getPath()) {
            case "/sns/oauth2/access_token":
                body = codes.remove(query.get("code")) ? tokens("refresh" + (++issued)) : error(40029, "invalid code");
                break;
            case "/sns/oauth2/refresh_token":
                String refreshToken = query.get("refresh_token");
                body = refreshTokens.contains(refreshToken) ? tokens(refreshToken) : error(40030, "invalid refresh_token");
                break;
            case "/sns/auth":
                body = tokenOk ? error(0, "ok") : error(40001, "invalid credential");
                break;
            case "/sns/userinfo":
                body = tokenOk ? "{\"openid\":\"" + OPENID + "\",\"nickname\":\"" + NICKNAME + "\",\"sex\":1,"
                        + "\"headimgurl\":\"https://example.com/head.png\",\"unionid\":\"u_standin_user\"}"
                        : error(40001, "invalid credential");
                break;
            default:
                body = error(40066, "invalid url");
        }
        // UTF-8 JSON with no charset in Content-Type, as WeChat sends it
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

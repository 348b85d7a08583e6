/*
 * Stand-in for the SDK's platform server (a game's server, not to be had here): plain and small,
 * on the JDK's com.sun.net.httpserver over TLS, bound to 127.0.0.1 on a free port. It keeps its
 * accounts in memory and answers YiZhiSDK's and JavascriptAction's form posts under /game_sdk/ with
 * JSON computed from them: {"status":0,"info":{...}} on success, a non-zero status and an "error"
 * text on refusal. Runs and tests reach it through https.proxyHost / https.proxyPort, a CONNECT
 * tunnel beside it, and trust its certificate for the hosts the two BuildConfigs name, made once
 * per run by the JDK's keytool (see useAsProxy).
 * SMS codes are not sent: each is printed to standard output and kept for smsCode().
 */
package com.yz.lf.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Each post goes to handle, which decodes the form, strips the /game_sdk/ prefix and lets answer
 * choose the reply by the path that remains. A failed require throws IllegalArgumentException,
 * which handle turns into status 1 with the message as the error text; a path that answer does not
 * know gets a bare 404. Accounts are kept by openid and SMS codes by phone, and codeOpenIds names
 * the account that a phone's code logs into. handle, smsCode and newAccount are synchronized, so
 * these maps change under one lock. get_auth_code alone replies in its own code/msg/body shape.
 */
public class PlatformServer {
    private static class Account {
        final String openid;
        String phone = "";
        String token = "";
        boolean bound;
        boolean realName;

        Account(String openid) {
            this.openid = openid;
        }
    }

    private static final char[] STORE_PASSWORD = "platform".toCharArray();
    private static SSLContext tls;

    private final HttpsServer server;
    private final ServerSocket tunnel;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> codeOpenIds = new HashMap<>();
    private int orders;

    public PlatformServer() throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/game_sdk/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptTunnels);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's https requests at this server's tunnel and trusts its certificate. */
    public PlatformServer useAsProxy() throws IOException {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        return this;
    }

    public void stop() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /** A key and certificate for the hosts the app's settings name, made once per run. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) {
            return tls;
        }
        File store = new File(System.getProperty("java.io.tmpdir"), "platform-" + UUID.randomUUID() + ".p12");
        store.deleteOnExit();
        String hosts = "dns:" + URI.create(com.yz.lf.pay.BuildConfig.API_SDK_PAY).getHost()
                + ",dns:" + URI.create(com.yz.lf.gamecenter.BuildConfig.API_SDK_PAY).getHost();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "platform", "-keyalg", "EC", "-dname", "CN=platform stand-in", "-ext", "SAN=" + hosts,
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, STORE_PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            tls = context;
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers each CONNECT with a two-way pipe to the TLS server, whatever host it names. */
    private void acceptTunnels() {
        while (true) {
            Socket client;
            try {
                client = tunnel.accept();
            } catch (IOException closed) {
                return;
            }
            daemon(() -> {
                try (Socket from = client; Socket to = new Socket("127.0.0.1", port())) {
                    InputStream in = from.getInputStream();
                    for (int last = 0; last != 0x0d0a0d0a; ) {
                        int b = in.read();
                        if (b < 0) {
                            return;
                        }
                        last = last << 8 | b;
                    }
                    from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    daemon(() -> pipe(from, to));
                    pipe(to, from);
                } catch (IOException ignored) {
                }
            });
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** The last SMS code made for the phone, or null. */
    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    /** Opens a tourist account, as another client of the platform would; returns its openid. */
    public synchronized String newAccount() {
        return newAccountLocked().openid;
    }

    private Account newAccountLocked() {
        Account account = new Account(UUID.randomUUID().toString().replace("-", ""));
        accounts.put(account.openid, account);
        return account;
    }

    private Account byPhone(String phone) {
        for (Account account : accounts.values()) {
            if (account.phone.equals(phone)) {
                return account;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath().substring("/game_sdk/".length());
        JsonObject reply;
        try {
            reply = answer(path, form);
        } catch (IllegalArgumentException refused) {
            reply = new JsonObject();
            reply.addProperty("status", 1);
            reply.addProperty("error", refused.getMessage());
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String path, Map<String, String> form) throws UnsupportedEncodingException {
        JsonObject info = new JsonObject();
        String phone = form.getOrDefault("phone", "");
        String openid = form.getOrDefault("openid", "");
        switch (path) {
            case "v2/send_verifi_code":
            case "v2/tourist_send_verifi_code": {
                require(phone.matches("1\\d{10}"), "手机号格式错误");
                Account account = byPhone(phone);
                if (path.startsWith("v2/tourist")) {
                    require(accounts.containsKey(openid), "游客账号不存在");
                    require(account == null || account.openid.equals(openid), "该手机号已注册");
                    account = accounts.get(openid);
                } else if (account == null) {
                    account = newAccountLocked();
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                codeOpenIds.put(phone, account.openid);
                System.out.println("[platform] SMS code for " + phone + ": " + code);
                info.addProperty("open_id", account.openid);
                break;
            }
            case "v2/verification_code": {
                String code = codes.get(phone);
                require(code != null && code.equals(form.get("verify_code")), "验证码错误");
                Account account = accounts.get(codeOpenIds.get(phone));
                codes.remove(phone);
                account.phone = phone;
                login(account, info);
                info.addProperty("is_bind", account.bound ? 1 : 0);
                break;
            }
            case "v2/tourist_register": {
                Account account = accounts.get(openid);
                login(account != null ? account : newAccountLocked(), info);
                break;
            }
            case "v2/login":
                login(known(openid), info);
                break;
            case "v2/bind_center_user": {
                Account account = known(openid);
                Account center = accounts.get(form.getOrDefault("user_code", ""));
                require(center != null && center != account, "绑定账号不存在");
                if (center.phone.isEmpty()) {
                    center.phone = account.phone;
                    account.phone = "";
                }
                center.bound = true;
                login(center, info);
                info.addProperty("is_bind", 1);
                break;
            }
            case "check_idcard": {
                Account account = byPhone(phone);
                require(account != null, "用户不存在");
                info.addProperty("is_check", account.realName ? "1" : "0");
                break;
            }
            case "auth_idcard": {
                Account account = known(openid);
                require(form.getOrDefault("real_name", "").trim().length() >= 2, "姓名错误");
                require(validIdCard(form.getOrDefault("id_card", "")), "身份证号码错误");
                account.realName = true;
                info.addProperty("openid", account.openid);
                break;
            }
            case "zfb_order": {
                known(openid);
                int amount = amount(form.get("total_amount"));
                String tradeNo = "ZFB" + (++orders);
                info.addProperty("out_trade_no", tradeNo);
                info.addProperty("sdk_params", "out_trade_no=" + tradeNo + "&total_amount="
                        + String.format("%d.%02d", amount / 100, amount % 100)
                        + "&subject=" + URLEncoder.encode(form.getOrDefault("subject", ""), "UTF-8"));
                break;
            }
            case "recharge_order": {
                known(openid);
                int amount = amount(form.get("amount"));
                String orderId = "WX" + (++orders);
                info.addProperty("auth_flag", 0);
                info.addProperty("order_id", orderId);
                info.addProperty("message", URLEncoder.encode("mhtOrderNo=" + orderId + "&mhtOrderAmt=" + amount
                        + "&mhtOrderName=" + form.getOrDefault("mhtOrderName", "")
                        + "&payChannelType=" + form.getOrDefault("payChannelType", ""), "UTF-8"));
                break;
            }
            case "get_auth_code": {
                JsonObject reply = new JsonObject();
                boolean ok = accounts.containsKey(openid);
                reply.addProperty("code", ok ? 0 : 1);
                reply.addProperty("msg", ok ? "ok" : "unknown openid");
                reply.addProperty("body", ok ? UUID.randomUUID().toString() : "");
                return reply;
            }
            default:
                return null;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        reply.add("info", info);
        return reply;
    }

    private void login(Account account, JsonObject info) {
        account.token = UUID.randomUUID().toString();
        info.addProperty("user_token", account.token);
        info.addProperty("openid", account.openid);
    }

    private Account known(String openid) {
        Account account = accounts.get(openid);
        require(account != null, "用户不存在");
        return account;
    }

    private static int amount(String value) {
        try {
            int amount = Integer.parseInt(value);
            require(amount > 0, "金额错误");
            return amount;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("金额错误");
        }
    }

    /** An 18-character resident ID: 17 digits and the ISO 7064 MOD 11-2 check character. */
    private static boolean validIdCard(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static void require(boolean condition, String error) {
        if (!condition) {
            throw new IllegalArgumentException(error);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}

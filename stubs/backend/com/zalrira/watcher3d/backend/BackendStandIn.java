/*
 * Stand-in for the Watcher3D backend server (sign-in, profile, membership, quotes, payments, the AI
 * review), which can't be had here. A plain HTTP server on loopback that keeps its data in memory and
 * answers every path AuthApi calls. E-mail codes are "sent" by printing them. Billing is unpaid: no
 * payment becomes PAID by itself. Features unlock only when someone registers with a user's code.
 */
package com.zalrira.watcher3d.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrira.watcher3d.quote.QuoteCatalog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {
    static final long ACCESS_SECONDS = 900;
    static final long QUICK_FEE_CENTS = 50, DETAIL_FEE_CENTS = 500, SUPPLIER_FEE_CENTS = 1000;
    static final long MAX_MODEL_BYTES = 50L * 1024 * 1024;
    private static final Map<String, String> PROCESS_OF_QUOTE = Map.of(
            "CNC", "CNC", "CAST", "CASTING", "PRINT", "PRINT_3D", "SHEET", "SHEET_METAL", "OTHER", "OTHER");
    private static BackendStandIn shared;

    /** Users by phone user name; each holds its password, profile, coupons and orders. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** The last code sent to each e-mail, by purpose: "register:" or "reset:" and the address. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Access tokens: user name and expiry (epoch seconds). */
    public final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<>();
    public final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> quotes = new ConcurrentHashMap<>();
    public final Map<String, byte[]> models = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private int sequence;

    public BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** One server for the whole process, on a free loopback port. */
    public static synchronized BackendStandIn shared() throws IOException {
        if (shared == null) shared = new BackendStandIn(0);
        return shared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }

    // ---- HTTP ----

    private static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private static Failure fail(int status, String message) { return new Failure(status, message); }

    private final class Call {
        final HttpExchange exchange;
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        byte[] raw;
        Matcher match;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().substring(1);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }

        boolean is(String verb, String pattern) {
            if (!method.equals(verb)) return false;
            match = Pattern.compile(pattern).matcher(path);
            return match.matches();
        }

        String part(int group) { return decode(match.group(group)); }

        byte[] bytes() throws IOException {
            if (raw == null) raw = exchange.getRequestBody().readAllBytes();
            return raw;
        }

        JSONObject body() throws Exception {
            String text = new String(bytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        JSONObject user() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject token = header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7));
            if (token == null || token.optLong("expiresAt") <= Instant.now().getEpochSecond())
                throw fail(401, "登录已过期，请重新登录");
            return users.get(token.optString("username"));
        }
    }

    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(new Call(exchange));
        } catch (Failure failure) {
            status = failure.status;
            answer = message(failure.getMessage());
        } catch (Exception error) {
            status = 400;
            answer = message("请求无效");
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(out); }
    }

    private static String message(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    private synchronized Object route(Call c) throws Exception {
        if (c.is("POST", "api/auth/register/code")) return sendCode("register:", c.body().optString("email"));
        if (c.is("POST", "api/auth/password/code")) {
            String email = c.body().optString("email");
            if (byEmail(email) == null) throw fail(404, "该邮箱未注册");
            return sendCode("reset:", email);
        }
        if (c.is("POST", "api/auth/register")) return register(c.body());
        if (c.is("POST", "api/auth/login")) {
            JSONObject body = c.body();
            JSONObject user = users.get(body.optString("username"));
            if (user == null || !user.getString("password").equals(body.optString("password"))) throw fail(401, "手机号或密码错误");
            return session(user);
        }
        if (c.is("POST", "api/auth/refresh")) {
            String user = refreshTokens.remove(c.body().optString("refreshToken"));
            if (user == null) throw fail(401, "登录已过期，请重新登录");
            return session(users.get(user));
        }
        if (c.is("POST", "api/auth/logout")) { refreshTokens.remove(c.body().optString("refreshToken")); return new JSONObject(); }
        if (c.is("POST", "api/auth/password/reset")) {
            JSONObject body = c.body();
            JSONObject user = byEmail(body.optString("email"));
            useCode("reset:", body.optString("email"), body.optString("code"));
            if (user == null) throw fail(404, "该邮箱未注册");
            user.put("password", body.getString("password"));
            refreshTokens.values().removeIf(name -> name.equals(user.optString("username")));
            return new JSONObject().put("message", "密码已重置");
        }
        if (c.is("GET", "api/me")) return profile(c.user());
        if (c.is("POST", "api/me/profile")) {
            JSONObject user = c.user(), body = c.body();
            String role = body.optString("role");
            if (!"DESIGN".equals(role) && !"MANUFACTURING".equals(role)) throw fail(400, "账号类型无效");
            JSONArray processes = "DESIGN".equals(role) ? new JSONArray() : body.optJSONArray("manufacturingProcesses");
            if (processes == null || ("MANUFACTURING".equals(role) && processes.length() == 0)) throw fail(400, "请至少选择一种加工方式");
            user.put("role", role).put("manufacturingProcesses", processes);
            return profile(user);
        }
        if (c.is("GET", "api/membership")) return membership(c.user());
        if (c.is("POST", "api/membership/orders")) return createOrder(c.user(), c.body());
        if (c.is("POST", "api/membership/orders/([^/]+)/cancel")) return cancelOrder(c.user(), c.part(1));
        if (c.is("GET", "api/payments/quotes/usage")) return usage(c.user());
        if (c.is("POST", "api/payments/quotes")) return quotePayment(c.user(), c.body());
        if (c.is("GET", "api/payments/([^/]+)")) return owned(payments, c.part(1), c.user());
        if (c.is("POST", "api/payments/([^/]+)/start")) return startPayment(owned(payments, c.part(1), c.user()), c.body().optString("provider"));
        if (c.is("POST", "api/quotes/assist")) return assist(c.user(), c.body(), c.query.get("paymentId"));
        if (c.is("GET", "api/quotes")) return records(c.user());
        if (c.is("POST", "api/quotes")) return saveQuote(c.user(), c.body());
        if (c.is("GET", "api/quotes/inbox")) return inbox(c.user());
        if (c.is("GET", "api/quotes/([^/]+)")) return view(owned(quotes, c.part(1), c.user()), null);
        if (c.is("POST", "api/quotes/([^/]+)/model")) return upload(owned(quotes, c.part(1), c.user()), c);
        if (c.is("GET", "api/quotes/([^/]+)/model")) return download(c.part(1), c.user());
        if (c.is("POST", "api/quotes/([^/]+)/dispatch")) return dispatch(owned(quotes, c.part(1), c.user()));
        if (c.is("POST", "api/quotes/([^/]+)/offers")) return offer(c.part(1), c.user(), c.body());
        if (c.is("POST", "api/quotes/([^/]+)/offers/([^/]+)/accept")) return accept(owned(quotes, c.part(1), c.user()), c.part(2));
        if (c.is("POST", "api/quotes/([^/]+)/cancel")) {
            JSONObject quote = owned(quotes, c.part(1), c.user());
            if ("ACCEPTED".equals(quote.optString("state"))) throw fail(409, "已确认供应商的询价不能取消");
            return view(quote.put("state", "CANCELLED"), null);
        }
        throw fail(404, "接口不存在");
    }

    // ---- accounts ----

    private String digits(int count) {
        StringBuilder text = new StringBuilder();
        text.append(1 + random.nextInt(9));
        while (text.length() < count) text.append(random.nextInt(10));
        return text.toString();
    }

    private String token() { return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()); }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    private JSONObject byEmail(String email) throws Exception {
        for (JSONObject user : users.values()) if (user.optString("email").equalsIgnoreCase(email)) return user;
        return null;
    }

    private JSONObject sendCode(String purpose, String email) throws Exception {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "邮箱地址无效");
        String code = digits(6);
        codes.put(purpose + email.toLowerCase(), code);
        System.out.println("[backend stand-in] e-mail to " + email + ": Watcher3D code " + code);
        return new JSONObject().put("message", "验证码已发送至 " + email);
    }

    private void useCode(String purpose, String email, String code) throws Exception {
        String key = purpose + email.toLowerCase();
        if (code.isEmpty() || !code.equals(codes.get(key))) throw fail(400, "验证码错误或已失效");
        codes.remove(key);
    }

    private JSONObject register(JSONObject body) throws Exception {
        String username = body.optString("username"), email = body.optString("email"), inviterCode = body.optString("inviterCode");
        if (!username.matches("1[3-9]\\d{9}")) throw fail(400, "手机号无效");
        if (users.containsKey(username)) throw fail(409, "该手机号已注册");
        if (byEmail(email) != null) throw fail(409, "该邮箱已注册");
        String role = body.optString("role");
        JSONArray processes = body.optJSONArray("manufacturingProcesses");
        if (!"DESIGN".equals(role) && !"MANUFACTURING".equals(role)) throw fail(400, "请选择用户或供应商");
        if ("MANUFACTURING".equals(role) && (processes == null || processes.length() == 0)) throw fail(400, "请至少选择一种加工方式");
        JSONObject inviter = null;
        if (!inviterCode.isEmpty()) {
            for (JSONObject user : users.values()) if (user.optString("registrationCode").equals(inviterCode)) inviter = user;
            if (inviter == null) throw fail(400, "邀请注册码不存在");
        }
        // The e-mail code is used last, so a refused request leaves it for the next try.
        useCode("register:", email, body.optString("code"));
        String registrationCode;
        do registrationCode = digits(13); while (!codeFree(registrationCode));
        JSONObject user = new JSONObject().put("username", username).put("email", email).put("password", body.optString("password"))
                .put("role", role).put("manufacturingProcesses", "DESIGN".equals(role) ? new JSONArray() : processes)
                .put("registrationCode", registrationCode).put("inviteCount", 0).put("featuresUnlocked", false)
                .put("coupons", new JSONArray()).put("orders", new JSONArray()).put("quickUsed", new JSONObject());
        users.put(username, user);
        // Registering with someone's code is the one way that user's features unlock.
        if (inviter != null) inviter.put("inviteCount", inviter.optInt("inviteCount") + 1).put("featuresUnlocked", true);
        return session(user);
    }

    private boolean codeFree(String code) throws Exception {
        for (JSONObject user : users.values()) if (user.optString("registrationCode").equals(code)) return false;
        return true;
    }

    JSONObject profile(JSONObject user) throws Exception {
        JSONObject profile = new JSONObject();
        for (String key : new String[] {"username", "email", "registrationCode", "role", "manufacturingProcesses", "inviteCount", "featuresUnlocked", "vipExpiresAt"})
            if (user.has(key)) profile.put(key, user.get(key));
        return profile;
    }

    private JSONObject session(JSONObject user) throws Exception {
        String access = token(), refresh = token();
        accessTokens.put(access, new JSONObject().put("username", user.getString("username"))
                .put("expiresAt", Instant.now().getEpochSecond() + ACCESS_SECONDS));
        refreshTokens.put(refresh, user.getString("username"));
        return profile(user).put("accessToken", access).put("refreshToken", refresh).put("accessExpiresIn", ACCESS_SECONDS);
    }

    // ---- membership ----

    private static JSONArray plans() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("id", "MONTH").put("name", "月度会员").put("durationDays", 30).put("priceCents", 1990))
                .put(new JSONObject().put("id", "YEAR").put("name", "年度会员").put("durationDays", 365).put("priceCents", 19900));
    }

    private boolean vipActive(JSONObject user) throws Exception {
        return user.has("vipExpiresAt") && Instant.parse(user.getString("vipExpiresAt")).isAfter(Instant.now());
    }

    private JSONObject membership(JSONObject user) throws Exception {
        JSONObject result = new JSONObject().put("vipActive", vipActive(user)).put("quoteUsage", usage(user))
                .put("plans", plans()).put("coupons", user.getJSONArray("coupons")).put("orders", user.getJSONArray("orders"));
        if (user.has("vipExpiresAt")) result.put("vipExpiresAt", user.getString("vipExpiresAt"));
        return result;
    }

    private static JSONObject find(JSONArray items, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("id").equals(id)) return items.getJSONObject(i);
        return null;
    }

    private JSONObject createOrder(JSONObject user, JSONObject body) throws Exception {
        JSONArray orders = user.getJSONArray("orders");
        String requestKey = body.optString("requestKey");
        for (int i = 0; i < orders.length(); i++)
            if (orders.getJSONObject(i).optString("requestKey").equals(requestKey) && !requestKey.isEmpty()) return orders.getJSONObject(i);
        JSONObject plan = find(plans(), body.optString("planId"));
        if (plan == null) throw fail(400, "套餐不存在");
        long price = plan.getLong("priceCents"), discount = 0;
        JSONObject coupon = null;
        if (!body.optString("couponId").isEmpty()) {
            coupon = find(user.getJSONArray("coupons"), body.optString("couponId"));
            if (coupon == null || !"AVAILABLE".equals(coupon.optString("state")) || coupon.optLong("minSpendCents") > price)
                throw fail(400, "优惠券不可用");
            discount = Math.min(price, coupon.optLong("valueCents"));
        }
        JSONObject order = new JSONObject().put("id", "M" + (++sequence) + digits(6)).put("title", plan.getString("name"))
                .put("planId", plan.getString("id")).put("requestKey", requestKey).put("totalCents", price).put("discountCents", discount)
                .put("payableCents", price - discount).put("createdAt", now());
        if (coupon != null) order.put("couponId", coupon.getString("id"));
        if (price - discount == 0) {
            // Nothing to pay: the order completes and the membership is extended at once.
            Instant from = vipActive(user) ? Instant.parse(user.getString("vipExpiresAt")) : Instant.now();
            user.put("vipExpiresAt", from.plus(plan.getInt("durationDays"), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
            order.put("state", "COMPLETED");
            if (coupon != null) coupon.put("state", "USED");
        } else {
            order.put("state", "PENDING_PAYMENT");
            if (coupon != null) coupon.put("state", "RESERVED");
        }
        orders.put(order);
        return order;
    }

    private JSONObject cancelOrder(JSONObject user, String id) throws Exception {
        JSONObject order = find(user.getJSONArray("orders"), id);
        if (order == null) throw fail(404, "订单不存在");
        if (!"PENDING_PAYMENT".equals(order.optString("state"))) throw fail(409, "订单不能取消");
        order.put("state", "CANCELLED");
        JSONObject coupon = order.has("couponId") ? find(user.getJSONArray("coupons"), order.getString("couponId")) : null;
        if (coupon != null) coupon.put("state", "AVAILABLE");
        return order;
    }

    // ---- payments ----

    private int quickUsedToday(JSONObject user) throws Exception {
        return user.getJSONObject("quickUsed").optInt(LocalDate.now(ZoneOffset.UTC).toString());
    }

    private JSONObject usage(JSONObject user) throws Exception {
        long quickRemaining = Math.max(0, QuoteCatalog.DAILY_FREE_QUICK_QUOTES - quickUsedToday(user));
        return new JSONObject().put("memberQuotaConfigured", false).put("member", vipActive(user))
                .put("quickFreeLimit", QuoteCatalog.DAILY_FREE_QUICK_QUOTES).put("quickFreeRemaining", quickRemaining)
                .put("detailFreeLimit", 0).put("detailFreeRemaining", 0)
                .put("quickPriceCents", QUICK_FEE_CENTS).put("detailPriceCents", DETAIL_FEE_CENTS);
    }

    private JSONObject quotePayment(JSONObject user, JSONObject body) throws Exception {
        String kind = body.optString("kind"), key = body.optString("requestKey");
        for (JSONObject payment : payments.values())
            if (payment.optString("owner").equals(user.getString("username")) && payment.optString("requestKey").equals(key)) return payment;
        if (!Arrays.asList("QUICK", "DETAIL", "SUPPLIER").contains(kind)) throw fail(400, "服务类型无效");
        if ("SUPPLIER".equals(kind) && !quotes.containsKey(body.optString("businessId"))) throw fail(404, "询价不存在");
        JSONObject payment = new JSONObject().put("id", "P" + (++sequence) + digits(6)).put("kind", kind).put("requestKey", key)
                .put("owner", user.getString("username")).put("businessId", body.optString("businessId"))
                .put("expiresAt", Instant.now().plus(30, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString())
                .put("channels", new JSONObject().put("WECHAT", true).put("ALIPAY", true));
        if ("QUICK".equals(kind) && quickUsedToday(user) < QuoteCatalog.DAILY_FREE_QUICK_QUOTES) {
            user.getJSONObject("quickUsed").put(LocalDate.now(ZoneOffset.UTC).toString(), quickUsedToday(user) + 1);
            payment.put("state", "FREE").put("amountCents", 0).put("validForMillis", 30 * 60_000L);
        } else {
            payment.put("state", "PENDING").put("amountCents",
                    "QUICK".equals(kind) ? QUICK_FEE_CENTS : "DETAIL".equals(kind) ? DETAIL_FEE_CENTS : SUPPLIER_FEE_CENTS);
        }
        payments.put(payment.getString("id"), payment);
        return payment;
    }

    /** Answers the provider's parameters; the payment itself stays unpaid. */
    private JSONObject startPayment(JSONObject payment, String provider) throws Exception {
        if (!"PENDING".equals(payment.optString("state"))) throw fail(409, "该服务费无需支付");
        // The WeChat Pay app SDK expects an appid, partner id and prepay id that WeChat issued,
        // and a sign computed over the other fields. Here the appid and partnerId are fixed
        // values, the prepayId is just the payment id, and the sign and nonceStr are random
        // tokens.
        if ("WECHAT".equals(provider)) return new JSONObject().put("provider", provider).put("parameters", new JSONObject()
                .put("appid", "wx0000000000000000").put("partnerId", "0").put("prepayId", payment.getString("id"))
                .put("packageVal", "Sign=WXPay").put("nonceStr", token()).put("timestamp", String.valueOf(Instant.now().getEpochSecond()))
                .put("sign", token()));
        // An Alipay app-payment order string is a signed list of parameters built by the merchant
        // server, such as app_id, method, biz_content and sign. This stub sends only the payment
        // id and the amount in yuan, so a 50-cent quick quote fee appears as total_amount=0.5.
        if ("ALIPAY".equals(provider)) return new JSONObject().put("provider", provider)
                .put("orderString", "out_trade_no=" + payment.getString("id") + "&total_amount=" + payment.getLong("amountCents") / 100.0);
        throw fail(400, "支付方式无效");
    }

    private static boolean usable(JSONObject payment) throws Exception {
        return payment != null && Arrays.asList("FREE", "PAID", "CONSUMED").contains(payment.optString("state"));
    }

    private JSONObject paid(JSONObject user, String paymentId, String kind) throws Exception {
        JSONObject payment = paymentId == null ? null : payments.get(paymentId);
        if (payment == null || !payment.optString("owner").equals(user.getString("username")) || !kind.equals(payment.optString("kind")) || !usable(payment))
            throw fail(402, "服务费尚未支付");
        return payment;
    }

    // ---- quotes ----

    private JSONObject owned(Map<String, JSONObject> items, String id, JSONObject user) throws Exception {
        JSONObject item = items.get(id);
        if (item == null || !item.optString("owner").equals(user.getString("username"))) throw fail(404, "记录不存在");
        return item;
    }

    private JSONObject view(JSONObject quote, String supplier) throws Exception {
        JSONObject view = new JSONObject(quote.toString());
        view.remove("owner");
        view.remove("dispatched");
        if (supplier != null) {
            view.remove("offers");
            for (int i = 0; i < quote.getJSONArray("offers").length(); i++) {
                JSONObject offer = quote.getJSONArray("offers").getJSONObject(i);
                if (offer.optString("supplier").equals(supplier)) view.put("offer", offer);
            }
        }
        return view;
    }

    /** The AI review stand-in: it echoes each part's candidate values, or the entered ones, and invents no factor. */
    private JSONObject assist(JSONObject user, JSONObject input, String paymentId) throws Exception {
        JSONObject payment = paid(user, paymentId, "DETAIL");
        JSONObject review = review(input, input);
        JSONArray parts = input.optJSONArray("parts");
        JSONArray reviews = new JSONArray();
        if (parts != null) for (int i = 0; i < parts.length(); i++)
            reviews.put(review(parts.getJSONObject(i), input).put("partId", parts.getJSONObject(i).optString("id")).put("parts", new JSONArray()));
        payment.put("state", "CONSUMED");
        return review.put("parts", reviews);
    }

    private static JSONObject review(JSONObject values, JSONObject input) throws Exception {
        double depth = values.optDouble("candidateDepthRatio", 0) > 0 ? values.optDouble("candidateDepthRatio") : input.optDouble("depthRatio", 0);
        double wall = values.optDouble("candidateWall", 0) > 0 ? values.optDouble("candidateWall") : input.optDouble("wallThickness", 1.5);
        return new JSONObject().put("depthRatio", depth).put("wallThickness", wall).put("difficulty", input.optInt("difficulty"))
                .put("slotFactor", 1).put("extendedDepthFactor", 1)
                .put("reason", "按模型分析的候选值或已输入值复核：深径比 " + depth + "，壁厚 " + wall + " mm，未发现需额外修正的特征。");
    }

    private JSONObject saveQuote(JSONObject user, JSONObject body) throws Exception {
        JSONObject payment = paid(user, body.optString("paymentId"), body.optString("kind"));
        if (payment.has("quoteId")) throw fail(409, "该服务费已用于其它报价");
        String id = "R" + (++sequence) + digits(8);
        payment.put("quoteId", id).put("state", "CONSUMED");
        JSONObject quote = new JSONObject().put("id", id).put("owner", user.getString("username"))
                .put("orderNumber", "XJ" + LocalDate.now(ZoneOffset.UTC).toString().replace("-", "") + String.format("%04d", sequence))
                .put("kind", body.optString("kind")).put("state", "QUOTED").put("input", body.getJSONObject("input"))
                .put("result", body.optJSONObject("result")).put("createdAt", now()).put("offers", new JSONArray());
        quotes.put(id, quote);
        return view(quote, null);
    }

    private JSONObject records(JSONObject user) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject quote : quotes.values()) if (quote.optString("owner").equals(user.getString("username"))) mine.add(view(quote, null));
        mine.sort((a, b) -> b.optString("id").compareTo(a.optString("id")));
        return new JSONObject().put("records", new JSONArray(mine));
    }

    private boolean matches(JSONObject supplier, JSONObject quote) throws Exception {
        if (!"MANUFACTURING".equals(supplier.optString("role")) || !quote.optBoolean("dispatched")) return false;
        String process = PROCESS_OF_QUOTE.get(quote.getJSONObject("input").optString("process"));
        JSONArray processes = supplier.optJSONArray("manufacturingProcesses");
        for (int i = 0; processes != null && i < processes.length(); i++) if (processes.optString(i).equals(process)) return true;
        return false;
    }

    private JSONObject inbox(JSONObject user) throws Exception {
        if (!"MANUFACTURING".equals(user.optString("role"))) throw fail(403, "仅供应商可查看询价");
        JSONArray records = new JSONArray();
        for (JSONObject quote : quotes.values()) if (matches(user, quote)) records.put(view(quote, user.getString("username")));
        return new JSONObject().put("records", records);
    }

    /** Reads the "file" part of a multipart upload. */
    private JSONObject upload(JSONObject quote, Call c) throws Exception {
        String type = c.exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) throw fail(400, "上传格式无效");
        InputStream stream = c.exchange.getRequestBody();
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = stream.read(buffer)) != -1; ) {
            collected.write(buffer, 0, n);
            if (collected.size() > MAX_MODEL_BYTES + 65536) throw fail(413, "询价模型须不超过50MB");
        }
        byte[] body = collected.toByteArray();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("name=\"file\"");
        int start = header < 0 ? -1 : text.indexOf("\r\n\r\n", header) + 4;
        int end = start < 4 ? -1 : text.indexOf("\r\n--" + boundary.group(1), start);
        if (end < 0) throw fail(400, "缺少模型文件");
        if (end - start > MAX_MODEL_BYTES) throw fail(413, "询价模型须不超过50MB");
        models.put(quote.getString("id"), Arrays.copyOfRange(body, start, end));
        return new JSONObject().put("id", quote.getString("id")).put("size", end - start);
    }

    private byte[] download(String id, JSONObject user) throws Exception {
        JSONObject quote = quotes.get(id);
        if (quote == null || !(quote.optString("owner").equals(user.getString("username")) || matches(user, quote)) || !models.containsKey(id))
            throw fail(404, "模型不存在或无访问权限");
        return models.get(id);
    }

    private JSONObject dispatch(JSONObject quote) throws Exception {
        if (!"QUOTED".equals(quote.optString("state"))) throw fail(409, "该询价不能发送");
        boolean feePaid = false;
        for (JSONObject payment : payments.values())
            feePaid |= "SUPPLIER".equals(payment.optString("kind")) && quote.getString("id").equals(payment.optString("businessId")) && usable(payment);
        if (!feePaid) throw fail(402, "平台服务费尚未支付");
        if (!models.containsKey(quote.getString("id"))) throw fail(400, "请先上传询价模型");
        return view(quote.put("state", "WAITING_SUPPLIER").put("dispatched", true), null);
    }

    private JSONObject offer(String id, JSONObject supplier, JSONObject body) throws Exception {
        JSONObject quote = quotes.get(id);
        if (quote == null || !matches(supplier, quote)) throw fail(404, "询价不存在");
        if (!"WAITING_SUPPLIER".equals(quote.optString("state"))) throw fail(409, "该询价已不接受报价");
        long total = body.optLong("totalCents");
        int days = body.optInt("deliveryDays");
        if (total <= 0 || days < 1) throw fail(400, "报价金额或交期无效");
        JSONArray offers = quote.getJSONArray("offers");
        JSONObject offer = null;
        for (int i = 0; i < offers.length(); i++) if (offers.getJSONObject(i).optString("supplier").equals(supplier.getString("username"))) offer = offers.getJSONObject(i);
        if (offer == null) offers.put(offer = new JSONObject().put("id", "O" + (++sequence) + digits(4)).put("supplier", supplier.getString("username")));
        offer.put("totalCents", total).put("deliveryDays", days).put("note", body.optString("note")).put("state", "OFFERED");
        return offer;
    }

    private JSONObject accept(JSONObject quote, String offerId) throws Exception {
        JSONObject offer = find(quote.getJSONArray("offers"), offerId);
        if (offer == null || !"WAITING_SUPPLIER".equals(quote.optString("state"))) throw fail(409, "该报价不能确认");
        offer.put("state", "ACCEPTED");
        return view(quote.put("state", "ACCEPTED"), null);
    }
}

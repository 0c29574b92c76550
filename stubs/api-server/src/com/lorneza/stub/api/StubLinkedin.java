/*
 * Part of the stand-in of the app's REST API (stubs/api-server) for local runs and tests:
 * a plain stand-in of the LinkedIn sign-in service, under /linkedin/. The authorization page asks
 * for an e-mail address (the member) and redirects to the app's redirect URI with a code it made;
 * the code buys an access token, and the token reads the member's id, name and e-mail.
 */
package com.lorneza.stub.api;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class StubLinkedin {
    private static final Gson GSON = new Gson();
    private final SecureRandom random = new SecureRandom();
    /** e-mail -> member id */
    private final Map<String, String> members = new HashMap<>();
    /** code -> {email, redirect_uri} */
    private final Map<String, String[]> codes = new HashMap<>();
    /** access token -> e-mail */
    private final Map<String, String> tokens = new HashMap<>();

    synchronized void handle(StubRequest r, String path, HttpExchange exchange) throws IOException {
        switch (path) {
            case "/oauth/v2/authorization":
                authorize(r, exchange);
                return;
            case "/oauth/v2/accessToken":
                if (!r.method.equals("POST")) throw new StubRequest.ApiError(405, "Method not allowed.");
                // A code here never expires and is only used up, while LinkedIn's codes expire
                // after a short time.
                String[] grant = codes.remove(r.required("code"));
                // client_secret is never read and client_id only has to be non-empty, unlike
                // LinkedIn, which checks the app's credentials.
                if (!"authorization_code".equals(r.field("grant_type")) || grant == null
                        || !grant[1].equals(r.field("redirect_uri")) || r.field("client_id").isEmpty()) {
                    throw new StubRequest.ApiError(400, "The authorization code is invalid or expired.");
                }
                String token = newToken();
                tokens.put(token, grant[0]);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("access_token", token);
                // The lifetime is only reported: tokens here stay valid for the life of the
                // process, unlike LinkedIn's, which expire.
                answer.put("expires_in", 5184000);
                ApiStubServer.send(exchange, 200, GSON.toJson(answer));
                return;
            case "/v2/me":
                String email = member(r);
                // The first name is the e-mail's part before '@' and the last name is always
                // empty, where LinkedIn gives the member's own names.
                String name = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
                Map<String, Object> me = new LinkedHashMap<>();
                me.put("id", members.get(email));
                me.put("firstName", localized(name));
                me.put("lastName", localized(""));
                me.put("profilePicture", Collections.singletonMap("displayImage", ""));
                ApiStubServer.send(exchange, 200, GSON.toJson(me));
                return;
            case "/v2/emailAddress":
                Map<String, Object> element = new LinkedHashMap<>();
                element.put("handle~", Collections.singletonMap("emailAddress", member(r)));
                element.put("handle", "urn:li:emailAddress:" + members.get(member(r)));
                ApiStubServer.send(exchange, 200, GSON.toJson(
                        Collections.singletonMap("elements", Collections.singletonList(element))));
                return;
            default:
                throw new StubRequest.ApiError(404, "Not found.");
        }
    }

    /** Without an e-mail: the sign-in page. With one: the redirect to the app with a new code. */
    private void authorize(StubRequest r, HttpExchange exchange) throws IOException {
        // client_id, response_type and scope, which LinkedIn's authorization endpoint requires,
        // are ignored here.
        String redirect = r.query.getOrDefault("redirect_uri", "");
        if (redirect.isEmpty()) throw new StubRequest.ApiError(400, "redirect_uri is required.");
        String email = r.query.getOrDefault("email", "").trim();
        if (email.isEmpty()) {
            StringBuilder hidden = new StringBuilder();
            for (Map.Entry<String, String> e : r.query.entrySet()) {
                hidden.append("<input type=\"hidden\" name=\"").append(html(e.getKey()))
                        .append("\" value=\"").append(html(e.getValue())).append("\">");
            }
            byte[] page = ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>Sign in (LinkedIn stand-in)</title></head><body><h3>Sign in (LinkedIn stand-in)</h3>"
                    + "<form method=\"get\">" + hidden + "<input type=\"email\" name=\"email\" placeholder=\"E-mail\" required>"
                    + " <button type=\"submit\">Sign in</button></form></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        if (!members.containsKey(email)) members.put(email, Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
        String code = newToken();
        codes.put(code, new String[]{email, redirect});
        String state = r.query.getOrDefault("state", "");
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                + "code=" + code + "&state=" + URLEncoder.encode(state, "UTF-8"));
        exchange.sendResponseHeaders(302, -1);
    }

    private String member(StubRequest r) {
        String header = r.authorization == null ? "" : r.authorization.trim();
        String email = header.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.get(header.substring(7).trim()) : null;
        if (email == null) throw new StubRequest.ApiError(401, "Invalid access token.");
        return email;
    }

    private static Map<String, Object> localized(String value) {
        Map<String, Object> name = new LinkedHashMap<>();
        name.put("localized", Collections.singletonMap("en_US", value));
        Map<String, String> locale = new LinkedHashMap<>();
        locale.put("country", "US");
        locale.put("language", "en");
        name.put("preferredLocale", locale);
        return name;
    }

    private String newToken() {
        return new java.math.BigInteger(160, random).toString(16);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}

/*
 * Stand-in for the outside Facebook sign-in (OAuth token flow) and profile service used by FBLoggingDialog;
 * a sign-in service is not rebuilt here, only the steps the dialog goes through:
 *   GET  /dialog/oauth?...&redirect_uri=U   a sign-in form (name, e-mail, optional picture address)
 *   POST /dialog/oauth                       gives a token and redirects to U's path on this host + "#access_token=T"
 *   GET  /fb.html                            the page the token is handed to
 *   GET  /me?fields=...&access_token=T       the profile {name, email, id, picture:{data:{url, is_silhouette}}}
 * Tokens live as long as this process.
 */
package org.norlenix.stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SignIn {

    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();

    public void handleDialog(HttpExchange ex) throws IOException {
        Map<String, String> p = WebStandIn.params(ex);
        String redirect = p.getOrDefault("redirect_uri", "/fb.html");
        String name = p.getOrDefault("name", "").trim();
        String email = p.getOrDefault("email", "").trim();
        if (ex.getRequestMethod().equals("POST") && !name.isEmpty() && email.contains("@")) {
            String picture = p.getOrDefault("picture", "").trim();
            JSONObject data = new JSONObject().put("url", picture).put("is_silhouette", picture.isEmpty());
            JSONObject profile = new JSONObject().put("name", name).put("email", email)
                    .put("id", Long.toString(email.toLowerCase().hashCode() & 0xffffffffL))
                    .put("picture", new JSONObject().put("data", data));
            String token = UUID.randomUUID().toString().replace("-", "");
            profiles.put(token, profile);
            String path = URI.create(redirect).getRawPath();
            WebStandIn.redirect(ex, "http://" + ex.getRequestHeaders().getFirst("Host")
                    + (path == null || path.isEmpty() ? "/fb.html" : path) + "#access_token=" + token + "&expires_in=3600");
            return;
        }
        WebStandIn.send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset='UTF-8'><title>Sign in</title></head><body>"
                + "<h3>Sign in (local stand-in)</h3><form method='post' action='/dialog/oauth'>"
                + "<input type='hidden' name='redirect_uri' value='" + WebStandIn.html(redirect) + "'>"
                + "<p>Name <input name='name' value='" + WebStandIn.html(name) + "'></p>"
                + "<p>E-mail <input name='email' value='" + WebStandIn.html(email) + "'></p>"
                + "<p>Picture address <input name='picture'></p>"
                + "<p><input type='submit' value='Sign in'></p></form></body></html>");
    }

    public void handleRedirectPage(HttpExchange ex) throws IOException {
        WebStandIn.send(ex, 200, "text/html", "<!DOCTYPE html><html><body>Signed in.</body></html>");
    }

    public void handleProfile(HttpExchange ex) throws IOException {
        JSONObject profile = profiles.get(WebStandIn.params(ex).getOrDefault("access_token", ""));
        if (profile == null) {
            WebStandIn.send(ex, 401, "text/plain", "{\"error\":{\"message\":\"Invalid OAuth access token.\"}}");
            return;
        }
        WebStandIn.send(ex, 200, "text/plain", profile.toString());
    }
}

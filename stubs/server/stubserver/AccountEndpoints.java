// Part of the stand-in REST host (see StubApiServer): the endpoints of start, sign-in and accounts (jobs A).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;

final class AccountEndpoints {

    private AccountEndpoints() {
    }

    static void register(StubApiServer s) {
        // Google (provider "google2") sends its ID token, a JWT whose claims name the user: a known
        // e-mail signs that user in, an unknown one becomes a new user. The stand-in cannot ask
        // Facebook who a token belongs to, so a Facebook token signs in the user it is linked to in
        // the store ("oauth": [{"provider","token"}]).
        s.api("loginwithexternaloauth", r -> {
            String provider = r.str("oauth_provider"), token = r.str("access_token");
            if (provider == null || token == null) return StubApiServer.error(1, "Missing provider or token");
            JsonObject user = null;
            boolean known = true;
            if (provider.equals("google2")) {
                JsonObject claims = jwtClaims(token);
                String email = claims == null ? null : str(claims, "email");
                if (email == null) return StubApiServer.error(1, "Invalid Google token");
                user = s.userByEmail(email);
                if (user == null) {
                    known = false;
                    user = newUser(s, email, str(claims, "given_name"), str(claims, "family_name"), str(claims, "locale"), r.str("timeZone"));
                }
            } else {
                for (JsonElement u : s.users()) {
                    JsonObject link = StubApiServer.find(StubApiServer.coll(u.getAsJsonObject(), "oauth"), "token", r.body.get("access_token"));
                    if (link != null && provider.equals(str(link, "provider"))) user = u.getAsJsonObject();
                }
                if (user == null) return StubApiServer.error(1, "Unknown " + provider + " account");
            }
            JsonObject res = StubApiServer.ok(s.session(user));
            JsonObject extra = new JsonObject();
            extra.addProperty("alreadyRegistered", known);
            res.add("additionalData", extra);
            return StubApiServer.Reply.json(200, res);
        });

        // A device that is not signed in asks the owner of an account to let it in: the request is
        // kept with the owner's data, one per device (client_id).
        s.api("askAuthorizeDevice", r -> {
            JsonObject user = s.userByEmail(r.str("user_email"));
            if (user == null) return StubApiServer.error(1, "No account for " + r.str("user_email"));
            JsonObject request = r.body.deepCopy();
            request.remove("user_email");
            request.addProperty("state", "pending");
            s.upsert(StubApiServer.coll(user, "authorizationRequests"), "client_id", request);
            JsonObject res = StubApiServer.ok(null);
            res.addProperty("data", "Request sent: " + r.str("user_email") + " can authorize this device");
            return StubApiServer.Reply.json(200, res);
        });
    }

    /** A user as registerreturntoken makes it, with its own gate and app serials. */
    private static JsonObject newUser(StubApiServer s, String email, String firstName, String lastName, String locale, String timezone) {
        JsonObject u = new JsonObject();
        long id = s.newId();
        u.addProperty("id", id);
        u.addProperty("email", email);
        u.addProperty("firstName", firstName);
        u.addProperty("lastName", lastName);
        u.addProperty("locale", locale);
        u.addProperty("timezone", timezone);
        u.addProperty("defaultGateSerial", String.format("SG-%04d-%04X", id, ThreadLocalRandom.current().nextInt(0x10000)));
        u.addProperty("beeAppSerial", String.format("BA-%04d-%04X", id, ThreadLocalRandom.current().nextInt(0x10000)));
        s.users().add(u);
        return u;
    }

    /** The claims of a JWT (its middle part), or null when the text is not one. */
    private static JsonObject jwtClaims(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) return null;
        try {
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return new JsonParser().parse(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}

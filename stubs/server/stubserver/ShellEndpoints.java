// Part of the stand-in REST host (see StubApiServer): the endpoints of main shell: profile, linked devices, savings (jobs C).
package stubserver;

import static stubserver.StubApiServer.auth;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.error;
import static stubserver.StubApiServer.find;
import static stubserver.StubApiServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.StubApiServer.Reply;

final class ShellEndpoints {

    private ShellEndpoints() {
    }

    static void register(StubApiServer s) {
        // Profile (ProfileSettingsFragment): the user's own fields; the app names the time zone "timeZone".
        s.api("getuserprofile", auth(r -> Reply.json(200, ok(profile(r.user)))));
        s.api("updateuserprofile", auth(r -> {
            for (String k : new String[]{"locale", "firstName", "lastName"})
                if (r.body.has(k)) r.user.add(k, r.body.get(k));
            if (r.body.has("timeZone")) r.user.add("timezone", r.body.get("timeZone"));
            return Reply.json(200, ok(profile(r.user)));
        }));

        // Linked devices (DeviceListFragment): the devices linkdevice stored; each gets an id on first listing.
        s.api("getMyDevices", auth(r -> {
            JsonArray devices = coll(r.user, "devices");
            for (JsonElement e : devices)
                if (!e.getAsJsonObject().has("id")) e.getAsJsonObject().addProperty("id", s.newId());
            return Reply.json(200, ok(devices.deepCopy()));
        }));
        s.api("saveDevice", auth(r -> {
            JsonObject d = find(coll(r.user, "devices"), "id", r.body.get("id"));
            if (d == null) return error(1, "Unknown device");
            d.add("name", r.body.get("name"));
            return Reply.json(200, ok(d.deepCopy()));
        }));
        s.api("deleteDevice", auth(r -> StubApiServer.remove(coll(r.user, "devices"), "id", r.body.get("id"))
                ? Reply.json(200, ok(null)) : error(1, "Unknown device")));

        // Savings (HomeFragment header, Saving_activity): per-bee counters; a reset sets a counter to zero.
        s.api("getSavingServiceBees", auth(r -> {
            JsonArray bees = coll(r.user, "savingServiceBees");
            double total = 0;
            for (JsonElement e : bees) total += e.getAsJsonObject().get("beeValue").getAsDouble();
            JsonObject d = new JsonObject();
            d.addProperty("totalSaving", total);
            d.add("savingServiceBees", bees.deepCopy());
            return Reply.json(200, ok(d));
        }));
        s.api("saveSavingServiceBee", auth(r -> {
            JsonObject bee = null;  // the app sends the id as a double (201.0)
            for (JsonElement e : coll(r.user, "savingServiceBees"))
                if (e.getAsJsonObject().get("id").getAsDouble() == r.body.get("id").getAsDouble()) bee = e.getAsJsonObject();
            if (bee == null) return error(1, "Unknown saving service bee");
            if (r.body.has("reset") && r.body.get("reset").getAsBoolean()) {
                bee.addProperty("beeValue", 0);
                bee.addProperty("savingServiceDataValue", 0);
            }
            return Reply.json(200, ok(bee.deepCopy()));
        }));
    }

    private static JsonObject profile(JsonObject u) {
        JsonObject p = new JsonObject();
        p.addProperty("id", u.get("id").getAsString());
        p.add("username", u.get("email"));
        for (String k : new String[]{"firstName", "lastName", "locale", "defaultGateSerial"})
            if (u.has(k)) p.add(k, u.get(k));
        if (u.has("timezone")) p.add("timeZone", u.get("timezone"));
        p.addProperty("enabled", true);
        return p;
    }
}

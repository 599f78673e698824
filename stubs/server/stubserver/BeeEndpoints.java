// Part of the stand-in REST host (see StubApiServer): the endpoints of bees, actuators and IR (jobs E).
//
// Store, per user: "smartbees" (SmartBee.Data objects, hardware ones flagged is_hardware_bee),
// "actuators" (Actuators.Data objects; groups have isGroup and their members in "actuators"),
// "userDevices" ({id, roles:[actuator ids], name}) and "rcControllers" ({id, name, values:[{label, value}]}).
// The bees' relays are not rebuilt: an actuator's "status" changes only when a test (standing in for
// the device) sets it; getactuatorstatus reports it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static stubserver.StubApiServer.Reply;
import static stubserver.StubApiServer.auth;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.error;
import static stubserver.StubApiServer.find;
import static stubserver.StubApiServer.ok;
import static stubserver.StubApiServer.remove;

final class BeeEndpoints {

    /** The device types the actuator lists ask for (ApiClient.getRemoteControlDevices / getStarredActuators). */
    private static final String DEVICE_IDS = "device_ids";

    private BeeEndpoints() {
    }

    static void register(StubApiServer s) {
        s.api("getStatusSensors", auth(r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : coll(r.user, "smartbees")) {
                JsonObject b = e.getAsJsonObject();
                if (!b.has("sensors")) continue;
                for (JsonElement x : b.getAsJsonArray("sensors")) {
                    JsonObject sensor = new JsonObject();
                    sensor.add("id", x.getAsJsonObject().get("id"));
                    sensor.add("name", x.getAsJsonObject().get("name"));
                    sensor.add("bee_name", b.get("name"));
                    out.add(sensor);
                }
            }
            return Reply.json(200, ok(out));
        }));

        // ------------------------------------------------------------ actuators
        s.api("getremotecontroldevices", auth(r -> Reply.json(200, actuators(r.user, r.body, false))));
        s.api("getMyStarredActuators", auth(r -> Reply.json(200, actuators(r.user, r.body, true))));
        s.api("getactuatorstatus", auth(r -> {
            JsonObject a = find(coll(r.user, "actuators"), "id", r.body.get("actuatorID"));
            if (a == null) return error(1, "Unknown actuator");
            JsonObject relay = new JsonObject();
            relay.addProperty("relayStatus", a.has("status") ? a.get("status").getAsInt() : 0);
            JsonArray data = new JsonArray();
            data.add(relay);
            return Reply.json(200, ok(data));
        }));
        s.api("savemyactuator", auth(r -> {
            JsonObject a = find(coll(r.user, "actuators"), "id", r.body.get("id"));
            if (a == null) return error(1, "Unknown actuator");
            a.add("name", r.body.get("name"));
            a.add("starred", r.body.get("starred"));
            if (r.body.has("vocal_tag")) a.add("vocal_tag", r.body.get("vocal_tag"));
            else a.remove("vocal_tag");
            JsonObject old = a.has("configuration") ? a.getAsJsonObject("configuration") : new JsonObject();
            JsonObject conf = new JsonObject();
            if (old.has("configuration")) conf.add("configuration", old.get("configuration"));  // the IR code is not edited here
            for (JsonElement e : r.body.getAsJsonArray("configuration")) {
                String name = e.getAsJsonObject().get("param_name").getAsString();
                String value = e.getAsJsonObject().get("param_value").getAsString();
                switch (name) {
                    case "icon": conf.addProperty(name, value); break;
                    case "actuator_timing": conf.addProperty(name, Float.parseFloat(value)); break;
                    case "status": conf.addProperty(name, Long.parseLong(value)); break;
                    case "color": conf.add(name, new JsonParser().parse(value)); break;
                    default: conf.addProperty(name, Integer.parseInt(value));
                }
            }
            a.add("configuration", conf);
            return Reply.json(200, ok(null));
        }));
        s.api("duplicateActuator", auth(r -> {
            JsonArray all = coll(r.user, "actuators");
            JsonObject a = find(all, "id", r.body.get("id"));
            if (a == null || !flag(a, "duplicable")) return error(1, "Actuator cannot be duplicated");
            JsonObject copy = a.deepCopy();
            copy.remove("id");
            copy.addProperty("starred", false);
            s.upsert(all, "id", copy);
            return Reply.json(200, ok(copy));
        }));
        s.api("deleteActuator", auth(r -> {
            JsonArray all = coll(r.user, "actuators");
            JsonObject a = find(all, "id", r.body.get("id"));
            if (a == null || flag(a, "isGroup") || !flag(a, "deletable")) return error(1, "Actuator cannot be deleted");
            remove(all, "id", r.body.get("id"));
            for (JsonElement e : all)
                if (e.getAsJsonObject().has("actuators")) remove(e.getAsJsonObject().getAsJsonArray("actuators"), "id", r.body.get("id"));
            return Reply.json(200, ok(null));
        }));
        s.api("createActuatorsGroup", auth(r -> {
            JsonArray all = coll(r.user, "actuators");
            JsonObject group = r.body.has("id") ? find(all, "id", r.body.get("id")) : null;
            if (r.body.has("id") && (group == null || !flag(group, "isGroup"))) return error(1, "Unknown group");
            if (group == null) {
                group = new JsonObject();
                group.addProperty("isGroup", true);
                group.addProperty("deletable", true);
                group.addProperty("starred", false);
                s.upsert(all, "id", group);
            }
            group.add("name", r.body.get("name"));
            JsonArray members = new JsonArray();
            for (JsonElement id : r.body.getAsJsonArray("actuators")) {
                JsonObject m = find(all, "id", id);
                if (m == null || flag(m, "isGroup")) return error(1, "Unknown actuator " + id);
                JsonObject member = new JsonObject();
                for (String k : new String[]{"id", "name", "beeID", "deviceID", "configuration"})
                    if (m.has(k)) member.add(k, m.get(k));
                members.add(member);
            }
            group.add("actuators", members);
            return Reply.json(200, ok(null));
        }));
        s.api("deleteActuatorsGroup", auth(r -> {
            JsonObject g = find(coll(r.user, "actuators"), "id", r.body.get("id"));
            if (g == null || !flag(g, "isGroup")) return error(1, "Unknown group");
            remove(coll(r.user, "actuators"), "id", r.body.get("id"));
            return Reply.json(200, ok(null));
        }));

        // ------------------------------------------------------------ IR remote controls
        s.api("learnAtNextPage", auth(r -> {
            JsonObject bee = find(coll(r.user, "smartbees"), "id", r.body.get("bee_id"));
            if (bee == null) return error(1, "Unknown bee");
            bee.addProperty("learning", true);  // the bee's next IR press comes back through the gate, not from here
            return Reply.json(200, ok(null));
        }));
        s.api("addRCValueToMyActuators", auth(r -> {
            JsonObject bee = find(coll(r.user, "smartbees"), "id", r.body.get("bee_id"));
            if (bee == null) return error(1, "Unknown bee");
            JsonObject code = new JsonObject();
            for (String k : new String[]{"code_len", "code_type", "code_value"}) code.add(k, r.body.get(k));
            s.upsert(coll(r.user, "actuators"), "id", irActuator(bee, r.body.get("name").getAsString(), code));
            bee.remove("learning");
            return Reply.json(200, ok(null));
        }));
        s.api("addRControllerToMyActuators", auth(r -> {
            JsonObject bee = find(coll(r.user, "smartbees"), "id", r.body.get("bee_id"));
            JsonObject rc = find(coll(r.user, "rcControllers"), "id", r.body.get("rc_controller_id"));
            if (bee == null || rc == null) return error(1, "Unknown bee or controller");
            for (JsonElement e : rc.getAsJsonArray("values")) {
                JsonObject v = e.getAsJsonObject();
                JsonObject code = new JsonObject();
                code.add("code_len", r.body.get("code_len"));
                code.add("code_type", r.body.get("code_type"));
                code.add("code_value", hexBytes(v.get("value").getAsString()));
                s.upsert(coll(r.user, "actuators"), "id",
                        irActuator(bee, rc.get("name").getAsString() + " " + v.get("label").getAsString(), code));
            }
            bee.remove("learning");
            return Reply.json(200, ok(null));
        }));
        s.api("getValuesByController", auth(r -> {
            JsonObject rc = find(coll(r.user, "rcControllers"), "id", r.body.get("id"));
            if (rc == null) return error(1, "Unknown controller");
            return Reply.json(200, ok(rc.get("values")));
        }));
    }

    /** {"status":0,"data":[...],"additionalData":{"userDevices":[...]}}: the actuators of the asked device types and the groups. */
    private static JsonObject actuators(JsonObject user, JsonObject body, boolean starredOnly) {
        JsonArray types = body.has(DEVICE_IDS) ? body.getAsJsonArray(DEVICE_IDS) : new JsonArray();
        JsonArray out = new JsonArray();
        for (JsonElement e : coll(user, "actuators")) {
            JsonObject a = e.getAsJsonObject();
            if (!flag(a, "isGroup") && !contains(types, a.get("deviceID"))) continue;
            if (starredOnly && !flag(a, "starred")) continue;
            out.add(a);
        }
        JsonObject res = ok(out);
        JsonObject extra = new JsonObject();
        extra.add("userDevices", coll(user, "userDevices"));
        res.add("additionalData", extra);
        return res;
    }

    /** A remote-control (type 3) actuator of the IR bee sending the given code. */
    private static JsonObject irActuator(JsonObject bee, String name, JsonObject code) {
        JsonObject conf = new JsonObject();
        conf.addProperty("actuator_type", 3);
        conf.add("configuration", code);
        JsonObject a = new JsonObject();
        a.addProperty("name", name);
        a.add("beeID", bee.get("id"));
        a.addProperty("deviceID", 34);
        a.add("prototypeID", bee.get("productID"));
        a.add("prototypeName", bee.get("prototypeName"));
        a.add("smartbee_name", bee.get("name"));
        a.addProperty("starred", false);
        a.addProperty("deletable", true);
        a.addProperty("duplicable", true);
        a.add("configuration", conf);
        return a;
    }

    /** "0x1A2B" -> [26, 43]. */
    private static JsonArray hexBytes(String hex) {
        String h = hex.replace("0x", "");
        JsonArray out = new JsonArray();
        for (int i = 0; i < h.length(); i += 2) out.add(Integer.parseInt(h.substring(i, Math.min(i + 2, h.length())), 16));
        return out;
    }

    /** Gives the named parts of the bee (actuators or sensors) the names sent for their ids. */
    private static void rename(JsonObject bee, String part, JsonElement sent) {
        if (sent != null && sent.isJsonArray() && bee.has(part)) rename(bee.getAsJsonArray(part), sent.getAsJsonArray());
    }

    private static void rename(JsonArray items, JsonArray sent) {
        for (JsonElement e : sent) {
            JsonObject item = find(items, "id", e.getAsJsonObject().get("id"));
            if (item != null) item.add("name", e.getAsJsonObject().get("name"));
        }
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static boolean contains(JsonArray arr, JsonElement value) {
        if (value == null) return false;
        for (JsonElement e : arr)
            if (e.isJsonPrimitive() && e.getAsString().equals(value.getAsString())) return true;
        return false;
    }
}

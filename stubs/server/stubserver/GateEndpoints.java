// Part of the stand-in REST host (see StubApiServer): the endpoints of setup wizard and gates (jobs B).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static stubserver.StubApiServer.Reply;
import static stubserver.StubApiServer.auth;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.error;
import static stubserver.StubApiServer.find;
import static stubserver.StubApiServer.ok;
import static stubserver.StubApiServer.remove;

/**
 * The user's gates live in "gates" (the shape getsmartgateandbees serves); the modules a gate can
 * install in the user's "gateModules" ({id, name, description, form}), the installed ones in the
 * gate's "modules" ({prototype_id, configuration}).
 */
final class GateEndpoints {

    private GateEndpoints() {
    }

    static void register(StubApiServer s) {
        // {label, serial} -> {"status":0,"data":{isLastVersion, serial, firmware_version, label}}
        s.api("registermysmartgate", auth(r -> {
            String serial = r.str("serial"), label = r.str("label");
            if (serial == null || serial.trim().isEmpty() || label == null || label.trim().isEmpty())
                return error(1, "Name and serial are required");
            JsonArray gates = coll(r.user, "gates");
            if (gateBySerial(gates, serial) != null) return error(2, "Gate " + serial + " is already registered");
            JsonObject g = new JsonObject();
            g.addProperty("label", label);
            g.addProperty("serial", serial.trim());
            g.addProperty("isConnected", false);
            g.addProperty("beeConnected", 0);
            g.addProperty("virtual", false);
            g.addProperty("hasWifi", false);
            g.addProperty("hasBluetooth", false);
            g.addProperty("ip", "");
            g.addProperty("local_ip", "");
            g.addProperty("lastUpdate", System.currentTimeMillis());
            g.addProperty("inProgrammingMode", false);
            g.addProperty("isLastFirmwareVersion", true);
            g.addProperty("firmware_version", "Y2016M5D20");
            g.add("bees", new JsonArray());
            s.upsert(gates, "id", g);
            JsonObject d = new JsonObject();
            d.add("isLastVersion", g.get("isLastFirmwareVersion"));
            d.add("serial", g.get("serial"));
            d.add("firmware_version", g.get("firmware_version"));
            d.add("label", g.get("label"));
            return Reply.json(200, ok(d));
        }));

        // {gate_serial} -> SmartGate with the one gate
        s.api("getsmartgate", auth(r -> {
            JsonObject g = gateBySerial(coll(r.user, "gates"), r.str("gate_serial"));
            if (g == null) return error(1, "Unknown gate");
            JsonObject res = new JsonObject();
            res.addProperty("status", "0");  // SmartGate.status is a String
            JsonArray data = new JsonArray();
            data.add(served(r.user, g));
            res.add("data", data);
            return Reply.json(200, res);
        }));

        // {label, serial} (rename) or {label, sendUpdate, serial} (a gate operation starts: true,
        // ends: false): both are saved; the gate's own state (inProgrammingMode, firmware) comes
        // from the gate, not from here. The app reads "error" as an object, empty on success.
        s.api("updatesmartgate", auth(r -> {
            JsonObject g = gateBySerial(coll(r.user, "gates"), r.str("serial"));
            JsonObject res = new JsonObject();
            JsonObject err = new JsonObject();
            if (g == null) {
                res.addProperty("status", 1);
                err.addProperty("message", "Unknown gate");
            } else if (r.str("label") == null || r.str("label").trim().isEmpty()) {
                res.addProperty("status", 2);
                err.addProperty("message", "The name is required");
            } else {
                res.addProperty("status", 0);
                g.addProperty("label", r.str("label"));
                if (r.body.has("sendUpdate")) g.addProperty("sendUpdate", r.body.get("sendUpdate").getAsBoolean());
            }
            res.add("error", err);
            return Reply.json(200, res);
        }));

        // {gate_id, password}: the account password confirms the unbinding
        s.api("unboundgate", auth(r -> {
            if (r.str("password") == null || !r.str("password").equals(r.user.get("password").getAsString()))
                return error(1, "Wrong password");
            if (!remove(coll(r.user, "gates"), "id", r.body.get("gate_id"))) return error(2, "Unknown gate");
            return Reply.json(200, ok(null));
        }));

        // {gate_id} -> {"status":0,"data":[{id, name, description, form}]}
        s.api("getGateBeeModules", auth(r -> {
            if (find(coll(r.user, "gates"), "id", r.body.get("gate_id")) == null) return error(1, "Unknown gate");
            return Reply.json(200, ok(coll(r.user, "gateModules").deepCopy()));
        }));

        // {gate_id, modules:[{prototype_id, configuration:[{name:value}]}]}: each module is
        // installed on the gate, or its configuration replaced.
        s.api("installGBModule", auth(r -> {
            JsonObject g = find(coll(r.user, "gates"), "id", r.body.get("gate_id"));
            if (g == null) return error(1, "Unknown gate");
            JsonArray modules = r.body.has("modules") ? r.body.getAsJsonArray("modules") : new JsonArray();
            if (modules.size() == 0) return error(2, "No module to install");
            for (JsonElement e : modules)
                if (find(coll(r.user, "gateModules"), "id", e.getAsJsonObject().get("prototype_id")) == null)
                    return error(3, "Unknown module " + e.getAsJsonObject().get("prototype_id"));
            for (JsonElement e : modules) {
                JsonObject m = new JsonObject();
                m.add("prototype_id", e.getAsJsonObject().get("prototype_id"));
                m.add("configuration", e.getAsJsonObject().get("configuration"));
                s.upsert(coll(g, "modules"), "prototype_id", m);
            }
            return Reply.json(200, ok(null));
        }));
    }

    private static JsonObject gateBySerial(JsonArray gates, String serial) {
        if (serial == null) return null;
        for (JsonElement e : gates)
            if (serial.trim().equalsIgnoreCase(e.getAsJsonObject().get("serial").getAsString())) return e.getAsJsonObject();
        return null;
    }

    /** The gate as the app reads it: with its owner and a bee list. */
    private static JsonObject served(JsonObject user, JsonObject gate) {
        JsonObject g = gate.deepCopy();
        JsonObject owner = new JsonObject();
        for (String k : new String[]{"id", "locale", "timezone"}) owner.add(k, user.get(k));
        owner.add("username", user.get("email"));
        g.add("user", owner);
        if (!g.has("bees")) g.add("bees", new JsonArray());
        return g;
    }
}

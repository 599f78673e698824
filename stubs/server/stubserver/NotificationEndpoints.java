// Part of the stand-in REST host (see StubApiServer): the endpoints of notifications, push and widgets (jobs G).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import static stubserver.StubApiServer.Reply;
import static stubserver.StubApiServer.auth;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.error;
import static stubserver.StubApiServer.find;
import static stubserver.StubApiServer.ok;
import static stubserver.StubApiServer.remove;

/**
 * The user's notifications live in "notifications" ({id, text, type, time, read, scenarioID?}); the
 * actuators the widgets, NFC tags, voice and the watch act on in "actuators" (Actuators.Data shape:
 * id, name, beeID, deviceID, status, starred, vocal_tag, configuration{actuator_type, ...});
 * frozen commands, which push messages offer to run or discard, in "frozenCommands" ({id, text, time}).
 */
final class NotificationEndpoints {

    private NotificationEndpoints() {
    }

    static void register(StubApiServer s) {
        // {refersTo:[types], scenarioID?, start, finish} -> {"status":0,"data":{"dd/MM/yyyy":[notification]}},
        // newest first, notifications start..finish-1 of those that match, one key per day
        s.api("getmynotifications", auth(r -> {
            List<JsonObject> list = matching(r);
            int start = (int) Math.max(0, r.body.get("start").getAsLong());
            int finish = (int) Math.min(list.size(), r.body.get("finish").getAsLong());
            SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
            day.setTimeZone(TimeZone.getTimeZone(r.user.has("timezone") ? r.user.get("timezone").getAsString() : "UTC"));
            JsonObject byDay = new JsonObject();
            for (int i = start; i < finish; i++) {
                JsonObject n = list.get(i);
                String key = day.format(new Date(n.get("time").getAsLong()));
                if (!byDay.has(key)) byDay.add(key, new JsonArray());
                byDay.getAsJsonArray(key).add(n.deepCopy());
            }
            return Reply.json(200, ok(byDay));
        }));
        // same body -> every matching notification read; {"status":0,"data":{}}
        s.api("readallnotifications", auth(r -> {
            for (JsonObject n : matching(r)) n.addProperty("read", true);
            return Reply.json(200, ok(new JsonObject()));
        }));

        // {device_ids:[...], client_id} -> Actuators: the starred actuators of those device types
        s.api("getMyStarredActuators", auth(r -> {
            JsonArray data = new JsonArray();
            for (JsonObject a : ofDevices(r))
                if (a.has("starred") && a.get("starred").getAsBoolean()) data.add(a.deepCopy());
            return Reply.json(200, ok(data));
        }));
        // {device_ids:[...]} -> Actuators: every actuator of those device types
        s.api("getremotecontroldevices", auth(r -> {
            JsonArray data = new JsonArray();
            for (JsonObject a : ofDevices(r)) data.add(a.deepCopy());
            return Reply.json(200, ok(data));
        }));
        // {client_id, actuators_ID:["id"]} -> each actuator switched over; data = [{id, status}]
        s.api("toggleActuators", auth(r -> {
            JsonArray ids = r.body.getAsJsonArray("actuators_ID");
            if (ids == null || ids.size() == 0) return error(-5, "No actuator given");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement id : ids) {
                JsonObject a = find(coll(r.user, "actuators"), "id", id);
                if (a == null) return error(-5, "Actuator " + id.getAsString() + " not found");
                found.add(a);
            }
            JsonArray data = new JsonArray();
            for (JsonObject a : found) {
                toggle(a);
                JsonObject d = new JsonObject();
                d.add("id", a.get("id"));
                d.add("status", a.get("status"));
                data.add(d);
            }
            return Reply.json(200, ok(data));
        }));
        // {command, client_id} -> the actuators whose vocal tag the spoken text names are switched over;
        // data = [{id, conf:{actuator_type}}], additionalData = the text to speak
        s.api("sttcommander", auth(r -> {
            String command = r.str("command") == null ? "" : r.str("command").toLowerCase(Locale.ROOT);
            JsonArray data = new JsonArray();
            StringBuilder names = new StringBuilder();
            for (JsonElement e : coll(r.user, "actuators")) {
                JsonObject a = e.getAsJsonObject();
                String tag = a.has("vocal_tag") && !a.get("vocal_tag").isJsonNull() ? a.get("vocal_tag").getAsString().toLowerCase(Locale.ROOT) : "";
                if (tag.isEmpty() || !command.contains(tag)) continue;
                toggle(a);
                JsonObject conf = new JsonObject();
                conf.add("actuator_type", a.getAsJsonObject("configuration").get("actuator_type"));
                JsonObject d = new JsonObject();
                d.add("id", a.get("id"));
                d.add("conf", conf);
                data.add(d);
                names.append(names.length() == 0 ? "" : ", ").append(a.get("name").getAsString());
            }
            if (data.size() == 0) return error(-5, "Command not understood: " + r.str("command"));
            JsonObject res = ok(data);
            res.addProperty("additionalData", "Done: " + names);
            return Reply.json(200, res);
        }));

        // {command_id} -> the frozen command runs: {"status":0,"data":text}, or -5 when it is gone
        s.api("unfreezeCommand", auth(r -> {
            JsonObject c = find(coll(r.user, "frozenCommands"), "id", r.body.get("command_id"));
            if (c == null) return error(-5, "Command not found");
            remove(coll(r.user, "frozenCommands"), "id", c.get("id"));
            coll(r.user, "sentCommands").add(c);
            return Reply.json(200, ok(new JsonPrimitive("Command sent: " + c.get("text").getAsString())));
        }));
        // {command_id, vendorId} -> the frozen command is dropped
        s.api("dismissFrozenCommand", auth(r -> {
            JsonObject c = find(coll(r.user, "frozenCommands"), "id", r.body.get("command_id"));
            if (c == null) return error(-5, "Command not found");
            remove(coll(r.user, "frozenCommands"), "id", c.get("id"));
            return Reply.json(200, ok(new JsonPrimitive("Command discarded: " + c.get("text").getAsString())));
        }));
    }

    /** The user's notifications of the asked types (all when refersTo is empty) and scenario, newest first. */
    private static List<JsonObject> matching(StubApiServer.Req r) {
        Set<String> types = new HashSet<>();
        if (r.body.has("refersTo")) for (JsonElement t : r.body.getAsJsonArray("refersTo")) types.add(t.getAsString());
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : coll(r.user, "notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (!types.isEmpty() && !types.contains(n.get("type").getAsString())) continue;
            if (r.body.has("scenarioID") && !r.body.get("scenarioID").equals(n.get("scenarioID"))) continue;
            list.add(n);
        }
        list.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        return list;
    }

    /** The user's actuators whose deviceID is one of the body's device_ids. */
    private static List<JsonObject> ofDevices(StubApiServer.Req r) {
        Set<String> devices = new HashSet<>();
        for (JsonElement d : r.body.getAsJsonArray("device_ids")) devices.add(d.getAsString());
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : coll(r.user, "actuators"))
            if (devices.contains(e.getAsJsonObject().get("deviceID").getAsString())) list.add(e.getAsJsonObject());
        return list;
    }

    private static void toggle(JsonObject actuator) {
        actuator.addProperty("status", actuator.has("status") && actuator.get("status").getAsInt() != 0 ? 0 : 1);
    }
}

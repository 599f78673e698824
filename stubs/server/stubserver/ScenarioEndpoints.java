// Part of the stand-in REST host (see StubApiServer): the endpoints of dashboard, scenarios and pending commands (jobs D1-D3, D5).
//
// Store, per user: "scenarios" (Scenario_Dash.Data shapes, plus the "scenarioValues" last saved), "scenarioPrototypes"
// (the catalogue: groups {name, description, image, scenarioPrototypes:[{id, name, description, layout, form}]}),
// "frozenCommands" ({id, text, time}), "savingServiceBees" (SavingServiceBees entries), "notifications" (read flag).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import static stubserver.StubApiServer.Reply;
import static stubserver.StubApiServer.auth;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.error;
import static stubserver.StubApiServer.find;
import static stubserver.StubApiServer.ok;
import static stubserver.StubApiServer.remove;

final class ScenarioEndpoints {

    private ScenarioEndpoints() {
    }

    static void register(StubApiServer s) {
        s.api("getmyscenarios", auth(r -> {
            JsonObject res = new JsonObject();
            res.add("data", coll(r.user, "scenarios"));
            JsonObject counters = new JsonObject();
            int unread = 0;
            for (JsonElement n : coll(r.user, "notifications"))
                if (n.isJsonObject() && n.getAsJsonObject().has("read") && !n.getAsJsonObject().get("read").getAsBoolean()) unread++;
            counters.addProperty("unreadNotifications", unread);
            counters.addProperty("pendingActions", coll(r.user, "frozenCommands").size());
            res.add("additionalData", counters);
            return Reply.json(200, res);
        }));

        s.api("playpausescenario", auth(r -> {
            JsonObject sc = find(coll(r.user, "scenarios"), "id", r.body.get("id"));
            if (sc == null) return error(-5, "Scenario not found");
            boolean play = "1".equals(r.str("value"));
            sc.addProperty("enabled", play);
            sc.addProperty("pausedFromUser", !play);
            return Reply.json(200, ok(null));
        }));
        s.api("runScenario", auth(r -> {
            JsonObject sc = find(coll(r.user, "scenarios"), "id", r.body.get("id"));
            if (sc == null) return error(-5, "Scenario not found");
            if (!sc.has("runnable") || !sc.get("runnable").getAsBoolean())
                return error(1, "Scenario " + sc.get("name").getAsString() + " cannot be run now");
            sc.addProperty("lastRun", System.currentTimeMillis());
            return Reply.json(200, ok(new JsonPrimitive("Scenario " + sc.get("name").getAsString() + " started")));
        }));
        s.api("deletescenario", auth(r -> remove(coll(r.user, "scenarios"), "id", r.body.get("id"))
                ? Reply.json(200, ok(null)) : error(-5, "Scenario not found")));

        s.api("getscenarioprototypes", auth(r -> {
            JsonArray groups = new JsonArray();
            for (JsonElement g : coll(r.user, "scenarioPrototypes")) {
                JsonObject group = g.getAsJsonObject().deepCopy();
                for (JsonElement p : group.getAsJsonArray("scenarioPrototypes")) {
                    p.getAsJsonObject().remove("form");
                    p.getAsJsonObject().remove("layout");
                }
                groups.add(group);
            }
            return Reply.json(200, ok(groups));
        }));
        s.api("parsescenarioprototypeformtemplate", auth(r -> {
            JsonObject proto = prototype(r.user, r.body.get("scenarioPrototype_id"));
            if (proto == null) return error(-5, "Unknown scenario prototype");
            JsonObject sc = r.body.has("scenario_id") ? find(coll(r.user, "scenarios"), "id", r.body.get("scenario_id")) : null;
            if (r.body.has("scenario_id") && sc == null) return error(-5, "Scenario not found");
            JsonArray form = proto.getAsJsonArray("form").deepCopy();
            boolean editable = true;
            for (JsonElement item : form)
                for (java.util.Map.Entry<String, JsonElement> kind : item.getAsJsonObject().entrySet()) {
                    JsonObject input = kind.getValue().getAsJsonObject();
                    if (input.has("editable") && !input.get("editable").getAsBoolean()) editable = false;
                    if (sc != null) input.add("value", savedValue(sc, input.get("name").getAsString()));
                }
            JsonObject d = new JsonObject();
            d.addProperty("isEditable", editable);
            d.add("form", form);
            return Reply.json(200, ok(d));
        }));
        s.api("savemyscenario", auth(r -> {
            JsonObject sc;
            if (r.body.has("id")) {
                sc = find(coll(r.user, "scenarios"), "id", r.body.get("id"));
                if (sc == null) return error(-5, "Scenario not found");
            } else {
                JsonObject proto = r.body.has("scenarioPrototypeId") ? prototype(r.user, r.body.get("scenarioPrototypeId")) : null;
                if (r.body.has("scenarioPrototypeId") && proto == null) return error(-5, "Unknown scenario prototype");
                sc = new JsonObject();
                sc.addProperty("enabled", true);
                sc.addProperty("notifyCount", 0);
                if (proto != null) {
                    sc.addProperty("prototype_id", proto.get("id").getAsInt());
                    sc.addProperty("description", proto.get("name").getAsString());
                    sc.add("layout", proto.get("layout").deepCopy());
                } else {
                    sc.addProperty("description", "Custom Scenario");
                    JsonObject layout = new JsonObject();
                    layout.addProperty("layout_type", -1);
                    layout.addProperty("image", "scenari-icona-date.png");
                    sc.add("layout", layout);
                }
                s.upsert(coll(r.user, "scenarios"), "id", sc);
            }
            for (String k : new String[]{"name", "enabled", "scenarioValues", "customLogic"})
                if (r.body.has(k)) sc.add(k, r.body.get(k));
            if (r.body.has("tag_name")) sc.getAsJsonObject("layout").add("tag_name", r.body.get("tag_name"));
            return Reply.json(200, ok(sc));
        }));

        s.api("getFrozenCommands", auth(r -> Reply.json(200, ok(coll(r.user, "frozenCommands")))));
        s.api("unfreezeCommand", auth(r -> {
            JsonObject c = find(coll(r.user, "frozenCommands"), "id", r.body.get("command_id"));
            if (c == null) return error(-5, "Command not found");
            remove(coll(r.user, "frozenCommands"), "id", c.get("id"));
            coll(r.user, "sentCommands").add(c);
            return Reply.json(200, ok(new JsonPrimitive("Command sent: " + c.get("text").getAsString())));
        }));
        s.api("dismissFrozenCommand", auth(r -> {
            JsonObject c = find(coll(r.user, "frozenCommands"), "id", r.body.get("command_id"));
            if (c == null) return error(-5, "Command not found");
            remove(coll(r.user, "frozenCommands"), "id", c.get("id"));
            return Reply.json(200, ok(new JsonPrimitive("Command discarded: " + c.get("text").getAsString())));
        }));
    }

    /** The catalogue entry with this id, form and layout included. */
    private static JsonObject prototype(JsonObject user, JsonElement id) {
        for (JsonElement g : coll(user, "scenarioPrototypes")) {
            JsonObject p = find(g.getAsJsonObject().getAsJsonArray("scenarioPrototypes"), "id", id);
            if (p != null) return p;
        }
        return null;
    }

    /** The value the scenario holds for a form field: its name, its tag, or what was last saved under that name. */
    private static JsonElement savedValue(JsonObject sc, String name) {
        if (name.equals("__scenario_name__")) return sc.get("name");
        if (name.equals("__scenario_tag_name__")) {
            JsonElement tag = sc.getAsJsonObject("layout").get("tag_name");
            return tag == null ? new JsonPrimitive("") : tag;
        }
        if (sc.has("scenarioValues"))
            for (JsonElement v : sc.getAsJsonArray("scenarioValues"))
                if (name.equals(v.getAsJsonObject().get("name").getAsString())) return v.getAsJsonObject().get("value");
        return new JsonPrimitive("");
    }
}

// Part of the stand-in REST host (see StubApiServer): the endpoints of custom scenarios (job D4).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class CustomScenarioEndpoints {

    private CustomScenarioEndpoints() {
    }

    // Store: per user "scenarioConditions" and "scenarioActions" (catalogues: scenarioIFDO_id, name,
    // icon and the entry's "form"), "scenarios" (Scenario_Dash.Data as getmyscenarios sends them).
    static void register(StubApiServer s) {
        s.api("getScenarioConditions", StubApiServer.auth(r -> catalogue(r.user, "scenarioConditions")));
        s.api("getScenarioActions", StubApiServer.auth(r -> catalogue(r.user, "scenarioActions")));

        // The form of one condition or action (body {scenarioIFDO_id}); the form of a prototype
        // (body {scenarioPrototype_id}) stays with ScenarioEndpoints' handler.
        StubApiServer.Handler prototypeForm = s.handler("parsescenarioprototypeformtemplate");
        s.api("parsescenarioprototypeformtemplate", StubApiServer.auth(r -> {
            if (!r.body.has("scenarioIFDO_id")) return prototypeForm.handle(r);
            JsonObject entry = entry(r.user, r.body.get("scenarioIFDO_id"));
            if (entry == null) return StubApiServer.error(-1, "Unknown condition or action");
            JsonObject form = new JsonObject();
            form.addProperty("isEditable", true);
            form.add("form", entry.has("form") ? entry.get("form") : new JsonArray());
            return StubApiServer.Reply.json(200, StubApiServer.ok(form));
        }));

        // A custom scenario: {id | scenarioPrototypeId, name, enabled?, customLogic{conditions,
        // actions, icon, exec_conf}, vendorId}. Conditions and actions name catalogue entries by id;
        // the store keeps each with its catalogue name and icon, as getmyscenarios sends them.
        // Scenarios made from a prototype's form stay with ScenarioEndpoints' handler.
        StubApiServer.Handler prototypeSave = s.handler("savemyscenario");
        s.api("savemyscenario", StubApiServer.auth(r -> {
            if (!r.body.has("customLogic")) return prototypeSave.handle(r);
            JsonArray scenarios = StubApiServer.coll(r.user, "scenarios");
            JsonObject scenario;
            if (r.body.has("id")) {
                scenario = StubApiServer.find(scenarios, "id", r.body.get("id"));
                if (scenario == null) return StubApiServer.error(-1, "Unknown scenario");
            } else {
                scenario = new JsonObject();
                scenario.addProperty("id", s.newId());
                scenario.addProperty("description", r.body.has("customLogic") ? "Custom Scenario" : "");
                if (r.body.has("scenarioPrototypeId"))
                    scenario.addProperty("prototype_id", r.body.get("scenarioPrototypeId").getAsInt());
                scenario.addProperty("enabled", !r.body.has("enabled") || r.body.get("enabled").getAsBoolean());
                scenario.addProperty("notifyCount", 0);
                JsonObject layout = new JsonObject();  // as the dashboard draws a custom scenario's cell
                layout.addProperty("layout_type", -1);
                layout.addProperty("image", "scenari-icona-date.png");
                scenario.add("layout", layout);
            }
            if (r.body.has("customLogic")) {
                JsonObject sent = r.body.getAsJsonObject("customLogic");
                JsonObject logic = new JsonObject();
                JsonArray conditions = entries(r.user, "scenarioConditions", sent.getAsJsonArray("conditions"));
                JsonArray actions = entries(r.user, "scenarioActions", sent.getAsJsonArray("actions"));
                if (conditions == null || actions == null || conditions.size() == 0 || actions.size() == 0)
                    return StubApiServer.error(-1, "A scenario needs known conditions and actions");
                logic.add("conditions", conditions);
                logic.add("actions", actions);
                if (sent.has("icon")) logic.add("icon", sent.get("icon"));
                logic.addProperty("exec_conf", sent.has("exec_conf") && sent.get("exec_conf").getAsBoolean());
                scenario.add("customLogic", logic);
            }
            if (r.body.has("scenarioValues")) scenario.add("scenarioValues", r.body.get("scenarioValues"));
            if (r.body.has("name")) scenario.add("name", r.body.get("name"));
            if (!scenarios.contains(scenario)) scenarios.add(scenario);
            JsonObject res = StubApiServer.ok(null);
            res.add("additionalData", new JsonArray());
            return StubApiServer.Reply.json(200, res);
        }));

    }

    /** {"status":0,"data":[{scenarioIFDO_id, name, icon}]}: the catalogue without the forms. */
    private static StubApiServer.Reply catalogue(JsonObject user, String name) {
        JsonArray list = new JsonArray();
        for (JsonElement e : StubApiServer.coll(user, name)) {
            JsonObject item = new JsonObject();
            for (String k : new String[]{"scenarioIFDO_id", "name", "icon"})
                if (e.getAsJsonObject().has(k)) item.add(k, e.getAsJsonObject().get(k));
            list.add(item);
        }
        return StubApiServer.Reply.json(200, StubApiServer.ok(list));
    }

    /** The condition or action with this scenarioIFDO_id, in either catalogue. */
    private static JsonObject entry(JsonObject user, JsonElement id) {
        if (id == null || id.isJsonNull()) return null;
        JsonObject e = StubApiServer.find(StubApiServer.coll(user, "scenarioConditions"), "scenarioIFDO_id", id);
        return e != null ? e : StubApiServer.find(StubApiServer.coll(user, "scenarioActions"), "scenarioIFDO_id", id);
    }

    /**
     * The sent entries {id, values, operator?} with the catalogue's name (and icon for conditions);
     * null when one names no entry of the catalogue.
     */
    private static JsonArray entries(JsonObject user, String catalogue, JsonArray sent) {
        if (sent == null) return null;
        JsonArray out = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject in = e.getAsJsonObject();
            JsonObject known = StubApiServer.find(StubApiServer.coll(user, catalogue), "scenarioIFDO_id", in.get("id"));
            if (known == null) return null;
            JsonObject item = new JsonObject();
            item.addProperty("id", in.get("id").getAsLong());
            item.add("name", known.get("name"));
            if (catalogue.equals("scenarioConditions")) {
                item.add("icon", known.get("icon"));
                item.add("operator", in.has("operator") ? in.get("operator") : new JsonPrimitive("and"));
            }
            item.add("values", in.has("values") ? in.get("values") : new JsonArray());
            out.add(item);
        }
        return out;
    }
}

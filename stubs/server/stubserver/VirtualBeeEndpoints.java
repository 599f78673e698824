// Part of the stand-in REST host (see StubApiServer): the endpoints of IoT bees, pins, charts and the weather/place service (jobs F).
//
// Store (inside each user): "smartbees" (SmartBee.Data objects, virtual and hardware), "prototypes" (the bee types
// the account may create, with the sensors an instance gets), "pinData" (the pins' geofences, kept in step with the
// SmartPin bees), "social" (tokens from updatesocialuserprofile), "facebookPages" (what Facebook lists for the stored
// token), "energy" (meter channels with hourly Wh readings per day and live W samples).
// The retired Yahoo YQL service answers on /v1/public/yql from stubs/server/yql.json (property stub.yql).
// getmysmartbees, savesmartbee and deletesmartbee serve the hardware bees (jobs E, BeeEndpoints) too: what they do
// there (actuators renamed and removed with their bee) is done here as well.
package stubserver;

import static stubserver.StubApiServer.auth;
import static stubserver.StubApiServer.coll;
import static stubserver.StubApiServer.error;
import static stubserver.StubApiServer.find;
import static stubserver.StubApiServer.ok;
import static stubserver.StubApiServer.remove;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VirtualBeeEndpoints {

    private static final int SMART_PIN = 11;

    private VirtualBeeEndpoints() {
    }

    static void register(StubApiServer s) {
        // ------------------------------------------------------------ bees and prototypes
        // hardware=true: the hardware bees; otherwise the IoT (virtual) bees, and with a "filter" (sensor types, as the
        // pickers of scenario forms send) every bee with a sensor of those types.
        s.api("getmysmartbees", auth(r -> {
            boolean hardware = r.body.has("hardware") && r.body.get("hardware").getAsBoolean();
            boolean activeOnly = r.body.has("require_active") && r.body.get("require_active").getAsBoolean();
            JsonArray filter = r.body.has("filter") ? r.body.getAsJsonArray("filter") : null;
            JsonArray bees = new JsonArray();
            for (JsonElement e : coll(r.user, "smartbees")) {
                JsonObject b = e.getAsJsonObject();
                if (hardware ? !flag(b, "is_hardware_bee") : flag(b, "is_hardware_bee") && filter == null) continue;
                if (activeOnly && !flag(b, "active")) continue;
                if (filter != null && !hasSensorOfType(b.getAsJsonArray("sensors"), filter)) continue;
                bees.add(b.deepCopy());
            }
            return StubApiServer.Reply.json(200, ok(bees));
        }));
        s.api("getprototypes", auth(r -> {
            JsonArray filter = r.body.has("filter") ? r.body.getAsJsonArray("filter") : null;
            JsonArray out = new JsonArray();
            for (JsonElement e : coll(r.user, "prototypes"))
                if (filter == null || hasSensorOfType(e.getAsJsonObject().getAsJsonArray("sensors"), filter)) out.add(e.deepCopy());
            return StubApiServer.Reply.json(200, ok(out));
        }));
        s.api("getinstantiablesmartbeeprototypes", auth(r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : coll(r.user, "prototypes"))
                if (flag(e.getAsJsonObject(), "instantiable")) out.add(e.deepCopy());
            return StubApiServer.Reply.json(200, ok(out));
        }));
        // With "id": an update (name, instance_data, and the names of the sensors/actuators sent); without: a new bee of
        // productID, its sensors made from the prototype. A pin also answers with every pin of the user ("pin_data").
        s.api("savesmartbee", auth(r -> {
            JsonArray bees = coll(r.user, "smartbees");
            JsonObject bee;
            if (r.body.has("id")) {
                bee = find(bees, "id", r.body.get("id"));
                if (bee == null) return error(1, "Unknown smart bee");
                renameParts(bee.getAsJsonArray("sensors"), r.body.getAsJsonArray("sensors"));
                renameParts(bee.getAsJsonArray("actuators"), r.body.getAsJsonArray("actuators"));
                renameParts(coll(r.user, "actuators"), r.body.getAsJsonArray("actuators"));  // the same actuators, as listed
            } else {
                JsonObject prototype = find(coll(r.user, "prototypes"), "productID", r.body.get("productID"));
                if (prototype == null || !flag(prototype, "instantiable")) return error(1, "This bee type can't be created");
                bee = new JsonObject();
                bee.addProperty("id", s.newId());
                bee.add("productID", prototype.get("productID"));
                bee.add("prototypeName", prototype.get("name"));
                bee.add("short_name", prototype.get("short_name"));
                bee.add("color", prototype.get("color"));
                bee.addProperty("active", true);
                bee.addProperty("is_hardware_bee", false);
                bee.addProperty("scenarioAttached", false);
                JsonArray sensors = new JsonArray();
                for (JsonElement p : prototype.getAsJsonArray("sensors")) {
                    JsonObject sensor = p.getAsJsonObject().deepCopy();
                    sensor.addProperty("id", s.newId());
                    sensors.add(sensor);
                }
                bee.add("sensors", sensors);
                bee.add("actuators", new JsonArray());
                bees.add(bee);
            }
            if (r.str("name") != null) bee.addProperty("name", r.str("name"));
            if (r.body.has("instance_data")) bee.add("instance_data", r.body.get("instance_data").deepCopy());
            JsonObject data = bee.deepCopy();
            if (bee.get("productID").getAsInt() == SMART_PIN) {
                JsonObject where = bee.getAsJsonObject("instance_data");
                JsonObject pin = new JsonObject();
                pin.add("id", bee.get("id"));
                for (String k : new String[]{"lat", "lon", "radius"}) pin.addProperty(k, where.get(k).getAsString());
                s.upsert(coll(r.user, "pinData"), "id", pin);
                data.add("pin_data", pins(r.user));
            }
            return StubApiServer.Reply.json(200, ok(data));
        }));
        s.api("deletesmartbee", auth(r -> {
            if (!remove(coll(r.user, "smartbees"), "id", r.body.get("id"))) return error(1, "Unknown smart bee");
            remove(coll(r.user, "pinData"), "id", r.body.get("id"));
            remove(coll(r.user, "actuators"), "beeID", r.body.get("id"));
            return StubApiServer.Reply.json(200, ok(null));
        }));
        s.api("savemysensor", auth(r -> {
            for (JsonElement b : coll(r.user, "smartbees")) {
                JsonObject sensor = find(b.getAsJsonObject().getAsJsonArray("sensors"), "id", r.body.get("id"));
                if (sensor != null) {
                    sensor.addProperty("name", r.str("name"));
                    return StubApiServer.Reply.json(200, ok(sensor.deepCopy()));
                }
            }
            return error(1, "Unknown sensor");
        }));
        s.api("getPins", auth(r -> {
            JsonObject data = new JsonObject();
            data.add("pinData", pins(r.user));
            return StubApiServer.Reply.json(200, ok(data));
        }));

        // ------------------------------------------------------------ Facebook pages
        s.api("updatesocialuserprofile", auth(r -> {
            JsonObject social = r.user.has("social") ? r.user.getAsJsonObject("social") : new JsonObject();
            boolean known = social.has(r.str("oauth_provider"));
            social.addProperty(r.str("oauth_provider"), r.str("access_token"));
            r.user.add("social", social);
            JsonObject data = new JsonObject();
            data.addProperty("already_registered", known);
            return StubApiServer.Reply.json(200, ok(data));
        }));
        // The pages Facebook lists for the stored token, passed on as Graph's own reply text.
        s.api("getfacebookuseraccounts", auth(r -> {
            if (!r.user.has("social") || !r.user.getAsJsonObject("social").has("facebook"))
                return error(1, "No Facebook account linked");
            JsonObject graph = new JsonObject();
            graph.add("data", coll(r.user, "facebookPages").deepCopy());
            JsonObject res = new JsonObject();
            res.addProperty("status", 0);
            res.addProperty("data", graph.toString());
            return StubApiServer.Reply.json(200, res);
        }));

        // ------------------------------------------------------------ energy
        s.api("getmyrawenergydata", auth(r -> {
            long minutes = Long.parseLong(r.str("minutesBack") == null ? "10" : r.str("minutesBack"));
            JsonArray names = new JsonArray();
            JsonArray streams = new JsonArray();
            double grandTotal = 0;
            for (JsonElement e : channels(r.user)) {
                JsonObject ch = e.getAsJsonObject();
                JsonArray live = ch.getAsJsonArray("live");
                long last = live.get(live.size() - 1).getAsJsonArray().get(0).getAsLong();
                JsonArray stream = new JsonArray();
                double total = 0;
                for (JsonElement p : live) {
                    long t = p.getAsJsonArray().get(0).getAsLong();
                    if (t < last - minutes * 60000) continue;
                    JsonObject point = new JsonObject();
                    point.addProperty("timestamp", t);
                    point.add("value", p.getAsJsonArray().get(1));
                    stream.add(point);
                    total += p.getAsJsonArray().get(1).getAsDouble();
                }
                JsonObject current = new JsonObject();
                JsonArray payload = new JsonArray();
                payload.add(live.get(live.size() - 1).getAsJsonArray().get(1));
                current.add("payload", payload);
                current.addProperty("param_num", 1);
                current.addProperty("param_type", 1);
                current.addProperty("time_measured", last);
                current.addProperty("local_address", "");
                JsonObject st = new JsonObject();
                st.add("channel_id", ch.get("id"));
                st.add("sensor_id", ch.get("sensor_id"));
                st.add("sensor_name", ch.get("sensor_name"));
                st.add("sensor_prototype", ch.get("prototype"));
                st.add("unit", ch.get("unit"));
                st.addProperty("total", total);
                st.add("stream", stream);
                st.add("current_value", current);
                streams.add(st);
                names.add(ch.get("bee_name"));
                grandTotal += total;
            }
            JsonObject data = new JsonObject();
            data.addProperty("grand_total", grandTotal);
            data.add("smartbee_names", names);
            data.add("streams", streams);
            return StubApiServer.Reply.json(200, ok(data));
        }));
        // monthsBack counts back from the latest month with readings.
        s.api("getmyenergydata", auth(r -> {
            JsonObject ch = channel(r.user, "sensor_id", r.body.get("sensor_id"));
            if (ch == null) return error(1, "Unknown sensor");
            List<String> months = months(ch);
            int back = Integer.parseInt(r.str("monthsBack") == null ? "0" : r.str("monthsBack"));
            String month = back < months.size() ? months.get(months.size() - 1 - back) : null;
            return StubApiServer.Reply.json(200, ok(channelData(r.user, ch, month)));
        }));
        // month is zero-based, as the app keeps it (Calendar.MONTH).
        s.api("getmystoredenergydata", auth(r -> {
            JsonObject ch = r.body.has("channel_id") ? channel(r.user, "id", r.body.get("channel_id"))
                    : channel(r.user, "aggregator_id", r.body.get("aggregate_id"));
            if (ch == null) return error(1, "Unknown channel");
            String month = String.format("%04d-%02d", r.body.get("year").getAsInt(), r.body.get("month").getAsInt() + 1);
            return StubApiServer.Reply.json(200, ok(channelData(r.user, ch, month)));
        }));
        // GET ?month=(zero-based)&year=&aggregate_id=&as=csv|xls: one row per hourly reading of the month.
        s.api("exportmystoredenergydata", auth(r -> {
            JsonObject ch = channel(r.user, "aggregator_id", new JsonPrimitive(r.query.getOrDefault("aggregate_id", "")));
            if (ch == null) return error(1, "Unknown channel");
            String month = String.format("%04d-%02d", Integer.parseInt(r.query.get("year")), Integer.parseInt(r.query.get("month")) + 1);
            boolean xls = "xls".equals(r.query.get("as"));
            String sep = xls ? "\t" : ";";
            StringBuilder out = new StringBuilder("time" + sep + ch.get("symbol").getAsString() + "h\n");
            ZoneId zone = zone(r.user);
            for (Map.Entry<String, JsonElement> day : readings(ch).entrySet()) {
                if (!day.getKey().startsWith(month)) continue;
                JsonArray hours = day.getValue().getAsJsonArray();
                for (int h = 0; h < hours.size(); h++)
                    out.append(LocalDate.parse(day.getKey()).atStartOfDay(zone).plusHours(h).toLocalDateTime())
                            .append(sep).append(hours.get(h).getAsString()).append('\n');
            }
            return new StubApiServer.Reply(200, out.toString(), xls ? "application/vnd.ms-excel" : "text/csv;charset=UTF-8");
        }));

        // ------------------------------------------------------------ Yahoo YQL (geo.places, weather.forecast)
        JsonObject yql = yqlData();
        // Only two query shapes are answered: geo.places looked up by text, and weather.forecast
        // looked up by woeid with an optional u clause. Any other query gets a 400 error here,
        // while YQL itself served many more tables and query forms.
        s.route("/v1/public/yql", r -> {
            String q = r.query.getOrDefault("q", "");
            Matcher places = Pattern.compile("from geo\\.places where text=\"(.*)\"").matcher(q);
            Matcher weather = Pattern.compile("from weather\\.forecast where woeid=(\\d+)(?: and u='([cf])')?").matcher(q);
            // The query object holds only lang, count and results. YQL also put a created
            // timestamp in every reply, which this stub never sends.
            JsonObject query = new JsonObject();
            query.addProperty("lang", "en-US");
            JsonObject results = new JsonObject();
            if (places.find()) {
                String text = places.group(1).trim().toLowerCase(Locale.ROOT);
                JsonArray found = new JsonArray();
                for (JsonElement e : yql.getAsJsonArray("places")) {
                    JsonObject p = e.getAsJsonObject();
                    // Places are matched as a case-insensitive substring of their name, searched
                    // only in the places listed in yql.json and returned in file order, so empty
                    // text finds nothing. YQL ran its own place search instead.
                    if (!text.isEmpty() && p.get("name").getAsString().toLowerCase(Locale.ROOT).contains(text)) found.add(place(p));
                }
                query.addProperty("count", found.size());
                if (found.size() == 0) results = null;
                else results.add("place", found.size() == 1 ? found.get(0) : found);
            } else if (weather.find()) {
                JsonObject w = yql.getAsJsonObject("weather").getAsJsonObject(weather.group(1));
                query.addProperty("count", w == null ? 0 : 1);
                if (w == null) results = null;
                else results.add("channel", channel(w, "f".equals(weather.group(2))));
            } else {
                JsonObject e = new JsonObject();
                JsonObject d = new JsonObject();
                d.addProperty("description", "Query syntax error(s)");
                e.add("error", d);
                return StubApiServer.Reply.json(400, e);
            }
            query.add("results", results == null ? JsonNull.INSTANCE : results);
            JsonObject root = new JsonObject();
            root.add("query", query);
            return StubApiServer.Reply.json(200, root);
        });
    }

    // ---------------------------------------------------------------- helpers

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    private static boolean hasSensorOfType(JsonArray sensors, JsonArray types) {
        if (sensors != null) for (JsonElement s : sensors)
            for (JsonElement t : types)
                if (s.getAsJsonObject().get("deviceID").getAsInt() == t.getAsInt()) return true;
        return false;
    }

    /** Gives each part of the bee found in sent (by id) the name sent with it. */
    private static void renameParts(JsonArray parts, JsonArray sent) {
        if (parts == null || sent == null) return;
        for (JsonElement e : sent) {
            JsonObject part = find(parts, "id", e.getAsJsonObject().get("id"));
            if (part != null && e.getAsJsonObject().has("name")) part.add("name", e.getAsJsonObject().get("name"));
        }
    }

    /** Every pin of the user as numbers: [{id, lat, lon, radius}]. */
    private static JsonArray pins(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : coll(user, "pinData")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject pin = new JsonObject();
            pin.add("id", p.get("id"));
            for (String k : new String[]{"lat", "lon", "radius"}) pin.addProperty(k, p.get(k).getAsDouble());
            out.add(pin);
        }
        return out;
    }

    /** The channel's readings, day "yyyy-MM-dd" -> Wh of each hour from midnight, in day order. */
    private static TreeMap<String, JsonElement> readings(JsonObject ch) {
        TreeMap<String, JsonElement> days = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : ch.getAsJsonObject("readings").entrySet()) days.put(e.getKey(), e.getValue());
        return days;
    }

    private static JsonArray channels(JsonObject user) {
        return user.has("energy") ? user.getAsJsonObject("energy").getAsJsonArray("channels") : new JsonArray();
    }

    private static JsonObject channel(JsonObject user, String key, JsonElement value) {
        return value == null ? null : find(channels(user), key, value);
    }

    private static ZoneId zone(JsonObject user) {
        return ZoneId.of(user.has("timezone") ? user.get("timezone").getAsString() : "UTC");
    }

    /** "yyyy-MM" of every month with readings, oldest first. */
    private static List<String> months(JsonObject ch) {
        List<String> months = new ArrayList<>();
        for (String day : readings(ch).keySet())
            if (!months.contains(day.substring(0, 7))) months.add(day.substring(0, 7));
        return months;
    }

    /**
     * Data_Sensors_Parse.Data for one channel: the month's aggregate (days, each with its hours) when month has
     * readings, and the list of months. Power sums Wh; other channels average.
     */
    private static JsonObject channelData(JsonObject user, JsonObject ch, String month) {
        ZoneId zone = zone(user);
        boolean power = "Power".equals(ch.get("name").getAsString());
        JsonObject c = new JsonObject();
        for (String k : new String[]{"id", "name", "units", "symbol", "sensor_id", "sensor_name", "pricePerWatt"}) c.add(k, ch.get(k));
        JsonObject quotes = new JsonObject();
        quotes.add("USDEUR", ch.get("usdeur"));
        quotes.addProperty("USDUSD", 1);
        JsonObject rate = new JsonObject();
        rate.addProperty("success", true);
        rate.addProperty("source", "USD");
        rate.add("quotes", quotes);
        c.add("changeRate", rate);

        JsonArray aggregates = new JsonArray();
        JsonArray days = new JsonArray();
        double monthValue = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        int samples = 0;
        for (Map.Entry<String, JsonElement> day : readings(ch).entrySet()) {
            if (month == null || !day.getKey().startsWith(month)) continue;
            ZonedDateTime start = LocalDate.parse(day.getKey()).atStartOfDay(zone);
            JsonArray values = day.getValue().getAsJsonArray();
            JsonArray hours = new JsonArray();
            double dayValue = 0;
            for (int h = 0; h < values.size(); h++) {
                double v = values.get(h).getAsDouble();
                JsonObject hour = new JsonObject();
                hour.addProperty("start", start.plusHours(h).toInstant().toEpochMilli());
                hour.addProperty("partial_mean_value", v);
                hour.addProperty("mean_value", v);
                hour.addProperty("samples", 1);
                hour.addProperty("slot_size", 3600);
                hours.add(hour);
                dayValue += v;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            samples += values.size();
            double dayResult = power ? dayValue : dayValue / values.size();
            JsonObject d = new JsonObject();
            d.addProperty("start", start.toInstant().toEpochMilli());
            d.addProperty("partial_mean_value", dayResult);
            d.addProperty("mean_value", dayResult);
            d.addProperty("samples", values.size());
            d.addProperty("slot_size", 86400);
            d.add("hours", hours);
            days.add(d);
            monthValue += dayValue;
        }
        if (days.size() > 0) {
            JsonObject a = new JsonObject();
            a.addProperty("start", LocalDate.parse(month + "-01").atStartOfDay(zone).toInstant().toEpochMilli());
            a.addProperty("partial_mean_value", power ? monthValue : monthValue / samples);
            a.addProperty("minValue", min);
            a.addProperty("maxValue", max);
            a.addProperty("samples", samples);
            a.addProperty("slot_size", 2592000);
            a.addProperty("uptime", samples * 3600000L);
            a.add("aggregator_id", ch.get("aggregator_id"));
            a.add("days", days);
            aggregates.add(a);
        }
        c.add("aggregates", aggregates);
        JsonArray months = new JsonArray();  // newest first: the period picker opens on the month shown
        List<String> newestFirst = months(ch);
        Collections.reverse(newestFirst);
        for (String m : newestFirst) {
            JsonObject mo = new JsonObject();
            mo.add("id", ch.get("aggregator_id"));
            mo.addProperty("timestart", LocalDate.parse(m + "-01").atStartOfDay(zone).toInstant().toEpochMilli());
            months.add(mo);
        }
        c.add("months", months);
        JsonArray list = new JsonArray();
        list.add(c);
        JsonObject data = new JsonObject();
        data.add("channels", list);
        return data;
    }

    private static JsonObject yqlData() {
        Path file = Path.of(System.getProperty("stub.yql", "stubs/server/yql.json"));
        try {
            return new JsonParser().parse(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file.toAbsolutePath(), e);
        }
    }

    /** A geo.places row: the names wrapped as {"content": ...}, missing parts null. */
    private static JsonObject place(JsonObject p) {
        JsonObject out = new JsonObject();
        out.addProperty("lang", "en-US");
        out.add("woeid", p.get("woeid"));
        out.add("name", p.get("name"));
        for (String k : new String[]{"country", "admin1", "admin2", "locality1"}) {
            if (!p.has(k)) {
                out.add(k, JsonNull.INSTANCE);
                continue;
            }
            JsonObject part = new JsonObject();
            part.add("content", p.get(k));
            out.add(k, part);
        }
        return out;
    }

    /** A weather.forecast channel, all values as text the way YQL sent them; Fahrenheit and mph for u='f'. */
    private static JsonObject channel(JsonObject w, boolean fahrenheit) {
        JsonObject units = new JsonObject();
        units.addProperty("temperature", fahrenheit ? "F" : "C");
        units.addProperty("speed", fahrenheit ? "mph" : "km/h");
        units.addProperty("distance", fahrenheit ? "mi" : "km");
        units.addProperty("pressure", fahrenheit ? "in" : "mb");
        JsonObject wind = new JsonObject();
        wind.addProperty("speed", text(fahrenheit ? w.get("wind_kmh").getAsDouble() / 1.609344 : w.get("wind_kmh").getAsDouble()));
        JsonObject astronomy = new JsonObject();
        astronomy.add("sunrise", w.get("sunrise"));
        astronomy.add("sunset", w.get("sunset"));
        JsonObject condition = new JsonObject();
        condition.addProperty("temp", temperature(w.get("temp"), fahrenheit));
        condition.add("text", w.get("text"));
        JsonArray forecast = new JsonArray();
        JsonObject today = new JsonObject();
        today.addProperty("low", temperature(w.get("low"), fahrenheit));
        today.addProperty("high", temperature(w.get("high"), fahrenheit));
        today.add("text", w.get("text"));
        // The forecast holds a single day, built from the same low, high and text as the current
        // reading, with no date, day or code. Yahoo's weather.forecast listed several days, each
        // carrying those fields.
        forecast.add(today);
        JsonObject item = new JsonObject();
        item.add("condition", condition);
        item.add("forecast", forecast);
        JsonObject channel = new JsonObject();
        channel.add("units", units);
        channel.add("wind", wind);
        channel.add("astronomy", astronomy);
        channel.add("item", item);
        return channel;
    }

    private static String temperature(JsonElement celsius, boolean fahrenheit) {
        return text(fahrenheit ? celsius.getAsDouble() * 9 / 5 + 32 : celsius.getAsDouble());
    }

    private static String text(double v) {
        return String.valueOf(Math.round(v));
    }
}

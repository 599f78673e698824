/*
 * Wraps a backend HTTP API for gates, bees, actuators, sensors, scenarios and notifications, with
 * one blocking method per server operation. Most methods open a fresh HttpURLConnection to baseUrl
 * plus an endpoint name, attach the bearer token and POST a JSON body built with org.json. They
 * throw IOException unless the status is 200, then return the body as raw text, an org.json object
 * or a Gson-mapped model. Token, serials and base URL are read from the EVVARIA preferences once,
 * when the client is built. readStream and openPostConnection are the shared helpers, and two
 * lookups go to an external public query service instead of the backend.
 */
package it.evvaria.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import it.evvaria.model.Actuators;
import it.evvaria.model.Custom_Action;
import it.evvaria.model.Data_Sensors_Parse;
import it.evvaria.model.LinkDevice;
import it.evvaria.model.Link_Error;
import it.evvaria.model.Login;
import it.evvaria.model.Notifications;
import it.evvaria.model.ParserScenario;
import it.evvaria.model.Pins;
import it.evvaria.model.Place;
import it.evvaria.model.Profile;
import it.evvaria.model.PrototypeSmartBee;
import it.evvaria.model.RealTimeParse;
import it.evvaria.model.SavingServiceBees;
import it.evvaria.model.Scenario_Dash;
import it.evvaria.model.Signin;
import it.evvaria.model.SmartBee;
import it.evvaria.model.SmartGate;
import it.evvaria.model.User;
import it.evvaria.model.Weather;
import it.evvaria.model.frozen.FrozenCommands;
import it.evvaria.model.pojo_ir.Values;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call does network I/O on the calling thread and returns only after the response is read, so
 * callers must run it off Android's main thread, where network access is rejected by default.
 * Every method opens its own connection. The only state shared between calls is the fields set in
 * the constructors, and no method assigns them afterwards, so a later change to the preferences
 * reaches only clients created after it.
 */
public class ApiClient {
    /**
     * The boolean amb preference selects the base URL: true picks the first one (HTTPS), and false
     * or absent picks the second (plain HTTP on port 8080). Endpoint names are appended directly,
     * so both must end with a slash.
     */
    private static String ambBaseUrl = "https://dev.smarthome.example/api/";
    private static String sandboxBaseUrl = "http://sandbox.smarthome.example:8080/core/api/";
    /**
     * Fixed per instance in the constructor. Every backend call builds its URL as this prefix plus
     * a path segment, except requestPasswordRestore and the two external lookups.
     */
    private String baseUrl;
    /**
     * Sent as "bearer " + token in the Authorization header. When the preference is absent the
     * field is null, and string concatenation then sends the text bearer null.
     */
    private String token;
    /**
     * Read from preferences and used only by saveSmartBeeFull, which puts them into the
     * configuration array it sends. Either may be null if the preference was never written.
     */
    private String defaultGateSerial;
    private String beeAppSerial;
    /**
     * Used for preferences, the ANDROID_ID lookup, package info and the telephony service. The
     * client keeps this reference for its whole life, so passing an Activity keeps that Activity
     * reachable for as long as the client is.
     */
    private Context context;

    /**
     * Builds a client purely from stored preferences: the token, both serials and the amb flag all
     * come from the EVVARIA file and are read here once.
     */
    public ApiClient(Context context) {
        this.token = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", null);
        this.defaultGateSerial = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("defaultGateSerial", null);
        this.beeAppSerial = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("beeAppSerial", null);
        this.context = context;
        // Example: amb stored as true gives the HTTPS base. A fresh install with no amb key falls
        // back to false and so to the sandbox base.
        baseUrl = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("amb", false) ? ambBaseUrl : sandboxBaseUrl;
    }

    /**
     * Differs from the other constructor only in taking the token from the argument, so a caller
     * can use a token it holds but has not stored. The serials and base URL are still read from
     * preferences.
     */
    public ApiClient(Context context, String token) {
        this.token = token;
        this.defaultGateSerial = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("defaultGateSerial", null);
        this.beeAppSerial = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("beeAppSerial", null);
        this.context = context;
        baseUrl = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("amb", false) ? ambBaseUrl : sandboxBaseUrl;
    }

    /**
     * Drains a stream into a String, decoding UTF-8 in chunks of up to 1024 chars. A null stream
     * yields the empty string rather than an exception. The input stream is closed in finally, so
     * it is released even when reading or decoding throws, and callers must not read it again
     * afterwards.
     */
    static String readStream(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                // The explicit UTF-8 here is independent of the platform default charset used by
                // the writers and by the getBytes round trips elsewhere in this class.
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // Closing the underlying stream is enough, because the wrapping readers hold no
                // other resource.
                is.close();
            }
            return writer.toString();
        } else {
            // The empty-string result makes a later new JSONObject("") fail with JSONException
            // instead of a NullPointerException.
            return "";
        }
    }

    /**
     * Shared setup for POSTs that have no body or a ready-made body: it sets a 5-second connect
     * timeout, the bearer header and the POST method. With a non-null object it writes the body at
     * once, which opens the connection. With null, nothing is written and the request goes out
     * only when the caller asks for the response code. The connection is returned unread, so the
     * caller checks the status and consumes the body.
     */
    private HttpURLConnection openPostConnection(String urlStr, JSONObject jsonObj) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        // A null object sends no Content-Type and an empty body. An empty JSONObject sends the two
        // characters {} with a JSON Content-Type, and the social-accounts, saving-service and
        // scenario action/condition lookups use that second form.
        if (jsonObj != null) {
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setDoOutput(true);
            // The writer uses the platform default charset, which is UTF-8 on Android and so
            // matches the declared Content-Type.
            OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
            os.write(jsonObj.toString());
            os.flush();
            os.close();
        }
        return urlConnection;
    }

    /**
     * Returns the MD5 digest of the text as 32 lowercase hex characters, or null if the runtime
     * offers no MD5 provider.
     */
    private static String md5(String prep) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.reset();
            // getBytes uses the default charset. The only inputs here are decimal digit strings,
            // possibly with a minus sign, which encode identically in any ASCII-compatible
            // charset.
            instance.update(prep.getBytes());
            byte[] digest = instance.digest();
            // The 16 digest bytes become 32 characters, so the builder is sized to length << 1 and
            // never needs to grow.
            StringBuilder sb = new StringBuilder(digest.length << 1);
            for (byte b : digest) {
                // Each byte yields two hex digits, high nibble first, and masking with 240 and 15
                // also removes sign extension. Example: byte 0xA7 (−89 as a Java byte) gives (0xA7
                // & 240) >> 4 = 10 → 'a' and 0xA7 & 15 = 7 → '7', so the text is "a7".
                sb.append(Character.forDigit((b & 240) >> 4, 16))
                        .append(Character.forDigit(b & 15, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The null returned here is what login and registerAccount then put under the hash
            // key.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches notifications that match the filter and returns only the data member of the mapped
     * Notifications wrapper. start and finish are sent exactly as passed, with no unit conversion
     * here.
     */
    public JsonObject getNotifications(JSONArray refersTo, int ScenarioID, long start, long finish) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getmynotifications");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        // A null filter is sent as an empty array, so the refersTo key appears in every request.
        if (refersTo != null)
            jsonObj.put("refersTo", refersTo);
        else
            jsonObj.put("refersTo", new JSONArray());
        // −1 means no scenario: the scenarioID key is then left out instead of being sent as −1.
        if (ScenarioID != -1)
            jsonObj.put("scenarioID", ScenarioID);
        jsonObj.put("start", start);
        jsonObj.put("finish", finish);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        // getResponseCode blocks until the status line arrives. Anything other than 200 makes the
        // call throw IOException, and that includes other success codes such as 201 or 204.
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        // The body is read into a String, turned back into bytes with the default charset and read
        // again with the default charset. On Android both are UTF-8, so Gson sees exactly the text
        // that readStream decoded.
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        // Gson fills fields by matching names. JSON members with no matching field are ignored,
        // and fields missing from the JSON keep their default values.
        Notifications notifications = gson.fromJson(reader, Notifications.class);
        return notifications.getData();
    }

    /**
     * Requests stored energy readings for one month of a year, either for a single channel or for
     * an aggregate, and returns the Gson-mapped Data_Sensors_Parse.
     */
    public Data_Sensors_Parse getStoredEnergyData(int year, int month, long aggregate_id, long channel_id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getmystoredenergydata");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("year", year);
        jsonObj.put("month", month);
        // channel_id takes precedence: any non-zero channel sends only channel_id, and
        // aggregate_id is sent only when the channel is 0. Example: channel 0 with aggregate 42
        // sends year, month and aggregate_id 42. Channel 7 with aggregate 42 sends year, month and
        // channel_id 7, and 42 is dropped.
        if (channel_id != 0)
            jsonObj.put("channel_id", channel_id);
        else
            jsonObj.put("aggregate_id", aggregate_id);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, Data_Sensors_Parse.class);
    }


    /**
     * Authenticates with username and password and returns the server's Login model. It returns
     * null when the body cannot be mapped, but throws IOException for a non-200 status, so callers
     * must handle both outcomes. The current token is still sent in the header, whether or not it
     * is null.
     */
    public Login login(String username, String password) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "login");
        // The hash multiplies three factors: the username length, the number formed by
        // concatenating the day, the 1-based month and the year from the local-time calendar, and
        // 10335. Day and month are not zero-padded, so with a four-digit year the middle factor
        // has six to eight digits and always fits an int. The product uses int arithmetic and
        // wraps on overflow, and that wrapped value, possibly negative, is what gets hashed.
        GregorianCalendar c = new GregorianCalendar();
        // Request hash derived from the username length and today's date
        int hash = username.length() * java.lang.Integer.parseInt("" + c.get(Calendar.DAY_OF_MONTH) + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.YEAR)) * 10335;
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("password", password);
        jsonObj.put("username", username);
        // String.valueOf keeps a leading minus sign, so the MD5 input is exactly the decimal text
        // of the wrapped int.
        jsonObj.put("hash", md5(String.valueOf(hash)));
        // Only the language of the default locale is sent, for example en for any English region,
        // without the country or variant.
        jsonObj.put("locale", Locale.getDefault().getLanguage());
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        // Everything raised while reading or mapping the body is printed and turned into null,
        // whether it is malformed JSON or a connection dropped mid-read.
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(is));
            Gson gson = new Gson();
            return gson.fromJson(reader, Login.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Signs in with an access token from an external OAuth provider and returns the Login model.
     * Unlike login, mapping errors are not caught here, so a malformed body surfaces as an
     * unchecked Gson exception.
     */
    public Login loginWithExternalOAuth(String externalProvider, String accessToken, String timeZone, String authCode) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "loginwithexternaloauth");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("oauth_provider", externalProvider);
        jsonObj.put("access_token", accessToken);
        jsonObj.put("timeZone", timeZone);
        jsonObj.put("timeZone", timeZone);
        // authCode is optional; null leaves the key out of the body.
        if (authCode != null)
            jsonObj.put("authCode", authCode);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        JsonReader reader = new JsonReader(new InputStreamReader(is));
        Gson gson = new Gson();
        return gson.fromJson(reader, Login.class);
    }

    /**
     * Creates an account and returns the Signin model. A null email throws NullPointerException
     * before any request is sent, because its length is read first.
     */
    public Signin registerAccount(User user) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "registerreturntoken");
        GregorianCalendar c = new GregorianCalendar();
        // Same formula as in login, with the email length as the first factor.
        int hash = user.getEmail().length() * java.lang.Integer.parseInt("" + c.get(Calendar.DAY_OF_MONTH) + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.YEAR)) * 10335;
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("firstName", user.getFirstName());
        jsonObj.put("lastName", user.getLastName());
        jsonObj.put("email", user.getEmail());
        jsonObj.put("timezone", user.getTimezone());
        jsonObj.put("locale", user.getLanguage());
        jsonObj.put("hash", md5(String.valueOf(hash)));
        // The email doubles as the username, so both keys always carry the same value.
        jsonObj.put("username", user.getEmail());
        jsonObj.put("password", user.getPassword());
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        JsonReader reader = new JsonReader(new InputStreamReader(is));
        Gson gson = new Gson();
        // Closing the JsonReader in finally also closes the response stream, whether or not
        // mapping succeeds.
        try {
            return gson.fromJson(reader, Signin.class);
        } finally {
            reader.close();
        }
    }

    /**
     * Lists the account's SmartBee entries as a Gson-mapped SmartBee model. require_active is sent
     * in every case.
     */
    public SmartBee getSmartBees(boolean hardware, JSONArray filter, boolean require_active) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getmysmartbees");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("require_active", require_active);
        // With hardware true, the filter argument is ignored and not sent; a non-null filter is
        // included only when hardware is false. Example: (false, [3,4], true) sends require_active
        // true, hardware false and filter [3,4], while (true, [3,4], true) sends no filter.
        if (hardware)
            jsonObj.put("hardware", hardware);
        else {
            jsonObj.put("hardware", false);
            if (filter != null) {
                jsonObj.put("filter", filter);
            }
        }
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        SmartBee smartBee = gson.fromJson(reader, SmartBee.class);
        return smartBee;
    }

    /**
     * Fetches the gate together with its bees in one body-less POST. The response is mapped into
     * SmartGate straight from the stream, without the intermediate String used elsewhere.
     */
    public SmartGate getSmartGateAndBees() throws IOException, JSONException, TimeoutException {
        HttpURLConnection urlConnection = openPostConnection(baseUrl + "getsmartgateandbees", null);
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            // Here the IOException message appends the status code and the server's reason phrase
            // directly after the text, with no separator between them.
            throw new IOException("Post failed with error code " + urlConnection.getResponseCode() + urlConnection.getResponseMessage());
        }
        InputStream responseStream = urlConnection.getInputStream();
        JsonReader jsonReader = new JsonReader(new InputStreamReader(responseStream));
        Gson gson = new Gson();
        SmartGate smartGate = gson.fromJson(jsonReader, SmartGate.class);
        return smartGate;
    }

    /**
     * Fetches one gate by serial and maps it into SmartGate straight from the response stream.
     */
    public SmartGate getSmartGate(String gate_serial) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getsmartgate");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("gate_serial", gate_serial);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        JsonReader reader = new JsonReader(new InputStreamReader(is));
        Gson gson = new Gson();
        SmartGate smartGate = gson.fromJson(reader, SmartGate.class);
        return smartGate;
    }

    /**
     * Downloads a month of stored energy data as CSV with a GET request and returns the raw bytes.
     * The whole export is held in memory, so memory use grows with the export's size.
     */
    public ByteArrayOutputStream exportStoredEnergyData(String month, String year, String aggregate_id) throws IOException, JSONException, TimeoutException {
        // The three values are concatenated without URL encoding, so they must already be
        // URL-safe. A space or an ampersand in any of them changes the query the server receives.
        URL url = new URL(baseUrl + "exportmystoredenergydata?month=" + month + "&year=" + year + "&aggregate_id=" + aggregate_id + "&as=csv");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("GET");
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        // Copies the body in 1024-byte blocks until read returns −1, and the ByteArrayOutputStream
        // grows as needed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        try {
            while ((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
        } finally {
            // The stream is closed and the connection disconnected in finally, so both happen even
            // if a read fails midway.
            is.close();
            urlConnection.disconnect();
        }
        return buffer;
    }

    /**
     * Registers this phone with the backend and returns either a LinkDevice or a Link_Error, so
     * callers must check the runtime type. A 401 is not treated as a failure: it produces a
     * Link_Error with error invalid_token. Any other non-200 status throws IOException. The body
     * describes the device from Build fields and ANDROID_ID, and adds the phone number when
     * permitted.
     */
    @SuppressLint("HardwareIds")
    public Object linkDevice(String registration_id, boolean admin) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "linkdevice");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        // If the app's own package cannot be found, the stack trace is printed and the app_version
        // key is simply left out.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            jsonObj.put("app_version", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // ANDROID_ID fills both client_id and device_id, and device_model and device_version both
        // carry Build.MODEL.
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObj.put("device_firmware", Build.VERSION.RELEASE);
        jsonObj.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObj.put("device_model", Build.MODEL);
        jsonObj.put("device_type", Build.MANUFACTURER);
        jsonObj.put("device_version", Build.MODEL);
        // The phone number is added only when READ_PHONE_STATE is granted, and checkSelfPermission
        // on Context needs API 23 or later. Any exception here, such as a null telephony service,
        // is printed and skipped, so the link request still goes out.
        try {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                jsonObj.put("number", tMgr.getLine1Number());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // authorizedSessionByDevice is always the negation of admin: an admin link sends false and
        // a non-admin link sends true.
        jsonObj.put("admin", admin);
        jsonObj.put("authorizedSessionByDevice", !admin);
        jsonObj.put("language", Locale.getDefault().getLanguage());
        jsonObj.put("platform", "android");
        // Without a registration id the device_push_address key is omitted, but platform android
        // is still sent.
        if (registration_id != null)
            jsonObj.put("device_push_address", registration_id);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        // Three outcomes: 200 reads and maps the body, 401 returns a Link_Error without reading
        // the body, and any other status throws.
        if (code != HttpsURLConnection.HTTP_OK && code != HttpsURLConnection.HTTP_UNAUTHORIZED) {
            throw new IOException("Post failed with error code ");
        } else if (code == HttpsURLConnection.HTTP_UNAUTHORIZED) {
            // The invalid_token error is created on the client; no response body is consulted for
            // it.
            Link_Error error = new Link_Error();
            error.setError("invalid_token");
            return error;
        } else {
            InputStream is = urlConnection.getInputStream();
            String jsonString = readStream(is);
            // This parse sits outside the try, so a body that is not a JSON object throws
            // JSONException to the caller.
            JSONObject response = new JSONObject(jsonString);
            // Example: a body with status 0 maps to LinkDevice, and status 3 maps to Link_Error. A
            // body with no status key makes getInt throw JSONException, and the catch then maps it
            // to LinkDevice.
            try {
                int status = response.getInt("status");
                // A non-zero status means the server refused the link
                if (status != 0) {
                    ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
                    JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
                    Gson gson = new Gson();
                    Link_Error linkError = gson.fromJson(reader, Link_Error.class);
                    return linkError;
                } else {
                    ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
                    JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
                    Gson gson = new Gson();
                    LinkDevice linkDevice = gson.fromJson(reader, LinkDevice.class);
                    return linkDevice;
                }
            } catch (JsonSyntaxException | JSONException e) {
                // The fallback maps the same text to LinkDevice. If that mapping fails too, its
                // exception leaves the method.
                ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
                JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
                Gson gson = new Gson();
                LinkDevice linkDevice = gson.fromJson(reader, LinkDevice.class);
                return linkDevice;
            }
        }
    }

    /**
     * Deletes a registered device by its boxed Long id, which is sent as a JSON number, and
     * returns the raw reply text.
     */
    public String deleteDevice(Long id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "deleteDevice");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return jsonString;
    }

    /**
     * Starts a scenario by numeric id and returns the parsed reply. client_id identifies this
     * phone by its ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    public JSONObject runScenario(int id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "runScenario");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Convenience form of saveSmartBeeFull with no instance data, type or device type.
     */
    public JSONObject saveSmartBee(int id, int prototype, String name, JSONArray actuators, JSONArray sensors, boolean update) throws IOException, JSONException, TimeoutException {
        // Actuators and sensors are passed through unchanged, so the configuration array is
        // omitted only when both are non-null.
        return saveSmartBeeFull(id, prototype, name, null, actuators, sensors, update, null, null);
    }

    /**
     * Creates or updates a SmartBee and returns the parsed reply. With update true the id and any
     * non-null actuators and sensors are sent; with update false none of those three are.
     * productID, name and vendorId (the ANDROID_ID) are sent in both modes, and type, divice_type
     * and instance_data only when non-null.
     */
    @SuppressLint("HardwareIds")
    public JSONObject saveSmartBeeFull(int id, int prototypeID, String name, JSONObject instanceData, JSONArray actuators, JSONArray sensors, boolean update, JSONArray type, JSONArray deviceType) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "savesmartbee");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        // Each configuration entry is a param_name/param_value pair. The entry named
        // smartbee_serial takes its value from defaultGateSerial, and the one named
        // smartgate_serial takes it from beeAppSerial, so edits must keep each pairing as it is
        // written.
        JSONObject wifiModule = new JSONObject();
        wifiModule.put("param_name", "smartbee_serial");
        wifiModule.put("param_value", defaultGateSerial);
        JSONObject ble = new JSONObject();
        ble.put("param_name", "smartgate_serial");
        ble.put("param_value", beeAppSerial);
        // The explicit indices fix the order: the smartgate_serial entry comes first and
        // smartbee_serial second.
        JSONArray values = new JSONArray();
        values.put(0, ble);
        values.put(1, wifiModule);
        JSONObject jsonObj = new JSONObject();
        // Example: update false with both lists non-null sends no id, no lists and no
        // configuration, because the later check only looks at whether the lists are null.
        if (update) {
            jsonObj.put("id", id);
            if (actuators != null)
                jsonObj.put("actuators", actuators);
            if (sensors != null)
                jsonObj.put("sensors", sensors);
        }
        jsonObj.put("productID", prototypeID);
        jsonObj.put("name", name);
        jsonObj.put("vendorId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (type != null)
            jsonObj.put("type", type);
        // The device type array is sent under the key spelled divice_type, so renaming the key
        // changes the request.
        if (deviceType != null)
            jsonObj.put("divice_type", deviceType);
        if (instanceData != null)
            jsonObj.put("instance_data", instanceData);
        // The serial configuration is only sent when actuators or sensors are missing
        if (sensors == null || actuators == null)
            jsonObj.put("configuration", values);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Renames a sensor by id and returns the parsed reply.
     */
    public JSONObject saveSensor(int id, String name) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "savemysensor");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);
        jsonObj.put("name", name);


        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        return root;
    }

    /**
     * Type-7 variant of saveSmartBeeFull. Both lists are null, so the serial configuration is sent
     * on every call.
     */
    public JSONObject saveSmartBeeType7(int id, String name, JSONObject instanceData, boolean update, JSONArray type, JSONArray deviceType) throws IOException, JSONException, TimeoutException {
        return saveSmartBeeFull(id, 7, name, instanceData, null, null, update, type, deviceType);
    }

    /**
     * Sets a gate's label by serial. sendUpdate is a boxed Boolean and is sent exactly as given.
     */
    public JSONObject updateSmartGateLabel(String label, Boolean sendUpdate, String serial) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "updatesmartgate");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("label", label);
        jsonObj.put("sendUpdate", sendUpdate);
        jsonObj.put("serial", serial);


        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        return root;
    }

    /**
     * Installs modules on the gate given by gate_id and returns the parsed reply. The modules
     * array is sent unchanged.
     */
    public JSONObject installGateModules(String gate_id, JSONArray modules) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "installGBModule");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("gate_id", gate_id);
        jsonObj.put("modules", modules);


        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        return root;
    }

    /**
     * Toggles all listed actuators in one request, tagged with this phone's ANDROID_ID as
     * client_id, and returns the parsed reply.
     */
    @SuppressLint("HardwareIds")
    public JSONObject toggleActuators(JSONArray actuators_ID) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "toggleActuators");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObj.put("actuators_ID", actuators_ID);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        return root;
    }

    /**
     * Saves a scenario from a body the caller builds; this method only adds vendorId to it.
     */
    @SuppressLint("HardwareIds")
    public JSONObject saveScenario(JSONObject jsonObj) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "savemyscenario");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        // The caller's object is changed in place: it still holds vendorId after the call, and any
        // vendorId it already had is overwritten.
        jsonObj.put("vendorId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        return root;
    }

    /**
     * Saves a saving-service entry by id with a reset flag and returns nothing. Success shows only
     * as the absence of an exception.
     */
    public void saveSavingServiceBee(double id, boolean reset) throws IOException, JSONException {
        URL url = new URL(baseUrl + "saveSavingServiceBee");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        // put with a double rejects NaN and infinities with JSONException before anything is sent.
        jsonObj.put("id", id);
        jsonObj.put("reset", reset);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
    }

    /**
     * Saves an actuator's name, star flag, optional vocal tag and configuration. The configuration
     * is rebuilt from values as param_name/param_value pairs, and each optional pair is included
     * only when its value is set. values must not be null, because it is read before anything
     * else.
     */
    public void saveActuator(int id, String name, String vocalTag, Boolean starred, Actuators.Data.Configuration values) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "savemyactuator");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        // actuator_type is always the first pair and is sent as a string. actuator_timing is also
        // converted to a string. reps, mode, period and random go out as JSON numbers, and icon
        // and status are sent as returned.
        JSONObject type = new JSONObject();
        type.put("param_name", "actuator_type");
        type.put("param_value", String.valueOf(values.getActuator_type()));
        JSONArray array = new JSONArray();
        array.put(type);
        if (values.getIcon() != null) {
            JSONObject param = new JSONObject();
            param.put("param_name", "icon");
            param.put("param_value", values.getIcon());
            array.put(param);
        }
        if (values.getStatus() != null) {
            JSONObject param = new JSONObject();
            param.put("param_name", "status");
            param.put("param_value", values.getStatus());
            array.put(param);
        }
        // Zero and negative values count as unset for timing, reps, mode, period and random.
        // Example: timing 0, reps 2 and mode 0 add only the reps pair after actuator_type.
        if (values.getActuator_timing() > 0) {
            JSONObject param = new JSONObject();
            param.put("param_name", "actuator_timing");
            param.put("param_value", String.valueOf(values.getActuator_timing()));
            array.put(param);
        }
        if (values.getReps() > 0) {
            JSONObject param = new JSONObject();
            param.put("param_name", "reps");
            param.put("param_value", values.getReps());
            array.put(param);
        }
        // bistabile is sent only when it equals 1, and then as the string "1"; any other value
        // omits the pair.
        if (values.getBistabile() == 1) {
            JSONObject param = new JSONObject();
            param.put("param_name", "bistabile");
            param.put("param_value", "1");
            array.put(param);
        }
        // The colour is sent as Arrays.toString text, so components 255, 0, 0 become the string
        // "[255, 0, 0]" rather than a JSON array.
        if (values.getColor() != null) {
            JSONObject param = new JSONObject();
            param.put("param_name", "color");
            param.put("param_value", Arrays.toString(values.getColor()));
            array.put(param);
        }
        if (values.getMode() > 0) {
            JSONObject param = new JSONObject();
            param.put("param_name", "mode");
            param.put("param_value", values.getMode());
            array.put(param);
        }
        if (values.getPeriod() > 0) {
            JSONObject param = new JSONObject();
            param.put("param_name", "period");
            param.put("param_value", values.getPeriod());
            array.put(param);
        }
        if (values.getRandom() > 0) {
            JSONObject param = new JSONObject();
            param.put("param_name", "random");
            param.put("param_value", values.getRandom());
            array.put(param);
        }
        // starred is a boxed Boolean and goes into the body as given.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("configuration", array);
        jsonObj.put("id", id);
        jsonObj.put("name", name);
        jsonObj.put("starred", starred);
        // vocal_tag appears only when the tag is non-null.
        if (vocalTag != null)
            jsonObj.put("vocal_tag", vocalTag);

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
    }

    /**
     * Saves an actuator group from a name and a list of actuators, and returns nothing.
     */
    public void createActuatorsGroup(int id, String name, JSONArray actuators) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "createActuatorsGroup");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");

        JSONObject jsonObj = new JSONObject();
        // An id of 0 leaves the id key out of the body; any other value is sent.
        if (id != 0)
            jsonObj.put("id", id);
        jsonObj.put("name", name);
        jsonObj.put("actuators", actuators);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
    }

    /**
     * Uses the same request shape as getNotifications, including the empty-array default for
     * refersTo and the −1 sentinel for scenarioID, but sends it to the read-all endpoint. It
     * returns the data member of the mapped reply.
     */
    public JsonObject readAllNotifications(JSONArray refersTo, int scenarioID, long start, long finish) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "readallnotifications");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        if (refersTo != null)
            jsonObj.put("refersTo", refersTo);
        else
            jsonObj.put("refersTo", new JSONArray());
        if (scenarioID != -1)
            jsonObj.put("scenarioID", scenarioID);
        jsonObj.put("start", start);
        jsonObj.put("finish", finish);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        Notifications notifications = gson.fromJson(reader, Notifications.class);
        return notifications.getData();
    }

    /**
     * Fetches energy data for one sensor and maps it into Data_Sensors_Parse.
     */
    public Data_Sensors_Parse getEnergyData(Long sensor_id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getmyenergydata");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        // monthsBack is fixed at zero and sent as the string "0", not as a number.
        jsonObj.put("monthsBack", "0");
        jsonObj.put("sensor_id", sensor_id);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, Data_Sensors_Parse.class);
    }

    /**
     * Lists SmartBee prototypes, optionally filtered, through openPostConnection.
     */
    public PrototypeSmartBee getPrototypes(JSONArray filter) throws IOException, JSONException, TimeoutException {
        HttpURLConnection urlConnection = null;
        // A null filter sends no body at all rather than an empty filter. A non-null one sends an
        // object whose only key is filter.
        if (filter != null) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("filter", filter);
            urlConnection = openPostConnection(baseUrl + "getprototypes", jsonObj);
        } else {
            urlConnection = openPostConnection(baseUrl + "getprototypes", null);
        }
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, PrototypeSmartBee.class);
    }

    /**
     * Unbinds a gate by numeric id, sending the account password with it, and returns the raw
     * reply text.
     */
    public String unboundGate(int id, String pass) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "unboundgate");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("gate_id", id);
        jsonObj.put("password", pass);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return jsonString;
    }

    /**
     * Registers a gate under a label and serial and returns the raw reply text.
     */
    public String registerSmartGate(String label, String serial) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "registermysmartgate");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("label", label);
        jsonObj.put("serial", serial);

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return jsonString;
    }

    /**
     * Updates the profile's locale, time zone and names, and returns the raw reply text.
     */
    public String updateUserProfile(String locale, String timezone, String firstName, String lastName) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "updateuserprofile");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("locale", locale);
        // The timezone argument goes under the key timeZone, with a capital Z.
        jsonObj.put("timeZone", timezone);
        jsonObj.put("firstName", firstName);
        jsonObj.put("lastName", lastName);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return jsonString;
    }

    /**
     * Lists this account's devices and returns just the data array of the reply.
     */
    public JSONArray getMyDevices() throws IOException, JSONException, TimeoutException {
        HttpURLConnection urlConnection = openPostConnection(baseUrl + "getMyDevices", null);
        JSONArray data = new JSONArray();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code " + urlConnection.getResponseCode() + urlConnection.getResponseMessage());
        }
        // Decoded with the default charset, which is UTF-8 on Android, and closed in finally.
        BufferedReader rd = new BufferedReader(
                new InputStreamReader(urlConnection.getInputStream()));
        String line;
        StringBuilder sb = new StringBuilder();
        try {
            // Lines are joined without their line breaks. In JSON an unescaped line break can only
            // be whitespace between tokens, so dropping it leaves the document's meaning
            // unchanged.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            rd.close();
        }
        JSONObject root = new JSONObject(sb.toString());
        // A reply without a data key, or with a data value that is not an array, throws
        // JSONException.
        data = root.getJSONArray("data");
        return data;
    }

    /**
     * Reads one actuator's status by actuatorID and returns the parsed reply.
     */
    public JSONObject getActuatorStatus(int actuatorID) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getactuatorstatus");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("actuatorID", actuatorID);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Type-11 variant of saveSmartBeeFull. Both lists are null, so the serial configuration is
     * attached on every call.
     */
    public JSONObject saveSmartBeeType11(int id, String name, JSONObject instanceData, boolean update, JSONArray type, JSONArray deviceType) throws IOException, JSONException, TimeoutException {
        return saveSmartBeeFull(id, 11, name, instanceData, null, null, update, type, deviceType);
    }

    /**
     * Lists the bee modules of one gate by gate_id and returns the parsed reply.
     */
    public JSONObject getGateBeeModules(String gate_id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getGateBeeModules");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("gate_id", gate_id);


        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        return root;
    }

    /**
     * Adds a remote-controller mapping from a body the caller builds. client_id is inserted into
     * the caller's object in place before it is sent.
     */
    @SuppressLint("HardwareIds")
    public JSONObject addRControllerToActuators(JSONObject jsonObj) throws IOException, JSONException {
        URL url = new URL(baseUrl + "addRControllerToMyActuators");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Unregisters this phone using the same device description as linkDevice, minus the phone
     * number. It returns nothing and does not read the reply body.
     */
    @SuppressLint("HardwareIds")
    public void unlinkDevice(String registration_id, boolean admin) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "unlinkdevice");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            jsonObj.put("app_version", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObj.put("device_firmware", Build.VERSION.RELEASE);
        jsonObj.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObj.put("device_model", Build.MODEL);
        jsonObj.put("device_type", Build.MANUFACTURER);
        jsonObj.put("device_version", Build.MODEL);
        jsonObj.put("language", Locale.getDefault().getLanguage());
        jsonObj.put("admin", admin);
        jsonObj.put("authorizedSessionByDevice", !admin);
        // Here platform is sent only together with a push address, whereas linkDevice sends it in
        // every case.
        if (registration_id != null) {
            jsonObj.put("platform", "android");
            jsonObj.put("device_push_address", registration_id);
        }
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        // getResponseCode makes the request complete and waits for the status, but the status is
        // not checked. Any HTTP reply therefore returns normally, and only connection-level
        // failures throw.
        int code = urlConnection.getResponseCode();
    }

    /**
     * Lists the account's scenarios and maps them into Scenario_Dash.
     */
    @SuppressLint("HardwareIds")
    public Scenario_Dash getScenarios() throws IOException, JSONException {
        URL url = new URL(baseUrl + "getmyscenarios");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        // This endpoint receives the ANDROID_ID under vendor_id with an underscore, while other
        // endpoints use vendorId or client_id. Keep each key exactly as its endpoint uses it.
        jsonObj.put("vendor_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, Scenario_Dash.class);
    }

    /**
     * Queries values for a remote controller from a body the caller builds, adding client_id to
     * that object in place, and maps the reply into Values.
     */
    @SuppressLint("HardwareIds")
    public Values getValuesByController(JSONObject jsonObj) throws IOException, JSONException {
        URL url = new URL(baseUrl + "getValuesByController");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        // Parsing into a JSONObject first makes a body that is not a JSON object fail with
        // JSONException. The object's serialized text is then handed to Gson.
        JSONObject root = new JSONObject(jsonString);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(root.toString().getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, Values.class);
    }

    /**
     * Asks for a scenario prototype form template and returns the reply as raw text.
     */
    public String parseScenarioPrototypeTemplate(String scenarioIDD_id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "parsescenarioprototypeformtemplate");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        // The argument is sent under the key spelled scenarioIFDO_id.
        jsonObj.put("scenarioIFDO_id", scenarioIDD_id);

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        // Parsing into root throws JSONException for a body that is not a JSON object, so the text
        // is returned only when it parses as one.
        JSONObject root = new JSONObject(jsonString);
        return jsonString;
    }

    /**
     * Duplicates an actuator by id and returns the parsed reply.
     */
    public JSONObject duplicateActuator(int id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "duplicateActuator");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Type-5 variant of saveSmartBeeFull, which attaches the serial configuration on every call.
     */
    public JSONObject saveSmartBeeType5(int id, String name, JSONObject instanceData, boolean update, JSONArray type, JSONArray deviceType) throws IOException, JSONException, TimeoutException {
        return saveSmartBeeFull(id, 5, name, instanceData, null, null, update, type, deviceType);
    }

    /**
     * Uses the same endpoint as updateSmartGateLabel, but the body carries only label and serial,
     * with no sendUpdate key.
     */
    public JSONObject updateSmartGate(String label, String serial) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "updatesmartgate");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("label", label);
        jsonObj.put("serial", serial);


        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        return root;
    }

    /**
     * Generic POST to any endpoint under baseUrl with JSON text supplied by the caller, returning
     * the reply as a JSONObject. With param non-null, the text is parsed, param is set to value
     * (replacing any existing key) and the result is sent. With param null, the text is written as
     * it is, without being parsed.
     */
    public JSONObject postToEndpoint(String endpoint, String jsonString, String param, String value) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + endpoint);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        // Content-Type is set before any body is written, because request headers can no longer
        // change once the output stream has opened the connection.
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setRequestMethod("POST");
        if (param != null) {
            // Example: jsonString {"id":4}, param name and value Hall send {"id":4,"name":"Hall"}.
            // Text that is not a JSON object throws JSONException before anything is sent.
            JSONObject jsonObj = new JSONObject(jsonString);
            jsonObj.put(param, value);
            urlConnection.setDoOutput(true);
            OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
            os.write(jsonObj.toString());
            os.flush();
            os.close();
        } else {
            // In this branch a null jsonString makes the write throw NullPointerException, and
            // text that is not JSON is sent unchanged.
            urlConnection.setDoOutput(true);
            OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
            os.write(jsonString);
            os.flush();
            os.close();
        }

        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String responseBody = readStream(is);
        return new JSONObject(responseBody);
    }

    /**
     * Lists scenario prototypes with a body-less POST, mapping the reply straight from the stream
     * into ParserScenario.
     */
    public ParserScenario getScenarioPrototypes() throws IOException, JSONException, TimeoutException {
        HttpURLConnection urlConnection = openPostConnection(baseUrl + "getscenarioprototypes", null);
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream responseStream = urlConnection.getInputStream();
        JsonReader jsonReader = new JsonReader(new InputStreamReader(responseStream));
        Gson gson = new Gson();
        ParserScenario scenario = gson.fromJson(jsonReader, ParserScenario.class);
        // The reader and stream are closed once mapping has succeeded.
        jsonReader.close();
        responseStream.close();
        return scenario;
    }

    /**
     * Deletes a scenario by its string id and returns the raw reply text.
     */
    @SuppressLint("HardwareIds")
    public String deleteScenario(String id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "deletescenario");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return jsonString;
    }

    /**
     * Uses the same template endpoint as parseScenarioPrototypeTemplate, but keys the request by
     * scenarioPrototype_id and can tie it to an existing scenario.
     */
    public String parseScenarioPrototypeTemplateForScenario(String scenarioPrototype_id, String id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "parsescenarioprototypeformtemplate");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("scenarioPrototype_id", scenarioPrototype_id);
        // A null id leaves scenario_id out of the body.
        if (id != null)
            jsonObj.put("scenario_id", id);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        // As in parseScenarioPrototypeTemplate, this parse only rejects a body that is not a JSON
        // object, and the text itself is what gets returned.
        JSONObject root = new JSONObject(jsonString);
        return jsonString;
    }

    /**
     * Deletes an actuator by numeric id and returns the parsed reply.
     */
    public JSONObject deleteActuator(int id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "deleteActuator");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Type-2 variant of saveSmartBeeFull, which attaches the serial configuration on every call.
     */
    public JSONObject saveSmartBeeType2(int id, String name, JSONObject instanceData, boolean update, JSONArray type, JSONArray deviceType) throws IOException, JSONException, TimeoutException {
        return saveSmartBeeFull(id, 2, name, instanceData, null, null, update, type, deviceType);
    }

    /**
     * Adds a remote-control value from a body the caller builds, inserting client_id into that
     * object in place before sending it.
     */
    @SuppressLint("HardwareIds")
    public JSONObject addRCValueToActuators(JSONObject jsonObj) throws IOException, JSONException {
        URL url = new URL(baseUrl + "addRCValueToMyActuators");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Deletes a SmartBee by its string id and returns the raw reply text.
     */
    public String deleteSmartBee(String id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "deletesmartbee");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return jsonString;
    }

    /**
     * Sets a scenario's play or pause state. id and value are both strings sent as given, and the
     * raw reply text is returned.
     */
    public String playPauseScenario(String id, String value) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "playpausescenario");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);
        jsonObj.put("value", value);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return jsonString;
    }

    /**
     * Fetches sensor status with a body-less POST and returns the parsed reply.
     */
    public JSONObject getStatusSensors() throws IOException, JSONException, TimeoutException {
        HttpURLConnection urlConnection = openPostConnection(baseUrl + "getStatusSensors", null);
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        return root;
    }

    /**
     * Sends a bee_id together with this phone's client_id to the learnAtNextPage endpoint and
     * returns the parsed reply.
     */
    @SuppressLint("HardwareIds")
    public JSONObject learnAtNextPage(int id) throws IOException, JSONException {
        URL url = new URL(baseUrl + "learnAtNextPage");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObj.put("bee_id", id);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Fetches pins with a body-less POST and maps them into Pins.
     */
    public Pins getPins() throws IOException, JSONException, TimeoutException {
        HttpURLConnection urlConnection = openPostConnection(baseUrl + "getPins", null);
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        // This parse serves as a check only: a body that is not a JSON object throws JSONException
        // before Gson runs.
        JSONObject root = new JSONObject(jsonString);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, Pins.class);
    }

    /**
     * Renames a device and returns the raw reply text.
     */
    public String saveDevice(String id, String name) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "saveDevice");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        // The string id is converted to a long before sending, so "42" goes out as the number 42.
        // A non-numeric id throws NumberFormatException before the body is written.
        jsonObj.put("id", Long.valueOf(id));
        jsonObj.put("name", name);

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return jsonString;
    }

    /**
     * Looks up places matching free text through the external public query service. It returns one
     * Place per result, built from country, admin1 as region, admin2 as province, locality1 as
     * locality, and woeid.
     */
    public List<Place> searchPlaces(String query) throws IOException, JSONException, TimeoutException {
        // Double quotes are removed because the query text is itself wrapped in quotes inside the
        // query. URLEncoder encodes the rest as form data, and the + it produces for a space is
        // replaced by %20. Example: San Marco becomes San%20Marco.
        URL url = new URL("https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.places%20where%20text=%22" + URLEncoder.encode(query.replace("\"", ""), "UTF-8").replace("+", "%20") + "%22&format=json");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        // No Authorization header is set, because this request does not go to the backend.
        urlConnection.setRequestMethod("GET");
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        root = root.getJSONObject("query");
        List<Place> placesList = new ArrayList<>();
        int count = root.getInt("count");
        String region = null;
        String province = null;
        String admin2 = null;
        String locality = null;
        String woeid = null;
        String country = null;
        // getJSONObject throws JSONException when results is null or absent, so a reply without
        // results fails the whole lookup.
        root = root.getJSONObject("results");
        // Several results come as an array, a single one as an object
        if (count > 1) {
            JSONArray array = root.getJSONArray("place");
            for (int i = 0; i < array.length(); i++) {
                root = array.getJSONObject(i);

                // isNull is true both for a missing key and for a JSON null. Each optional field
                // is reset to null when it is absent, so values from the previous array entry do
                // not carry over.
                if (!root.isNull("country"))
                    country = root.getJSONObject("country").getString("content");
                else
                    country = null;
                if (!root.isNull("admin1"))
                    region = root.getJSONObject("admin1").getString("content");
                else
                    region = null;
                if (!root.isNull("admin2"))
                    province = root.getJSONObject("admin2").getString("content");
                else
                    province = null;
                if (!root.isNull("locality1"))
                    locality = root.getJSONObject("locality1").getString("content");
                else
                    locality = null;
                // woeid is required: getString throws JSONException when it is missing, which
                // aborts the whole search.
                woeid = root.getString("woeid");
                placesList.add(new Place(country, region, province, locality, woeid));
            }
        } else {
            // Any count of 1 or less reads place as a single object.
            root = root.getJSONObject("place");
            if (!root.isNull("country"))
                country = root.getJSONObject("country").getString("content");
            else
                country = null;
            if (!root.isNull("admin1"))
                region = root.getJSONObject("admin1").getString("content");
            else
                region = null;
            if (!root.isNull("admin2"))
                province = root.getJSONObject("admin2").getString("content");
            else
                province = null;
            // No reset is needed here, because locality starts as null and this branch runs only
            // once.
            if (!root.isNull("locality1"))
                locality = root.getJSONObject("locality1").getString("content");
            woeid = root.getString("woeid");
            placesList.add(new Place(country, region, province, locality, woeid));
        }
        return placesList;
    }

    /**
     * Deletes an actuator group by id and returns nothing.
     */
    public void deleteActuatorsGroup(int id) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "deleteActuatorsGroup");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("id", id);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
    }

    /**
     * Lists the SmartBee prototypes that can be instantiated, using a body-less POST, and maps
     * them into PrototypeSmartBee.
     */
    public PrototypeSmartBee getInstantiableSmartBeePrototypes() throws IOException, JSONException, TimeoutException {
        HttpURLConnection urlConnection = openPostConnection(baseUrl + "getinstantiablesmartbeeprototypes", null);
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        // The full reply body is written to logcat at debug level under the tag JSON.
        Log.d("JSON", jsonString);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, PrototypeSmartBee.class);
    }

    /**
     * Fetches a forecast for a woeid from the external query service and maps it straight from the
     * stream into Weather. No Authorization header is sent.
     */
    public Weather getWeather(String woeid) throws IOException, JSONException, TimeoutException {
        // The unit letter comes from the unitsmeasure preference and defaults to c. Both it and
        // woeid are inserted without URL encoding, so they must be URL-safe. The cast to
        // HttpsURLConnection holds because the URL uses https.
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL("https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid=" + woeid + "%20and%20u%3D'" + context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("unitsmeasure", "c") + "'&format=json").openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestMethod("GET");
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        JsonReader reader = new JsonReader(new InputStreamReader(is));
        Gson gson = new Gson();
        Weather weather = gson.fromJson(reader, Weather.class);
        return weather;
    }

    /**
     * Links an external social account to the profile and returns the data.already_registered flag
     * from the reply.
     */
    public boolean updateSocialUserProfile(String accessToken, String provider) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "updatesocialuserprofile");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("access_token", accessToken);
        jsonObj.put("oauth_provider", provider);

        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        JSONObject root = new JSONObject(jsonString);
        try {
            // A missing data or already_registered key throws JSONException, but a value of the
            // wrong type is caught and read as false. Example:
            // {"data":{"already_registered":"yes"}} fails the Boolean cast and returns false, and
            // so does a data member that is a string rather than an object.
            return (Boolean) ((JSONObject) root.get("data")).get("already_registered");
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Lists remote-control devices, restricted to a fixed set of device ids, and maps them into
     * Actuators.
     */
    public Actuators getRemoteControlDevices() throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getremotecontroldevices");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONArray array = new JSONArray();
        // put with an index places each id at that position, so the eight ids go out as device_ids
        // in exactly this order.
        array.put(0, 13);
        array.put(1, 96);
        array.put(2, 97);
        array.put(3, 98);
        array.put(4, 99);
        array.put(5, 34);
        array.put(6, 166);
        array.put(7, 167);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("device_ids", array);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, Actuators.class);
    }

    /**
     * Asks the backend to start a password restore for an email address. It does not use baseUrl:
     * the host follows the same amb preference, but always over HTTPS and under a public path.
     */
    public JSONObject requestPasswordRestore(String email) throws IOException, JSONException, TimeoutException {
        String url = context.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getBoolean("amb", false) ? "https://dev.smarthome.example/" : "https://sandbox.smarthome.example/";
        URL endpoint = new URL(url + "public/requestpasswordrestore");
        // Both host choices are https, so this cast succeeds. The bearer header is still added,
        // and it carries bearer null when no token is stored.
        HttpsURLConnection urlConnection = (HttpsURLConnection) endpoint.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("email", email);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        return new JSONObject(readStream(is));
    }

    /**
     * Lists starred actuators among the same fixed device ids used by getRemoteControlDevices,
     * adds client_id, and maps the reply into Actuators.
     */
    @SuppressLint("HardwareIds")
    public Actuators getStarredActuators() throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getMyStarredActuators");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONArray array = new JSONArray();
        array.put(0, 13);
        array.put(1, 96);
        array.put(2, 97);
        array.put(3, 98);
        array.put(4, 99);
        array.put(5, 34);
        array.put(6, 166);
        array.put(7, 167);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("device_ids", array);
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, Actuators.class);
    }

    /**
     * Sends a text command to the sttcommander endpoint with this phone's client_id and returns
     * the parsed reply.
     */
    @SuppressLint("HardwareIds")
    public JSONObject sendSttCommand(String command) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "sttcommander");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("command", command);
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Sends the same request as getStarredActuators but returns the unparsed body text, leaving
     * parsing to the caller.
     */
    @SuppressLint("HardwareIds")
    public String getStarredActuatorsRaw() throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getMyStarredActuators");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONArray array = new JSONArray();
        array.put(0, 13);
        array.put(1, 96);
        array.put(2, 97);
        array.put(3, 98);
        array.put(4, 99);
        array.put(5, 34);
        array.put(6, 166);
        array.put(7, 167);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("device_ids", array);
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return jsonString;
    }

    /**
     * Unfreezes a command by command_id and returns the parsed reply.
     */
    public JSONObject unfreezeCommand(String commandID) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "unfreezeCommand");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("command_id", commandID);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Fetches the user's profile with a body-less POST and maps it into Profile.
     */
    public Profile getUserProfile() throws IOException, JSONException, TimeoutException {
        HttpURLConnection urlConnection = openPostConnection(baseUrl + "getuserprofile", null);
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        Profile profile = gson.fromJson(reader, Profile.class);
        return profile;
    }

    /**
     * Dismisses a frozen command by command_id, identifying this phone through vendorId, and
     * returns the parsed reply.
     */
    @SuppressLint("HardwareIds")
    public JSONObject dismissFrozenCommand(String commandID) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "dismissFrozenCommand");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("command_id", commandID);
        jsonObj.put("vendorId", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Returns the raw reply text from the social-accounts endpoint.
     */
    public String getFacebookUserAccounts() throws IOException, JSONException, TimeoutException {
        // An empty JSONObject is passed rather than null, so the request carries the body {} with
        // a JSON Content-Type.
        HttpURLConnection con = openPostConnection(baseUrl + "getfacebookuseraccounts", new JSONObject());
        int code = con.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream response = con.getInputStream();
        return readStream(response);
    }

    /**
     * Asks the backend to authorize this phone for the account with the given email. It sends the
     * same Build and ANDROID_ID description as linkDevice and returns the parsed reply.
     */
    @SuppressLint("HardwareIds")
    public JSONObject askAuthorizeDevice(String user_email) throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "askAuthorizeDevice");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("client_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObj.put("device_firmware", Build.VERSION.RELEASE);
        jsonObj.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObj.put("device_model", Build.MODEL);
        jsonObj.put("device_type", Build.MANUFACTURER);
        jsonObj.put("device_version", Build.MODEL);
        // The language code of the default locale is sent twice, once under language and once
        // under locale.
        jsonObj.put("language", Locale.getDefault().getLanguage());
        jsonObj.put("locale", Locale.getDefault().getLanguage());
        jsonObj.put("platform", "android");
        jsonObj.put("user_email", user_email);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        return new JSONObject(jsonString);
    }

    /**
     * Fetches recent raw energy readings and maps them into RealTimeParse.
     */
    public RealTimeParse getRawEnergyData() throws IOException, JSONException, TimeoutException {
        URL url = new URL(baseUrl + "getmyrawenergydata");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        // minutesBack is fixed at ten and sent as the string "10".
        jsonObj.put("minutesBack", "10");
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();

        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        String jsonString = readStream(is);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, RealTimeParse.class);
    }

    /**
     * Lists saving-service bees, sending an empty-object body. Only IOException is declared; JSON
     * mapping failures surface as unchecked Gson exceptions.
     */
    public SavingServiceBees getSavingServiceBees() throws IOException {
        HttpURLConnection con = openPostConnection(baseUrl + "getSavingServiceBees", new JSONObject());
        int code = con.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream response = con.getInputStream();
        String jsonString = readStream(response);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, SavingServiceBees.class);
    }

    /**
     * Lists the available scenario actions, sending an empty-object body, and maps them into
     * Custom_Action.
     */
    public Custom_Action getScenarioActions() throws IOException, JSONException, TimeoutException {
        HttpURLConnection con = openPostConnection(baseUrl + "getScenarioActions", new JSONObject());
        int code = con.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream response = con.getInputStream();
        String jsonString = readStream(response);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, Custom_Action.class);
    }

    /**
     * Lists scenario conditions and maps them into the same Custom_Action type used for actions.
     */
    public Custom_Action getScenarioConditions() throws IOException, JSONException, TimeoutException {
        HttpURLConnection con = openPostConnection(baseUrl + "getScenarioConditions", new JSONObject());
        int code = con.getResponseCode();

        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream response = con.getInputStream();
        String jsonString = readStream(response);
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, Custom_Action.class);
    }

    /**
     * Lists the frozen commands for this phone, identified through vendorId, and maps them into
     * FrozenCommands.
     */
    @SuppressLint("HardwareIds")
    public FrozenCommands getFrozenCommands() throws IOException, JSONException {
        URL url = new URL(baseUrl + "getFrozenCommands");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5 * 1000);
        urlConnection.setRequestProperty("Authorization", "bearer " + token);
        urlConnection.setRequestMethod("POST");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("vendorId", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        urlConnection.setDoOutput(true);
        OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
        os.write(jsonObj.toString());
        os.flush();
        os.close();
        int code = urlConnection.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code ");
        }
        InputStream is = urlConnection.getInputStream();
        // Parsing into a JSONObject first rejects a body that is not a JSON object with
        // JSONException. Its serialized text is then handed to Gson.
        JSONObject jsonThing = new JSONObject(readStream(is));
        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonThing.toString().getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream));
        Gson gson = new Gson();
        return gson.fromJson(reader, FrozenCommands.class);
    }
}

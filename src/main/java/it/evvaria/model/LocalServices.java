/*
 * Talks to a device over plain HTTP at a base address built from an IP. Each call opens a POST
 * connection through setHttpJson, reads the reply as UTF-8 text, and then either parses it or
 * discards it. getmyActuators maps the reply onto Actuators with Gson and returns its data array,
 * while saveActuator posts a configuration list for a single actuator. Any reply other than 200 is
 * turned into an IOException.
 */
package it.evvaria.model;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalServices {

	String uri;

	public LocalServices(String ipAddr) {
		// Base URL with a trailing slash, so endpoint names can be appended directly, as in uri +
		// "getActuators".
		uri = "http://" + ipAddr + "/";
	}

	/**
	 * Returns "" for a null stream; otherwise it copies the stream into a string in chunks of up
	 * to 1024 chars and closes the stream even if reading fails.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	private HttpURLConnection setHttpJson(String url, JSONObject p)
			throws IOException {

		HttpURLConnection urlConn = (HttpURLConnection) new URL(url)
				.openConnection();
		// Limits only the connect phase to 5000 ms; no read timeout is set here.
		urlConn.setConnectTimeout(5000);
		urlConn.setRequestMethod("POST");
		// With a null body, no content type is set and nothing is written; the request goes out
		// when the caller asks for the response code.
		if (p != null) {
			urlConn.setRequestProperty("Content-Type",
					"application/json;charset=UTF-8");
			urlConn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(
					urlConn.getOutputStream());
			wr.write(p.toString());
			wr.flush();
			wr.close();
		}

		return urlConn;
	}

	public Actuators.Data[] getmyActuators() throws IOException, JSONException {

		String url = uri + "getActuators";
		HttpURLConnection urlConn = setHttpJson(url, null);
		try {
		if (urlConn.getResponseCode() == 200) {

			String response = convertStreamToString(urlConn.getInputStream());
			// Parsed only for the debug log, yet a reply that is not a JSON object throws
			// JSONException here, before Gson ever runs.
			JSONObject json_r = new JSONObject(response);
			Log.d("response", json_r.toString(2));

			InputStream resp = new ByteArrayInputStream(response.getBytes());
			JsonReader jsonReader = new JsonReader(new InputStreamReader(resp));

			Gson gsonparse = new Gson();
			Actuators act = gsonparse.fromJson(jsonReader, Actuators.class);

			// Null if the reply has no data key.
			return act.getData();
		} else {
			throw new IOException("Post failed with error code ");
		}
		} finally {
			// Runs after a successful return and also after the non-200 throw.
			urlConn.disconnect();
		}
	}

	public void saveActuator(String type, String Confid, int Actid,
			String Period) throws IOException, JSONException {

		String url = uri + "saveActuator";

		JSONObject typeParam = new JSONObject();
		typeParam.put("param_name", "actuator_type");
		typeParam.put("param_value", type);

		JSONArray jsArray = new JSONArray();
		jsArray.put(typeParam);

		if (Period != null) {
			JSONObject timingParam = new JSONObject();
			timingParam.put("param_name", "actuator_timing");
			timingParam.put("param_value", Period);
			jsArray.put(timingParam);
		}

		// Builds {"configuration":[{"param_name":"actuator_type","param_value":type},
		// ...],"id":Actid,"name":Confid}; the actuator_timing entry is present only when Period is
		// non-null.
		JSONObject requestBody = new JSONObject();
		requestBody.put("configuration", jsArray);
		requestBody.put("id", Actid);
		requestBody.put("name", Confid);

		HttpURLConnection urlConn = setHttpJson(url, requestBody);
		if (urlConn.getResponseCode() == 200) {

			// Reads and discards the body; a status of 200 is the only success signal.
			convertStreamToString(urlConn.getInputStream());
		} else {
			throw new IOException("Post failed with error code ");
		}

	}

}

package yhgserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the replacement server as a handler sees it: the path suffix after the registered
 * path (the ids the app appends), the query parameters (GET params, all text), the JSON body (POST
 * bodies are JSON text in UTF-8; empty object otherwise) and the raw body and its Content-Type for other kinds (uploads).
 */
public class Req {
	/** What follows a registered "…/" path, e.g. "12" for user/userinfo/12; "" for exact paths. */
	public final String suffix;
	public final Map<String, String> query;
	public final JSONObject body;
	public final byte[] raw;
	public final String contentType;
	/** This server's address as the app reached it, e.g. http://127.0.0.1:8081 */
	public final String base;

	Req(HttpExchange ex, String suffix, Map<String, String> query, byte[] raw) throws Refusal {
		this.suffix = suffix;
		this.query = query;
		this.raw = raw;
		this.contentType = ex.getRequestHeaders().getFirst("Content-Type");
		this.base = "http://" + ex.getRequestHeaders().getFirst("Host");
		String text = new String(raw, StandardCharsets.UTF_8).trim();
		try {
			this.body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
		} catch (JSONException e) {
			throw new Refusal("请求格式错误");
		}
	}

	/** A parameter from the query or else the JSON body, as text; null when absent or null. */
	public String param(String name) {
		if (query.containsKey(name)) {
			return query.get(name);
		}
		return body.has(name) && !body.isNull(name) ? body.optString(name) : null;
	}

	/** A parameter that must be given and not empty. */
	public String need(String name) throws Refusal {
		String v = param(name);
		if (v == null || "".equals(v.trim())) {
			throw new Refusal("缺少参数：" + name);
		}
		return v.trim();
	}

	/** An int parameter, or def when absent or not a number. */
	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(param(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}

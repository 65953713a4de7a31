package yhgserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replacement server's store, kept in memory: named tables, each a list of JSONObject rows
 * with a numeric "id" from the table's own counter. Each module keeps its own tables here. Ids are
 * matched as text, since the app sends them both as numbers and as strings.
 */
public class Db {
	public static final int PAGE_SIZE = 10;

	private final Map<String, List<JSONObject>> tables = new HashMap<>();
	private final Map<String, Long> lastIds = new HashMap<>();

	/** The table's rows (the live list; created empty on first use). */
	public synchronized List<JSONObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** Adds the row with the next id and createTime (now, epoch ms); returns it. */
	public synchronized JSONObject insert(String table, JSONObject row) throws JSONException {
		long id = lastIds.getOrDefault(table, 0L) + 1;
		lastIds.put(table, id);
		row.put("id", id);
		row.put("createTime", System.currentTimeMillis());
		table(table).add(row);
		return row;
	}

	/** The row with that id, or null. */
	public synchronized JSONObject find(String table, Object id) {
		return first(table, "id", id);
	}

	/** The row with that id; refused with msg when there is none. */
	public synchronized JSONObject need(String table, Object id, String msg) throws Refusal {
		JSONObject row = find(table, id);
		if (row == null) {
			throw new Refusal(msg);
		}
		return row;
	}

	/** The first row whose key has that value (compared as text), or null. */
	public synchronized JSONObject first(String table, String key, Object value) {
		List<JSONObject> rows = where(table, key, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The rows whose key has that value (compared as text), in insertion order. */
	public synchronized List<JSONObject> where(String table, String key, Object value) {
		List<JSONObject> ret = new ArrayList<>();
		for (JSONObject row : table(table)) {
			if (row.has(key) && String.valueOf(row.opt(key)).equals(String.valueOf(value))) {
				ret.add(row);
			}
		}
		return ret;
	}

	public synchronized boolean delete(String table, Object id) {
		return table(table).remove(find(table, id));
	}

	/**
	 * One page of rows as the app's lists read it: {total, pageSize, rows}, where total counts
	 * PAGES (every list compares it with its page number). page starts at 1; null or bad means 1.
	 */
	public static JSONObject page(List<JSONObject> rows, String page) throws JSONException {
		int p;
		try {
			p = Math.max(1, Integer.parseInt(page));
		} catch (RuntimeException e) {
			p = 1;
		}
		JSONArray out = new JSONArray();
		for (int i = (p - 1) * PAGE_SIZE; i < rows.size() && i < p * PAGE_SIZE; i++) {
			out.put(rows.get(i));
		}
		JSONObject ret = new JSONObject();
		ret.put("total", (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		ret.put("pageSize", PAGE_SIZE);
		ret.put("rows", out);
		return ret;
	}

	/** The rows newest first (a copy: the table keeps its order). */
	public static List<JSONObject> newest(List<JSONObject> rows) {
		List<JSONObject> ret = new ArrayList<>(rows);
		Collections.reverse(ret);
		return ret;
	}

	/** A "yyyy-MM-dd" date the app sends, as the epoch milliseconds it reads back (local midnight). */
	public static long date(String ymd) throws Refusal {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			return f.parse(ymd).getTime();
		} catch (ParseException | RuntimeException e) {
			throw new Refusal("日期格式错误：" + ymd);
		}
	}
}

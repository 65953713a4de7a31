package yhgserver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement server module: what the push service delivers. An operator posts a notice to every
 * user (POST /admin/notice {content}); each system message written for a user
 * ({@link Identity#message}) is pushed to that user too. The push stand-in (stubs/java/pushstub)
 * fetches a user's pushes with GET /push/pull?alias={userId}, which hands each over once.
 * <p>
 * Table: "pushes" {id, userId, kind ("notice" or "message"), content, createTime}; a row is
 * deleted once handed over.
 */
public class Push {

	static void install(Server s) {
		s.admin.post("notice", req -> {
			String content = req.need("content");
			for (JSONObject user : new ArrayList<>(s.db.table("users"))) {
				send(s, user.get("id"), "notice", content);
			}
			return null;
		});
		s.push.get("pull", req -> {
			JSONArray ret = new JSONArray();
			for (JSONObject push : s.db.where("pushes", "userId", req.need("alias"))) {
				ret.put(push);
				s.db.delete("pushes", push.get("id"));
			}
			return ret;
		});
	}

	static void send(Server s, Object userId, String kind, String content) throws Exception {
		JSONObject push = new JSONObject();
		push.put("userId", String.valueOf(userId));
		push.put("kind", kind);
		push.put("content", content);
		s.db.insert("pushes", push);
	}
}

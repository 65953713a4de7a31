package pushstub;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain stand-in for the push SDK that the app received its pushes through (the push service
 * can't be had here). Started with the logged-in user's id as its alias, it fetches that user's
 * pushes from the replacement server, which plays the push service (GET /push/pull?alias=…, at the
 * address in the system property yhg.server; without it nothing is fetched), every half second on
 * a thread of its own, and hands each to the app as a broadcast to the app's own package under the
 * app's JPUSH_MESSAGE permission: ACTION_MESSAGE with the push's kind ("notice" or "message") and
 * content.
 */
public class PushService {
	public static final String ACTION_MESSAGE = "pushstub.intent.MESSAGE";
	public static final String EXTRA_KIND = "kind";
	public static final String EXTRA_CONTENT = "content";
	public static final String KIND_NOTICE = "notice";

	private static Thread running;

	/** Starts fetching the alias's pushes for the app of this context, in place of any earlier alias. */
	public static synchronized void init(Context context, final String alias) {
		if (running != null) {
			running.interrupt();
			running = null;
		}
		final String server = System.getProperty("yhg.server");
		if (server == null) {
			return;
		}
		final Context app = context.getApplicationContext();
		final Handler main = new Handler(Looper.getMainLooper());
		running = new Thread(new Runnable() {
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						JSONArray pushes = pull(server + "/push/pull?alias=" + URLEncoder.encode(alias, "UTF-8"));
						for (int i = 0; i < pushes.length(); i++) {
							JSONObject push = pushes.getJSONObject(i);
							final Intent intent = new Intent(ACTION_MESSAGE).setPackage(app.getPackageName())
									.putExtra(EXTRA_KIND, push.getString("kind"))
									.putExtra(EXTRA_CONTENT, push.getString("content"));
							main.post(new Runnable() {
								public void run() {
									app.sendBroadcast(intent, app.getPackageName() + ".permission.JPUSH_MESSAGE");
								}
							});
						}
					} catch (Exception e) {
						// the server is away: try again later
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "push");
		running.setDaemon(true);
		running.start();
	}

	private static JSONArray pull(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new JSONObject(out.toString("UTF-8")).getJSONArray("data");
		}
	}
}

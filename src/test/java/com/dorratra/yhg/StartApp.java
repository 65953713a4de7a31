package com.dorratra.yhg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the README says: the replacement server (AppTest), then MainActivity under
 * Robolectric, walked as a new user through guide, login (code from the server's console),
 * identity choice and home, printing what each screen shows. Not part of the normal test run:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("server: http://127.0.0.1:" + server.port());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		show("guide", StartTest.guide(main));
		String mobile = newMobile();
		show("login " + mobile, StartTest.login(main, mobile));
		show("identity", StartTest.choose(main, R.id.identity_choose_truck));
		StartTest.home(main);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300)); // the notice starts after 1 s
		show("home", main);
		click(main, R.id.menu_fragment_m4);
		await(() -> ((TextView) main.findViewById(R.id.my_fragment_top_phone)).length() > 0);
		show("my", main);
	}

	private static void show(String name, Activity activity) {
		System.out.println("==== " + name + ": " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	/** The visible texts, one a line: buttons in [ ], fields as "label: text" with the hint. */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			System.out.println(indent + "<" + e.getHint() + "> " + e.getText());
		} else if (v instanceof Button) {
			System.out.println(indent + "[" + ((Button) v).getText() + "]");
		} else if (v instanceof TextView && ((TextView) v).length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent);
			}
		}
	}
}

/*
 * Example: plays the Unity side and the device's part. It starts the activity named by its
 * argument under Robolectric, registers the Play Store stand-in for the billing bind intent, and
 * reads calls from standard input, one a line:
 *   method arg...        calls the method on the running activity
 *   auth.method arg...   calls the method on a GalneniaAuthForUnity
 *   screen               prints what the showing dialog says
 *   type N text          fills the Nth input of the showing dialog
 *   click WORD           presses the button with that word
 *   result REQUEST RESULT  delivers an activity result
 *   wait MS              lets the main looper and background requests run
 * The word "activity" passes the running activity, and "" an empty string.
 */
package com.galnenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;
import com.galnenia.GalneniaAuthPlugin.GalneniaAuthForUnity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	public static void main(String[] args) {
		System.setProperty("unityhost.activity", args[0]);
		Result result = JUnitCore.runClasses(UnityHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("host failed: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private ActivityController<? extends Activity> controller;
	private final GalneniaAuthForUnity auth = new GalneniaAuthForUnity();

	@Test
	public void run() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
				new PlayStoreStandIn(RuntimeEnvironment.getApplication()));
		controller = Robolectric.buildActivity(Class.forName(System.getProperty("unityhost.activity")).asSubclass(Activity.class)).setup();
		System.out.println("started " + controller.get().getClass().getName());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			try {
				command(line.trim().split(" ", 3), line.trim().split(" "));
			} catch (InvocationTargetException e) {
				System.out.println("error: " + e.getCause());
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void command(String[] three, String[] words) throws Exception {
		switch (words[0]) {
		case "screen":
			System.out.print(screen());
			return;
		case "type":
			type(Integer.parseInt(three[1]), three.length > 2 ? three[2] : "");
			return;
		case "click":
			String word = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
			if (!click(word)) System.out.println("no button " + word);
			return;
		case "result":
			shadowOf(controller.get()).callOnActivityResult(Integer.parseInt(words[1]), Integer.parseInt(words[2]), null);
			return;
		case "wait":
			long end = System.currentTimeMillis() + Long.parseLong(words[1]);
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			return;
		default:
			Object target = words[0].startsWith("auth.") ? auth : controller.get();
			String name = words[0].startsWith("auth.") ? words[0].substring(5) : words[0];
			Object value = call(target, name, Arrays.copyOfRange(words, 1, words.length));
			if (value != null) System.out.println(name + " -> " + value);
		}
	}

	/* 名前と引数の数が合う公開メソッドを、引数を型に合わせて呼ぶ */
	private Object call(Object target, String name, String[] args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				if (types[i] == int.class) values[i] = Integer.parseInt(args[i]);
				else if (types[i] == boolean.class) values[i] = Boolean.parseBoolean(args[i]);
				else if (Activity.class.isAssignableFrom(types[i])) values[i] = controller.get();
				else values[i] = args[i].equals("\"\"") ? "" : args[i];
			}
			return method.invoke(target, values);
		}
		throw new NoSuchMethodException(name + " with " + args.length + " arguments");
	}

	public static Dialog showingDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	/** What the showing dialog says: texts, inputs with their hints, button words, web pages. */
	public static String screen() {
		Dialog dialog = showingDialog();
		return dialog == null ? "no dialog\n" : screen(dialog.getWindow().getDecorView(), new StringBuilder(), new int[1]).toString();
	}

	private static StringBuilder screen(View view, StringBuilder out, int[] inputCount) {
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof WebView) {
			out.append("web ").append(((WebView) view).getUrl()).append('\n');
		} else if (view instanceof EditText) {
			EditText input = (EditText) view;
			out.append("input ").append(++inputCount[0]).append(": \"").append(input.getText()).append('"')
					.append(input.getHint() != null ? " (" + input.getHint() + ")" : "").append('\n');
		} else if (view instanceof Button) {
			out.append('[').append(((Button) view).getText()).append("]\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i), out, inputCount);
		}
		return out;
	}

	/** Fills the Nth input (from 1) of the showing dialog. */
	public static void type(int n, String text) {
		inputs(showingDialog().getWindow().getDecorView(), new ArrayList<EditText>()).get(n - 1).setText(text);
	}

	private static List<EditText> inputs(View view, List<EditText> found) {
		if (view instanceof EditText) found.add((EditText) view);
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) inputs(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	/** Presses the showing dialog's button with this word, then runs the main looper; false when it has none. */
	public static boolean click(String word) {
		Dialog dialog = showingDialog();
		boolean clicked = dialog != null && click(dialog.getWindow().getDecorView(), word);
		shadowOf(Looper.getMainLooper()).idle();
		return clicked;
	}

	private static boolean click(View view, String word) {
		if (view instanceof Button && view.getVisibility() == View.VISIBLE && ((Button) view).getText().toString().equals(word)) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), word)) return true;
			}
		}
		return false;
	}
}

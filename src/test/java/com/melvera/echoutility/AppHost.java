/*
 * Drives the app inside a Robolectric test. The constructor creates MainService and registers its
 * binder, launch resolves and starts the launcher activity, and idle moves the main looper forward
 * in 10 ms slices while turning each in-app startActivity into a real activity. Every activity
 * built here is kept in activities, so returnTo and shutdown can reach it. requested logs every
 * start intent in order, and started lists the activities opened, which follow searches from
 * newest to oldest. A test makes one AppHost per run and must call shutdown at the end.
 */
package com.melvera.echoutility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.utility.service.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run under Robolectric, and no more: it starts the launcher activity that
 * the manifest names, creates MainService when an activity binds it, starts the activities the app
 * asks for, and lets time pass on the main looper.
 */
public class AppHost {

	public final Application app = RuntimeEnvironment.getApplication();

	public final MainService service;

	private final ServiceController<MainService> serviceController;

	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	public AppHost() {
		// A phone with its shared storage in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The service is created once, before any activity exists, so every bind during the run
		// gets this same instance.
		serviceController = Robolectric.buildService(MainService.class).create();
		service = serviceController.get();
		Intent bind = new Intent(app, MainService.class);
		// Registering the binder from onBind makes a bindService call for MainService connect to
		// this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
				service.onBind(bind));
	}

	/** Starts the activity the manifest declares as MAIN/LAUNCHER, as the launcher does. */
	public MainActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher activity must exist; zero or more than one fails the test at once
		// instead of picking one.
		if (found.size() != 1) throw new AssertionError("launcher activities: " + found.size());
		main.setClassName(app, found.get(0).activityInfo.name);
		// The task list is filled in so that code asking ActivityManager for running tasks sees
		// the launcher activity on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // the app's own task
		task.topActivity = main.getComponent();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		MainActivity activity = (MainActivity) start(main);
		// start only records into activities, so launch adds the main activity to started itself;
		// this is what lets follow(MainActivity.class) find it.
		started.add(activity);
		// idle(0) runs what the activity posted during setup and starts any activities it
		// requested.
		idle(0);
		return activity;
	}

	/** Starts the activity for the intent, as the system does for startActivity. */
	public Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup carries the activity through create, start, resume and visible, so it is in
			// the foreground when returned.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			activities.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Brings the activity to the front again when the one above it has finished, as the system does. */
	public void returnTo(Activity activity) {
		for (ActivityController<? extends Activity> controller : activities) {
			// Pausing and then resuming replays onResume, as happens when the activity above
			// finishes; an activity not built by this host matches no controller and is left
			// alone.
			if (controller.get() == activity) controller.pause().resume();
		}
		idle(0);
	}

	/** Every intent the app asked the system to start an activity for, oldest first. */
	public final List<Intent> requested = new ArrayList<>();

	/**
	 * Holds activities opened by launch or by idle, in start order; one opened by a direct start
	 * call is not added here.
	 */
	private final List<Activity> started = new ArrayList<>();

	/** The last activity of the given type that was started, which must exist. */
	public <T extends Activity> T follow(Class<T> type) {
		idle(0);
		// The search runs newest first, so when a screen has been opened twice the latest instance
		// is returned.
		for (int i = started.size() - 1; i >= 0; i--) {
			if (type.isInstance(started.get(i))) return type.cast(started.get(i));
		}
		throw new AssertionError("no " + type.getSimpleName() + " was started");
	}

	/** The last intent the app asked to start, or null. */
	public Intent lastRequested() {
		return requested.isEmpty() ? null : requested.get(requested.size() - 1);
	}

	/**
	 * Lets the given time pass on the main looper, running everything that falls due; an activity
	 * the app asks for is started at once, as the system does. Other intents are only recorded.
	 */
	public void idle(long millis) {
		// Time passes in 10 ms slices so that an activity requested by a posted task starts before
		// later tasks fall due. For example, idle(25) idles 10, 10 and then 5 ms, checking for
		// start requests after each slice.
		long step = 10;
		for (long t = 0; ; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, Math.max(0, millis - t))));
			Intent intent;
			// Every start request queued during the slice is drained, so several startActivity
			// calls made in one task are all seen.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				requested.add(intent);
				// Only intents naming a component in the app's own package are started; implicit
				// intents and intents for other packages are only recorded in requested.
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
					started.add(start(intent));
				}
			}
			// The exit test comes after the drain, so even idle(0) idles once and picks up pending
			// start requests.
			if (t + step >= millis) return;
		}
	}

	/** Idles in steps until the condition holds, or fails after the given time. */
	public void idleUntil(long maxMillis, java.util.function.BooleanSupplier condition) {
		// The condition is checked before each 100 ms step, so a condition that is already true
		// costs no time. With maxMillis 250, the loop idles at t = 0, 100 and 200, then fails at t
		// = 300.
		for (long t = 0; !condition.getAsBoolean(); t += 100) {
			if (t > maxMillis) throw new AssertionError("condition not met within " + maxMillis + " ms");
			idle(100);
		}
	}

	/** The texts of the visible text views under the view, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree, so its children are never visited.
		if (view.getVisibility() != View.VISIBLE) return;
		// Text views with empty text are skipped, so blank labels do not pad the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}

	/** Drops every connection and search and ends the service, so the next run starts clean. */
	public void shutdown() {
		for (ActivityController<? extends Activity> controller : activities) {
			try {
				// Each activity is torn down in lifecycle order; one that the app already finished
				// or destroyed throws, and that exception is ignored.
				controller.pause().stop().destroy();
			} catch (RuntimeException alreadyEnded) {
				// finished or destroyed by the app itself
			}
		}
		// Connections and discovery are dropped first, and 11 s of idling then lets whatever they
		// posted run before the service is destroyed.
		service.disconnectAll();
		service.stopDiscovery();
		idle(11000);
		serviceController.destroy();
	}
}

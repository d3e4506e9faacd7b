package com.Dorvofen.Allaithpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the phone's part in tests: runs the services the app starts, one instance of each, as
 * Android would (a CANCEL reaches onStartCommand at once, other intents of an IntentService reach
 * onHandleIntent in turn), and delivers the local broadcasts and AsyncTask results.
 */
final class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	/** Every local broadcast sent, in order */
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<Class<?>, Service> services = new HashMap<>();

	Phone(String... broadcastActions) throws ReflectiveOperationException
	{
		// One sandbox runs many tests, and the app's process-wide state would outlive each
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "cacheRegistry");
		// AsyncTask background work runs inline on the calling thread, leaving only its posted
		// results for idle() to deliver.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String action : broadcastActions)
		{
			filter.addAction(action);
		}
		// An intent's categories must all appear in the filter, so broadcasts carrying
		// CATEGORY_DEFAULT need it listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		// One instance per class is kept for the whole test, so a cancel recorded by one call is
		// still there for later intents.
		return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService((Class<T>) c).create().get());
	}

	/** Hands AudioCacheService's binder to whoever binds it */
	AudioCacheService bindCacheService()
	{
		AudioCacheService cache = service(AudioCacheService.class);
		// Any bindService to AudioCacheService from now on receives this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		return cache;
	}

	/** Runs what was started, and what that starts, until nothing is left */
	void run() throws Exception
	{
		idle();
		List<Intent> started = new ArrayList<>();
		// Drains every started intent first, so cancels started in the same round run before the
		// work they target.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			started.add(intent);
		}
		if (started.isEmpty())
		{
			return;
		}
		for (Intent intent : started)
		{
			// Cancels go to onStartCommand at once, as an IntentService would see them, while
			// other intents wait their turn.
			if (isCancel(intent))
			{
				serviceFor(intent).onStartCommand(intent, 0, 0);
			}
		}
		for (Intent intent : started)
		{
			if (!isCancel(intent))
			{
				deliver(intent);
			}
		}
		// Repeats until a round starts nothing new.
		run();
	}

	/** Delivers one started intent */
	void deliver(Intent intent) throws Exception
	{
		Service service = serviceFor(intent);
		if (service instanceof IntentService)
		{
			// getDeclaredMethod looks only at the service's own class, so that class must declare
			// onHandleIntent itself. Exceptions from it arrive wrapped in
			// InvocationTargetException.
			Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		}
		else if (intent.getAction() != null)
		{
			// Robolectric records bindService among the started intents: those have no action
			service.onStartCommand(intent, 0, 0);
		}
		idle();
	}

	/** Drops what was started without running it */
	void forgetStarted()
	{
		shadowOf(app).clearStartedServices();
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// For example "x.broadcast.ERROR" becomes "ERROR".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	@SuppressWarnings("unchecked")
	private Service serviceFor(Intent intent) throws ClassNotFoundException
	{
		return service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
	}

	private static void clearStatic(Class<?> owner, String field) throws ReflectiveOperationException
	{
		Field instance = owner.getDeclaredField(field);
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static boolean isCancel(Intent intent)
	{
		// Matches a CANCEL action of any service by its suffix.
		return intent.getAction() != null && intent.getAction().endsWith(".CANCEL");
	}
}

package com.intuit.mobile.analytics.datacapture;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The analytics library keeps static singletons (its database helper, timer and executor among
 * them) that would outlive one Robolectric test: reset drops them so each test starts afresh.
 */
public class AnalyticsTestSupport {

	public static void reset() throws Exception {
		EventProcessor processor = (EventProcessor) get(EventProcessor.class, "INSTANCE", null);
		if (processor != null) {
			processor.stopDispatch();
			ThreadPoolExecutor executor = (ThreadPoolExecutor) get(EventProcessor.class, "m_executor", processor);
			executor.shutdownNow();
			executor.awaitTermination(5, TimeUnit.SECONDS);
		}
		for (Class<?> singleton : new Class<?>[] {Analytics.class, EventProcessor.class, DBEngine.class, Config.class,
				Session.class, Application.class, SystemInfo.class, ServerInfo.class}) {
			Field field = singleton.getDeclaredField("INSTANCE");
			field.setAccessible(true);
			field.set(null, null);
		}
		Logger.disableLogging();
	}

	/** The timer dispatches once as tracking starts: waits for that run, so it sends no later event. */
	public static void awaitFirstDispatch() throws Exception {
		EventProcessor processor = (EventProcessor) get(EventProcessor.class, "INSTANCE", null);
		while (((ThreadPoolExecutor) get(EventProcessor.class, "m_executor", processor)).getCompletedTaskCount() == 0) {
			Thread.sleep(10);
		}
	}

	/** Waits until the tasks queued so far (storing and dispatching events) have run. */
	public static void drain() throws Exception {
		EventProcessor processor = (EventProcessor) get(EventProcessor.class, "INSTANCE", null);
		((ThreadPoolExecutor) get(EventProcessor.class, "m_executor", processor)).submit(() -> { }).get();
	}

	/** The events stored so far, oldest first, once the queued tasks have run. */
	public static JSONArray storedEvents() throws Exception {
		drain();
		JSONArray events = new JSONArray();
		DBEngine.getInstance(null).queryEvents(events);
		return events;
	}

	/** Each stored event's name, with its page_name for a page view: "PageView:Home". */
	public static List<String> storedEventNames() throws Exception {
		List<String> names = new ArrayList<String>();
		JSONArray events = storedEvents();
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i).getJSONObject("event");
			String page = event.getJSONObject("properties").optString("page_name");
			names.add(event.getString("event_name") + (page.isEmpty() ? "" : ":" + page));
		}
		return names;
	}

	private static Object get(Class<?> type, String name, Object target) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}

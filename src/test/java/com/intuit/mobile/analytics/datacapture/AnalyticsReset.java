package com.intuit.mobile.analytics.datacapture;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The analytics library keeps static singletons (its database helper, timer and executor among
 * them) that would outlive one Robolectric test; this drops them so each test starts afresh.
 */
public class AnalyticsReset {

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

	private static Object get(Class<?> type, String name, Object target) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}

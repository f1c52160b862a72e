package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit API's PluginManager: hands each event to the @EventHandler methods of
 * the registered listeners, in priority order. A handler's exception is printed, and the others
 * still run.
 */
public class PluginManager {
	private final List<Handler> handlers = new ArrayList<>();

	private record Handler(Listener listener, Method method, EventPriority priority) {
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
				handlers.add(new Handler(listener, method, method.getAnnotation(EventHandler.class).priority()));
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	public void callEvent(Object event) {
		for (Handler handler : handlers)
			if (handler.method.getParameterTypes()[0].isInstance(event))
				try {
					handler.method.invoke(handler.listener, event);
				} catch (InvocationTargetException | IllegalAccessException e) {
					System.out.println("[console] Could not pass event " + event.getClass().getSimpleName() + " to "
							+ handler.listener.getClass().getName());
					(e.getCause() == null ? e : e.getCause()).printStackTrace(System.out);
				}
	}
}

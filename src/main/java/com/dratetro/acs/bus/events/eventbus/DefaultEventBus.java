/*
 * Delivers posted objects to methods annotated with Subscribe, matching each on its single
 * parameter type. subscribe scans an object once, stores its methods under a fresh random key and
 * returns that key; unsubscribe drops the whole list by key. post calls every stored method whose
 * parameter type accepts the event, and a failing handler is logged without stopping the rest.
 */
package com.dratetro.acs.bus.events.eventbus;

import com.dratetro.acs.bus.annotations.AnnotationUtils;
import com.dratetro.acs.bus.annotations.Subscribe;
import com.dratetro.acs.utils.UUIDProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publish subscribe based EventBus implementation
 * 
 */
public class DefaultEventBus implements EventBus {
	private static final Logger LOG = LoggerFactory.getLogger(DefaultEventBus.class);
	
	/**
	 * One entry per subscribe call, so an object subscribed twice gets two keys and receives each
	 * event twice.
	 */
	private final Map<String, List<EventSubscribingMethod>> subscriberMap = Collections.synchronizedMap(new HashMap<String, List<EventSubscribingMethod>>());

	/** {@inheritDoc}
	 */
	@Override
	public String subscribe(@Nonnull Object subscriber) {
		String key = UUIDProvider.uuidAsString();
		List<EventSubscribingMethod> subMethods = new ArrayList<EventSubscribingMethod>();
		Set<Method> methods = AnnotationUtils.findAnnotatedMethods(subscriber, Subscribe.class);
		for (Method m : methods) {
			Class<?>[] types = m.getParameterTypes();
			// A Subscribe method without exactly one parameter throws before put, so nothing of
			// that object is registered.
			if (types.length == 1){
				EventSubscribingMethod sm = new EventSubscribingMethod(types[0], subscriber, m);
				synchronized (this) {
					// Equality compares invoker by identity, plus event class and method.
					if (!subMethods.contains(sm)) {
						subMethods.add(sm);
					}
				}
			} else {
				throw new IllegalArgumentException("@Subscribe must annotate a method with a single argument.");
			}
		}
		subscriberMap.put(key, subMethods);
		return key;
	}

	/** {@inheritDoc}
	 */
	@Override
	public void unsubscribe(String key) {
		subscriberMap.remove(key);
	}

	/** {@inheritDoc}
	 */
	@Override
	public void post(@Nonnull Object event) {
		// Every method of every subscriber is tried; methods whose parameter type does not match
		// are skipped. The lists are copied under the map's lock, so a subscribe or unsubscribe
		// meanwhile, even from a handler, takes effect from the next post.
		List<List<EventSubscribingMethod>> subscriberLists;
		synchronized (subscriberMap) {
			subscriberLists = new ArrayList<List<EventSubscribingMethod>>(subscriberMap.values());
		}
		for (List<EventSubscribingMethod> subscribers : subscriberLists) {
			for (EventSubscribingMethod subscriber : subscribers) {
				subscriber.post(event);
			}
		}
	}
	
	private static final class EventSubscribingMethod {
		private final Class<?> eventClass;
		private final Object invoker;
		private final Method method;
		
		public EventSubscribingMethod(@Nonnull Class<?> eventClass, @Nonnull Object invoker, @Nonnull Method method) {
			this.eventClass = eventClass;
			this.invoker = invoker;
			this.method = method;
		}
		
		public boolean post(@Nonnull Object event) {
			// Matches on the runtime class, so a method taking Object receives every event and one
			// taking a supertype receives its subtypes.
			if (eventClass.isAssignableFrom(event.getClass())) {
				try {
					method.invoke(invoker, event);
					return true;
				} catch (Exception e) {
					// Exceptions thrown inside the handler arrive here wrapped in
					// InvocationTargetException.
					LOG.warn("Failed to fire event on subscriber", e);
				}
			}
			return false;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			EventSubscribingMethod that = (EventSubscribingMethod) o;

			// Identity, so equal but distinct subscriber objects stay separate entries.
			if (invoker != that.invoker)
				return false;
			if (!eventClass.equals(that.eventClass)) return false;
			if (!method.equals(that.method)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = eventClass.hashCode();
			result = 31 * result + invoker.hashCode();
			result = 31 * result + method.hashCode();
			return result;
		}

	}
}

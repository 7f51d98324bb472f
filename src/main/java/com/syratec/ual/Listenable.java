/*
 * Broadcasts calls through a dynamic proxy. Code calls methods on proxy(), and the handler
 * forwards each call with its arguments to every listener registered at that moment. Listeners are
 * kept in a HashSet, so equal listeners are held once and the call order is unspecified.
 */
package com.syratec.ual;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Listenable<Listener> {

	private final Set<Listener> listeners;
	private final Listener proxy;
	
	public static <Listener> Listenable<Listener> create(Class<Listener> iface) {
		return new Listenable<Listener>(new HashSet<Listener>(), iface);
	}
	
	protected Listenable(Class<Listener> iface) {
		this(new HashSet<Listener>(), iface);
	}

	private Listenable(Set<Listener> listenersStorage, Class<Listener> iface) {
		listeners = listenersStorage;
		// Proxy.newProxyInstance accepts only interfaces, so iface must be one.
		proxy = (Listener) Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface} , new Handler());
	}
	
	private class Handler implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			List<Listener> temp;
			synchronized (listeners) {
				// The copy is taken under the lock and the listeners run outside it, so a listener
				// can add or remove listeners during dispatch.
				temp = new ArrayList<>(listeners);
			}
			for (Listener listener : temp) {
				try {
					method.invoke(listener, args);
				} catch (Exception e) {
					// A failing listener is printed, and the remaining listeners still get the
					// call.
					e.printStackTrace();
				}
			}
			return null;
		}	
	}
	
	public Listener proxy() {
		return proxy;
	}
	
	public void addListener(Listener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

}

/*
 * Loads the listed game packages child-first from its own URLs, so each loader instance gets
 * separate copies of those classes and their statics. Everything else, including com.valvonix.x6,
 * comes from the parent and is shared.
 */
package com.valvonix.x6;

import java.net.URL;
import java.net.URLClassLoader;

public final class GameClassLoader extends URLClassLoader {
	public GameClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
	
	private static boolean game(String name) {
		return name.startsWith("com.privirio.ground.") || name.startsWith("valvonix.") || name.startsWith("com.boot.") || name.startsWith("com.weltarex.") || name.startsWith("com.listener.") || name.startsWith("com.valvonix.langlalau.") || name.startsWith("com.valvonix.multisession.");
	}
	
	// Game classes are loaded by this loader first; everything else goes to the parent.
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> type = findLoadedClass(name);
			if (type == null)
				type = game(name) ? findClass(name) : super.loadClass(name, false);
			if (resolve)
				resolveClass(type);
			return type;
		}
	}
}

/*
 * Contract that a pluggable class loader meets; WebrunClassLoader forwards each of its lookups
 * here once a loader is set.
 */
package wfr.util;

public interface WebrunClassLoaderInterface {
	Class<?> forName(String name, String path) throws ClassNotFoundException;

	boolean classFileExists(String name) throws Exception;

	Class<?> forName(String name) throws ClassNotFoundException;

	boolean classFileExists(String name, String path) throws Exception;
}

/*
 * Scans the class files of the service packages and their subpackages, and sorts the concrete
 * annotated classes into REST resource classes and services on SolmeRioServiceBase keyed by id.
 * The single shared instance starts empty. findAndRegisterServices fills it, and it must run
 * before ApiApplication reads getResourceClasses, or the application starts with no resources. All
 * methods synchronize on the instance, so a scan never interleaves with a read.
 */
package org.solmerio.engine.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Path;

import org.glassfish.jersey.server.internal.scanning.AnnotationAcceptingListener;
import org.glassfish.jersey.server.internal.scanning.PackageNamesScanner;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finds the services of the server: the REST resources (classes with {@link Path}) and the
 * services on {@link SolmeRioServiceBase} (classes with {@link ASolmeRioService}) in the service
 * packages.
 */
public class ServiceRegistry {

	/** The packages that hold services. */
	private static final String[] SERVICE_PACKAGES = { "com.melnevo.service", "org.solmerio.engine.service" };

	/** The single instance. */
	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	/** The REST resource classes. */
	private final Set<Class<?>> resourceClasses = new LinkedHashSet<>();

	/** The services on {@link SolmeRioServiceBase} by id. */
	private final Map<String, Class<? extends SolmeRioServiceBase>> services = new HashMap<>();

	/** Returns the single instance. */
	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/** Scans the service packages and registers what it finds. */
	public synchronized void findAndRegisterServices() {
		// The listener keeps only classes that carry Path or ASolmeRioService, and loads them
		// through this class's loader.
		AnnotationAcceptingListener listener = new AnnotationAcceptingListener(getClass().getClassLoader(), Path.class,
				ASolmeRioService.class);
		// The true makes the scan recursive, so subpackages are included.
		PackageNamesScanner scanner = new PackageNamesScanner(SERVICE_PACKAGES, true);
		try {
			while (scanner.hasNext()) {
				String name = scanner.next();
				if (listener.accept(name)) {
					// Each class file's stream is closed as soon as the listener has read it.
					try (InputStream stream = scanner.open()) {
						listener.process(name, stream);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Could not scan for services", e);
		} finally {
			scanner.close();
		}
		for (Class<?> serviceClass : listener.getAnnotatedClasses()) {
			// Interfaces and abstract classes cannot be instantiated, so they are never
			// registered, even when annotated.
			if (serviceClass.isInterface() || Modifier.isAbstract(serviceClass.getModifiers())) {
				continue;
			}
			ASolmeRioService service = serviceClass.getAnnotation(ASolmeRioService.class);
			// A class with both annotations that extends SolmeRioServiceBase becomes a service
			// only, not a resource. A second class with the same id replaces the first.
			if (service != null && SolmeRioServiceBase.class.isAssignableFrom(serviceClass)) {
				// An id like "login/" is reached as "login"; the slash only marks an empty target.
				services.put(StringUtils.stripSuffix(service.id(), "/"), serviceClass.asSubclass(SolmeRioServiceBase.class));
			} else if (serviceClass.isAnnotationPresent(Path.class)) {
				// A class with ASolmeRioService that does not extend SolmeRioServiceBase still
				// lands here if it also has Path.
				resourceClasses.add(serviceClass);
			}
		}
	}

	/** Returns the REST resource classes. */
	public synchronized Set<Class<?>> getResourceClasses() {
		// Returns a copy in scan order, so callers cannot change the registry.
		return new LinkedHashSet<>(resourceClasses);
	}

	/** Returns the service on {@link SolmeRioServiceBase} with the id, or null. */
	public synchronized Class<? extends SolmeRioServiceBase> getService(String id) {
		// The id must match exactly after the suffix was stripped at registration. The result is
		// null for an unknown id or before the scan.
		return services.get(id);
	}
}

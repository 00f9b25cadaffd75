/*
 * Reads REST endpoint annotations by reflection through Swagger's ReflectionUtils, so annotations
 * inherited from overridden methods, superclasses and interfaces are found. getServiceType and the
 * request handler's permission checks build on getMethodOrClassAnnotation, where an annotation on
 * the method wins over one on its class.
 */
package org.solmerio.engine.service.api.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.core.util.ReflectionUtils;

import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.versioning.PublicApi;

/**
 * Reads the annotations that describe REST service methods.
 */
public class ServiceAnnotationUtils {

	/**
	 * Returns the annotation of the given type on the method, or else on its
	 * declaring class, or null if neither has it. Annotations on overridden
	 * methods, super classes and interfaces count as well.
	 */
	public static <A extends Annotation> A getMethodOrClassAnnotation(Class<A> annotationClass, Method method) {
		A annotation = ReflectionUtils.getAnnotation(method, annotationClass);
		if (annotation != null) {
			return annotation;
		}
		// Reached only when the method has no such annotation, so a class-level annotation never
		// overrides a method-level one.
		return ReflectionUtils.getAnnotation(method.getDeclaringClass(), annotationClass);
	}

	/** Returns whether the public API annotation marks the service as deprecated. */
	public static boolean isDeprecated(PublicApi publicApi) {
		// NONE is the annotation's default, so any version set explicitly marks the service as
		// deprecated.
		return publicApi.deprecatedSince() != EMelnevoVersion.NONE;
	}

	/**
	 * Returns the service type set with {@link ServiceType} on the method or its
	 * class, or {@link EServiceType#CORE} if there is none.
	 */
	public static EServiceType getServiceType(Method method) {
		ServiceType serviceType = getMethodOrClassAnnotation(ServiceType.class, method);
		if (serviceType == null) {
			return EServiceType.CORE;
		}
		return serviceType.value();
	}
}

/*
 * Registers a JAX-RS parameter converter for UnresolvedCommitDescriptor. The runtime asks
 * getConverter about each parameter type, and only that exact class gets a converter. The
 * converter delegates to UnresolvedCommitDescriptorUtils.parseCommit, so malformed input surfaces
 * as BadRequestException.
 */
package org.solmerio.engine.service.api.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Reads request parameters of type {@link UnresolvedCommitDescriptor} in the syntax of
 * {@link UnresolvedCommitDescriptorUtils#parseCommit(String)}; an absent parameter stays null.
 */
@Provider
public class UnresolvedCommitDescriptorParamConverterProvider implements ParamConverterProvider {

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		// Returning null tells JAX-RS that this provider does not handle the type, so other
		// providers are asked.
		if (rawType != UnresolvedCommitDescriptor.class) {
			return null;
		}
		// The unchecked cast holds because rawType was just shown to be
		// UnresolvedCommitDescriptor, so T is that class.
		return (ParamConverter<T>) new ParamConverter<UnresolvedCommitDescriptor>() {

			/** {@inheritDoc} */
			@Override
			public UnresolvedCommitDescriptor fromString(String value) {
				return UnresolvedCommitDescriptorUtils.parseCommit(value);
			}

			/** {@inheritDoc} */
			@Override
			public String toString(UnresolvedCommitDescriptor value) {
				return value.toString();
			}
		};
	}
}

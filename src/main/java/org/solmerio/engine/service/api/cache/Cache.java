package org.solmerio.engine.service.api.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;

/** Marks a response as cacheable by clients for maxAge seconds, revalidated by an ETag made of the contributors' fragments. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Cache {

	/** The seconds a client may keep the response. */
	int maxAge();

	/** The contributors of the ETag. */
	Class<? extends IETagContributor>[] eTagContributors() default {};
}

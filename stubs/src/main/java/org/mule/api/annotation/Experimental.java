/*
 * Stand-in for the host runtime's annotation of the same name, written from this library's use of it.
 */
package org.mule.api.annotation;

import java.lang.annotation.Documented;

/**
 * Marks an API that may still change.
 */
@Documented
public @interface Experimental {
}

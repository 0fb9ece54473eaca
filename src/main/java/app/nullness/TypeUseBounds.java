/*
 * Declares a runtime-retained type-use annotation limited to explicitly written lower and upper
 * bounds; it carries the RepeatableFor meta-annotation naming NullLiteralQualifier and the
 * UseLocations meta-annotation listing the allowed locations.
 */
package app.nullness;

import meta.RepeatableFor;
import qualifiers.UseLocations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.TypeUseLocation;

/**
 * A type qualifier for explicitly written lower and upper bounds.
 *
 */
@RepeatableFor(NullLiteralQualifier.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@UseLocations({
        TypeUseLocation.EXPLICIT_LOWER_BOUND,
        TypeUseLocation.EXPLICIT_UPPER_BOUND
})
public @interface TypeUseBounds {}

package app.nullness;

import qualifiers.UseLocations;
import qualifiers.QualifierMarker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.TypeUseLocation;

/**
 * A type qualifier that may only appear in a method's receiver or return type.
 *
 */
@QualifierMarker
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@UseLocations({
    // Restricts the qualifier to a method's receiver and return type; any other use site is
    // rejected.
    TypeUseLocation.RECEIVER,
    TypeUseLocation.RETURN
})
public @interface ReceiverReturnQualifier {}

package app.nullness;

import org.checkerframework.framework.qual.QualifierForLiterals;
import meta.RepeatableFor;
import org.checkerframework.framework.qual.DefaultFor;
import annotations.Flag;
import meta.Tagged;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.LiteralKind;
import org.checkerframework.framework.qual.TypeUseLocation;

/**
 * A type qualifier that should be used on the null literal.
 *
 */
@QualifierForLiterals(LiteralKind.NULL)
@Flag
@Tagged
@RepeatableFor({})
@DefaultFor(TypeUseLocation.LOWER_BOUND)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface NullLiteralQualifier {}

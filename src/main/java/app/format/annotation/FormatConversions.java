package app.format.annotation;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.checker.formatter.qual.ConversionCategory;

/**
 * Type qualifier carrying a list of conversion categories.
 *
 */
@Documented
@Target({ElementType.TYPE_PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@SubtypeOf(FormatQualifier.class)
public @interface FormatConversions {

    /**
     * The conversion categories.
     *
     * @return conversion categories
     */
    ConversionCategory[] value();
}

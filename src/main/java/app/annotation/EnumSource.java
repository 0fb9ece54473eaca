/*
 * Class-retained type annotation whose required value names an enum class; reflection cannot read
 * it at runtime.
 */
package app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface EnumSource {
    Class<? extends Enum<?>> value();
}

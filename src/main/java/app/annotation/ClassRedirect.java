package app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Redirect method to another.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface ClassRedirect {
    /**
     * The target class which will implement method.
     *
     * @return class has method.
     */
    Class<?> ofClass() default Void.class;

    /**
     * The method which should be override.
     *
     * @return the method which would be implement.
     */
    String callMethod() default "";
}

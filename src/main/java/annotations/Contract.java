/*
 * Annotation placed on methods and constructors that records whether they are pure, what they
 * mutate, and a contract string; it stays in class files but is not visible at runtime.
 */
package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Contract {

    boolean pure() default false;

    @RawString
    String mutates() default "";

    @RawString
    String value() default "";
}

/*
 * Type-use annotation that carries a long range as two required bounds, kept in class files only.
 */
package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE_USE})
public @interface Range {
    // Both bounds have no default, so every use must give from and to.
    long from();
    long to();
}

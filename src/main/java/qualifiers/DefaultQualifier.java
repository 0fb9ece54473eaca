/*
 * Type qualifier for type uses and type parameters, visible at runtime, with an empty
 * RepeatableFor list and the Flag and Tagged meta-annotations.
 */
package qualifiers;

import annotations.Flag;
import meta.RepeatableFor;
import meta.Tagged;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Flag
@RepeatableFor({})
@Retention(RetentionPolicy.RUNTIME)
@Tagged
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface DefaultQualifier {
}

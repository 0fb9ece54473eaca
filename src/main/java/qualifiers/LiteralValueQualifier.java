/*
 * Type qualifier for type uses and type parameters that is kept at runtime. Its LiteralKinds
 * meta-annotation lists integer, long, float, double and boolean literals, and it names
 * UnknownQualifier in RepeatableFor.
 */
package qualifiers;

import meta.LiteralKinds;
import meta.RepeatableFor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.LiteralKind;

@Documented
@LiteralKinds({LiteralKind.INT, LiteralKind.LONG, LiteralKind.FLOAT, LiteralKind.DOUBLE, LiteralKind.BOOLEAN})
@RepeatableFor(UnknownQualifier.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface LiteralValueQualifier {
}

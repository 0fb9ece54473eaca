/*
 * Runtime-visible marker annotation with no elements, allowed on fields and on types, so it can be
 * read by reflection.
 */
package com.melnovio.common.api.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Storable {

}

/*
 * Declares a javax.inject scope annotation named for activity lifetimes.
 */
package app.di;

import javax.inject.Scope;

@Scope
public @interface ActivityScope {
}

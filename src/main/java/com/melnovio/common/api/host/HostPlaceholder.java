/*
 * An empty class with no fields and no methods.
 */
package com.melnovio.common.api.host;

public class HostPlaceholder {
}

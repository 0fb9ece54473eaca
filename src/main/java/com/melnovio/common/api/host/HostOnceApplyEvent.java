/*
 * Declares an empty class with no fields or methods.
 */
package com.melnovio.common.api.host;

public class HostOnceApplyEvent {
}

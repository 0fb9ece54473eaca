package com.melnovio.common.user;

/**
 * User information renewed successfully
 */
public class ProfileRefreshEvent {
}

/*
 * Empty EventBus markers that UserManager posts on login success and on logout.
 */
package com.melnovio.common.user;

public class UserEvents {

    /**
     * Login success event
     */
    public static class LoginSuccessEvent {
    }

    public static class LogoutEvent {
    }
}

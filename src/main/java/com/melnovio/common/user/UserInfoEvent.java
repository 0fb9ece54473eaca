/*
 * Carries a UserInfo over the EventBus; UserManager posts it with null after clearing user data.
 */
package com.melnovio.common.user;

import androidx.annotation.Nullable;

import com.melnovio.common.user.entity.UserInfo;

public class UserInfoEvent {

    @Nullable
    public final UserInfo userInfo;

    public UserInfoEvent(@Nullable UserInfo info) {
        userInfo = info;
    }
}

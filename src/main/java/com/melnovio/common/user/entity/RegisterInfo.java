package com.melnovio.common.user.entity;

import com.melnovio.common.api.base.BaseResponse;

/**
 * The answer to a device registration: the account the server created for this device.
 */
public class RegisterInfo extends BaseResponse {
    public String username;
    public String password;
}

package com.melnovio.common.user.entity;

import com.melnovio.common.api.base.BaseResponse;

/**
 * The answer to an email check, verification or password-reset request.
 */
public class VerifyEmailInfo extends BaseResponse {
}

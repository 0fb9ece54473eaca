/*
 * Response model carrying a greeting and a list of suggested question and answer pairs, plus a
 * dlMs value that defaults to zero.
 */
package com.melnovio.common.app;

import androidx.annotation.Keep;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

import model.ApiModel;

@Keep
public class QAResponse extends BaseResponse implements ApiModel {
    public String greeting;
    public List<Model> suggest_questions;
    public long dlMs = 0;

    @Keep
    public static final class Model implements ApiModel {
        public String answer;
        public String question;
    }
}

/*
 * Replaces BackHomeScene with a version whose three show entry points return false at once, so
 * nothing is built, reported or shown. Its waterfall, preload, clear and count behave as in the
 * parent.
 */
package com.melnovio.common.ad.scene;

import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.ad.patch.AdTimeoutScheduler;

public class NoopBackHomeScene extends BackHomeScene {

    public NoopBackHomeScene(AdTimeoutScheduler timeoutScheduler) {

        super(timeoutScheduler);
    }

    @Override
    public boolean showForResultBack(RequestContext context, AdRequestInfo adRequest) {

        return false;
    }

    @Override
    public boolean showForRegionList(RequestContext context, String scene, String from_page) {

        return false;
    }

    @Override
    public boolean showForWebBack(RequestContext context, String scene, String from_page) {

        return false;
    }
}

/*
 * Small holder classes that pass an ad source and related request data around as one object.
 * BaseAdHolder pairs a source with a splash flag and an optional scene, and it is package-private,
 * so code outside the package uses its public subclasses. Each subclass adds at most a few fields.
 * AdLoadParams and FlagHolder stand alone and do not extend BaseAdHolder.
 */
package com.melnovio.common.ad;

import androidx.annotation.Nullable;

import com.melnovio.common.ad.entity.AdsInfo;

public class AdHolders {

    /**
     * Constructor arguments come in the order scene, placement, type, payload, priority, which
     * differs from the field order, so swapped strings compile silently.
     */
    public static class AdLoadParams {
        public final String scene;
        public final String placement;
        public final String type;
        public final int priority;
        public final Object payload;
        /**
         * Starts false and is the only field callers can change after construction.
         */
        public boolean used = false;

        public AdLoadParams(String scene, String placement, String type, Object payload, int priority) {
            this.type = type;
            this.payload = payload;
            this.placement = placement;
            this.scene = scene;
            this.priority = priority;
        }
    }

    /**
     * Mutable boolean box that code can share and flip in place.
     */
    public static class FlagHolder {
        public boolean enabled;

        public FlagHolder(boolean enabled) {
            this.enabled = enabled;
        }
    }


    public static class LoaderHolder extends BaseAdHolder {
        public AdUnit loader;

        public LoaderHolder(AdsInfo.AdListBean.AdSourceBean source, boolean splash, AdUnit loader) {
            super(source, splash);
            this.loader = loader;
        }
    }

    /**
     * Only the scene constructor sets scene. The boolean constructor leaves it null.
     */
    static class BaseAdHolder {
        public AdsInfo.AdListBean.AdSourceBean source;
        public boolean splash;
        public String scene;

        public BaseAdHolder(AdsInfo.AdListBean.AdSourceBean source, boolean splash) {
            this.source = source;
            this.splash = splash;
        }

        public BaseAdHolder(AdsInfo.AdListBean.AdSourceBean source, String scene) {
            this.source = source;
            this.scene = scene;
            // Splash is true only when scene is exactly "splash". equals is called on the
            // constant, so a null scene gives false instead of throwing.
            this.splash = AdConstants.TYPE_SPLASH.equals(scene);
        }

    }

    public static class PlainHolder extends BaseAdHolder {
        public PlainHolder(AdsInfo.AdListBean.AdSourceBean source, boolean splash) {
            super(source, splash);
        }
    }

    public static class RequestHolder extends BaseAdHolder {
        public final String tag;
        public final boolean forceLoad;
        public final String requestId;

        /**
         * Delegates with forceLoad set to false.
         */
        public RequestHolder(AdsInfo.AdListBean.AdSourceBean source, boolean splash, @Nullable AdRequestInfo loadParam) {
            this(source, splash, false, loadParam);
        }

        public RequestHolder(AdsInfo.AdListBean.AdSourceBean source, boolean splash, boolean forceLoad, @Nullable AdRequestInfo loadParam) {
            super(source, splash);
            // With no request info, both tag and requestId stay null; tag takes the request's
            // placement.
            this.tag = loadParam == null ? null : loadParam.getPlacement();
            this.requestId = loadParam != null ? loadParam.getRequestId() : null;
            this.forceLoad = forceLoad;
        }
    }

    public static class ExtraHolder extends BaseAdHolder {
        public String extra;

        public ExtraHolder(AdsInfo.AdListBean.AdSourceBean source, boolean splash, String extra) {
            super(source, splash);
            this.extra = extra;
        }
    }

    public static class SceneHolder extends BaseAdHolder {

        public SceneHolder(AdsInfo.AdListBean.AdSourceBean source, boolean splash) {
            super(source, splash);
        }

        /**
         * Lets a caller derive the splash flag from the scene rather than pass it.
         */
        public SceneHolder(AdsInfo.AdListBean.AdSourceBean source, String scene) {
            super(source, scene);
        }
    }

    public static class BasicHolder extends BaseAdHolder {
        public BasicHolder(AdsInfo.AdListBean.AdSourceBean source, boolean splash) {
            super(source, splash);
        }
    }
}

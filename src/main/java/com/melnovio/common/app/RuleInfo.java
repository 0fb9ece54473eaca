/*
 * Response model holding three rule groups, app, domain and process, each split into direct, proxy
 * and reject lists. The outer class only extends BaseResponse, while each nested bean also
 * implements ApiModel. Every getter returns the stored reference, so a group or list that was
 * never assigned stays null.
 */
package com.melnovio.common.app;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

import model.ApiModel;

public class RuleInfo extends BaseResponse {

    private AppBean app;
    private DomainBean domain;
    private ProcessBean process;

    public AppBean getApp() {
        return app;
    }

    public DomainBean getDomain() {
        return domain;
    }

    public ProcessBean getProcess() {
        return process;
    }

    public void setApp(AppBean app) {
        this.app = app;
    }

    public void setDomain(DomainBean domain) {
        this.domain = domain;
    }

    public void setProcess(ProcessBean process) {
        this.process = process;
    }

    /**
     * Only this group types its direct list as strings; every other list here and in the sibling
     * beans is a wildcard list with no fixed element type.
     */
    public static class AppBean implements ApiModel {

        private List<String> direct;
        private List<?> proxy;
        private List<?> reject;

        public List<String> getDirect() {
            return direct;
        }

        public List<?> getProxy() {
            return proxy;
        }

        public List<?> getReject() {
            return reject;
        }

        public void setDirect(List<String> direct) {
            this.direct = direct;
        }

        public void setProxy(List<?> proxy) {
            this.proxy = proxy;
        }

        public void setReject(List<?> reject) {
            this.reject = reject;
        }
    }

    /**
     * Same three-list shape as AppBean, with every list a wildcard list.
     */
    public static class DomainBean implements ApiModel{

        private List<?> direct;
        private List<?> proxy;
        private List<?> reject;

        public List<?> getDirect() {
            return direct;
        }

        public List<?> getProxy() {
            return proxy;
        }

        public List<?> getReject() {
            return reject;
        }

        public void setDirect(List<?> direct) {
            this.direct = direct;
        }

        public void setProxy(List<?> proxy) {
            this.proxy = proxy;
        }

        public void setReject(List<?> reject) {
            this.reject = reject;
        }
    }

    /**
     * Same shape as DomainBean; the setters replace the whole list reference rather than copying
     * elements.
     */
    public static class ProcessBean  implements ApiModel{

        private List<?> direct;
        private List<?> proxy;
        private List<?> reject;

        public List<?> getDirect() {
            return direct;
        }

        public List<?> getProxy() {
            return proxy;
        }

        public List<?> getReject() {
            return reject;
        }

        public void setDirect(List<?> direct) {
            this.direct = direct;
        }

        public void setProxy(List<?> proxy) {
            this.proxy = proxy;
        }

        public void setReject(List<?> reject) {
            this.reject = reject;
        }
    }
}

// Stand-in for the Clash service's hook registry (not served).
package com.github.kr328.clash.service.expose;

public final class ServiceProviders {
    private static final ServiceProviders INSTANCE = new ServiceProviders();

    private volatile ServiceProvider provider;

    public static ServiceProviders getInstance() {
        return INSTANCE;
    }

    public void setProvider(ServiceProvider provider) {
        this.provider = provider;
    }

    public ServiceProvider getProvider() {
        return provider;
    }
}

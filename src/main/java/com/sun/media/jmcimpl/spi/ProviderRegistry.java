package com.sun.media.jmcimpl.spi;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The providers of one service type, found through java.util.ServiceLoader in the order that
 * META-INF/services lists them. They are loaded once.
 */
public class ProviderRegistry<T> {

    private final Class<T> service;
    private final List<T> providers = new ArrayList<T>();

    public ProviderRegistry(Class<T> service) {
        this.service = service;
        // Providers are instantiated here, once, with the loader of this class rather than the
        // thread's context loader.
        for (T provider : ServiceLoader.load(service, ProviderRegistry.class.getClassLoader())) {
            providers.add(provider);
        }
    }

    @SuppressWarnings("unchecked")
    public T[] getProviderArray() {
        // Array.newInstance gives an array whose runtime type really is T[]; each call returns a
        // new array.
        return providers.toArray((T[]) Array.newInstance(service, providers.size()));
    }

    public Iterator<T> getProviders() {
        return providers.iterator();
    }
}

package com.prisaza.dm.android.location;

import com.prisaza.dm.android.location.exception.KeyAlreadyUsedException;
import com.prisaza.dm.android.location.exception.KeyNotFoundException;
import com.prisaza.dm.android.location.exception.ProviderNotCreatedException;
import com.prisaza.dm.android.location.exception.ProviderNotFoundException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for instantiating LocationProviders. Use this when you need an instance of
 * something implementing  LocationProvider
 */
public class LocationProviderFactory {
    /**
     * Single shared factory; registrations made through instance are visible to every caller.
     */
    public static final LocationProviderFactory instance = new LocationProviderFactory();
    public static final String DEFAULT_PROVIDER = "default";
    /**
     * Builders used by create(key); setProvider with a builder overwrites any earlier builder for
     * the same key.
     */
    private Map<String, LocationProviderBuilder> builderMap = new HashMap<>();
    /**
     * Classes used by create(key, useForced); a key can be registered here only once.
     */
    private Map<String, Class<? extends LocationProvider>> providerClassMap = new HashMap<>();


    private LocationProviderFactory() {
        providerClassMap.clear();
    }

    /**
     * Creates a LocationProvider via the corresponded builder linked to the given key
     *
     * @param key Provider key.
     * @return Instance of implementing LocationProvider
     */
    public LocationProvider create(String key) {
        // Throws NullPointerException when no builder is registered for key, because get returns
        // null.
        return builderMap.get(key).create();
    }

    /**
     * Creates a LocationProvider by the given key
     *
     * @param key       Key referencing the provider class registered via setProvider(key, class).
     * @param useForced Not used
     * @return Instance of implementing LocationProvider
     */
    public LocationProvider create(String key, boolean useForced) {

        // An unknown key and a key registered with a null class give two different exceptions.
        if (!providerClassMap.containsKey(key)) {
            throw new KeyNotFoundException();
        }

        Class<? extends LocationProvider> providerClass = providerClassMap.get(key);
        if (providerClass == null) {
            throw new ProviderNotFoundException(key);
        }

        // Needs a public no-argument constructor; every reflection failure is reported as
        // ProviderNotCreatedException without its cause.
        try {
            Constructor<? extends LocationProvider> constructor = providerClass.getConstructor();
            return constructor.newInstance();

        } catch (NoSuchMethodException e) {
            throw new ProviderNotCreatedException(key);
        } catch (IllegalAccessException e) {
            throw new ProviderNotCreatedException(key);
        } catch (InstantiationException e) {
            throw new ProviderNotCreatedException(key);
        } catch (InvocationTargetException e) {
            throw new ProviderNotCreatedException(key);
        }
    }

    /**
     * Set the builder instance linked to the given key
     * @param key The key used to link to the builder.
     * @param builder Instance of a LocationProviderBuilder
     */
    public void setProvider(String key, LocationProviderBuilder builder) {
        builderMap.put(key, builder);
    }

    /**
     * Rejects a duplicate key with KeyAlreadyUsedException instead of replacing it; this map is
     * separate from the builder map.
     */
    public void setProvider(String key, Class<? extends LocationProvider> provider) {

        if (providerClassMap.containsKey(key)) {
            throw new KeyAlreadyUsedException();
        }
        providerClassMap.put(key, provider);
    }
}

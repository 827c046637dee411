/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.cei;

import com.dalretec.policy.assertion.ext.ServiceFinder;

/** Binds an interface that the console calls to its implementation on the gateway. */
public abstract class CustomExtensionInterfaceBinding<T> {
    private static ServiceFinder serviceFinder;
    private final Class<T> interfaceClass;
    private final T implementation;

    protected CustomExtensionInterfaceBinding(Class<T> interfaceClass, T implementation) {
        this.interfaceClass = interfaceClass;
        this.implementation = implementation;
    }

    protected static ServiceFinder getServiceFinder() {
        return serviceFinder;
    }

    /** Set by the host before it creates a binding. */
    public static void setServiceFinder(ServiceFinder finder) {
        serviceFinder = finder;
    }

    public Class<T> getInterfaceClass() {
        return interfaceClass;
    }

    public T getImplementation() {
        return implementation;
    }
}

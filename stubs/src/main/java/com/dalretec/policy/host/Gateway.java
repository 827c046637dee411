/* Stand-in for the gateway and its console (the host cannot be had here): loads the plug-in's module through its
 * descriptor, serves it the key-value store, runs its server assertion and hands the console its extension interface. */
package com.dalretec.policy.host;

import com.dalretec.policy.assertion.ext.CustomAssertion;
import com.dalretec.policy.assertion.ext.ServiceFinder;
import com.dalretec.policy.assertion.ext.ServiceInvocation;
import com.dalretec.policy.assertion.ext.cei.CustomExtensionInterfaceBinding;
import com.dalretec.policy.assertion.ext.cei.CustomExtensionInterfaceFinder;
import com.dalretec.policy.assertion.ext.cei.UsesConsoleContext;
import com.dalretec.policy.assertion.ext.store.KeyValueStoreServices;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Gateway implements ServiceFinder {
    private final FileKeyValueStore store;
    private final Properties descriptor = new Properties();
    private final CustomExtensionInterfaceBinding<?> binding;

    public Gateway(Path storeDirectory) throws Exception {
        store = new FileKeyValueStore(storeDirectory);
        try (InputStream in = Gateway.class.getResourceAsStream("/custom_assertions.properties")) {
            descriptor.load(in);
        }
        callModuleManager("onLoad");
        CustomExtensionInterfaceBinding.setServiceFinder(this);
        binding = (CustomExtensionInterfaceBinding<?>) newInstance("extension.interface.binding.class");
    }

    @Override
    public <T> T lookupService(Class<T> serviceClass) {
        KeyValueStoreServices services = () -> store;
        return serviceClass == KeyValueStoreServices.class ? serviceClass.cast(services) : null;
    }

    public FileKeyValueStore getStore() {
        return store;
    }

    /** @return a new instance of the class that the module descriptor names under the key */
    public Object newInstance(String descriptorKey) throws ReflectiveOperationException {
        Object instance = Class.forName(descriptor.getProperty(descriptorKey)).getConstructor().newInstance();
        if (instance instanceof UsesConsoleContext) ((UsesConsoleContext) instance).setConsoleContextUsed(consoleContext());
        return instance;
    }

    /** @return the module's server assertion, set up for the assertion as a policy holds it */
    public ServiceInvocation serverAssertion(CustomAssertion assertion) throws ReflectiveOperationException {
        ServiceInvocation invocation = (ServiceInvocation) newInstance("server.class");
        invocation.setCustomAssertion(assertion);
        return invocation;
    }

    /** @return the console context, which finds the extension interface of this gateway */
    public Map<String, Object> consoleContext() {
        CustomExtensionInterfaceFinder finder = new CustomExtensionInterfaceFinder() {
            public <T> T getExtensionInterface(Class<T> interfaceClass) {
                return interfaceClass == binding.getInterfaceClass() ? interfaceClass.cast(binding.getImplementation()) : null;
            }
        };
        Map<String, Object> context = new HashMap<>();
        context.put(CustomExtensionInterfaceFinder.CONSOLE_CONTEXT_KEY, finder);
        return context;
    }

    public void unload() throws Exception {
        callModuleManager("onUnload");
    }

    private void callModuleManager(String method) throws Exception {
        try {
            Class.forName(descriptor.getProperty("module.manager.class")).getMethod(method, ServiceFinder.class).invoke(null, this);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}

package com.welrario.shade.com.alibaba.ververica.connectors.common.errorcode;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/** Builds error code instances from interfaces. */
public class ErrorFactory {

    /**
     * Returns a proxy of the interface whose methods answer with a message made of the method
     * name and its arguments, e.g. {@code "tableNotFound: [t1]"}.
     */
    public static <T> T createProxy(Class<T> errorCodeInterface) {
        Object proxy =
                Proxy.newProxyInstance(
                        errorCodeInterface.getClassLoader(),
                        new Class<?>[] {errorCodeInterface},
                        (self, method, args) -> answer(errorCodeInterface, self, method, args));
        return errorCodeInterface.cast(proxy);
    }

    private static Object answer(Class<?> type, Object self, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            // equals, hashCode and toString keep their usual meaning for the proxy itself.
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    return "ErrorCode proxy of " + type.getName();
            }
        }
        return args == null
                ? method.getName()
                : method.getName() + ": " + Arrays.toString(args);
    }
}

/*
 * Keeps a process-wide table from hookup names to reflected static methods that take a Request and
 * an Object, and calls them by name. Registration looks the method up by name on a given class.
 * callHookup invokes it with no receiver and returns its result, or null when nothing is
 * registered or the call fails. A LongRunningError thrown by the hookup is passed on to the
 * caller, while other failures go to ExceptionHandler.
 */
package com.other;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class HookupManager {
    private static HookupManager instance;
    private Hashtable hookups;
    static Class requestClass;
    static Class objectClass;
    static Class longRunningErrorClass;
    
    private HookupManager() {
        this.hookups = new Hashtable();
    }
    
    /**
     * Creates the single instance the first time it is asked for.
     */
    public static HookupManager getInstance() {
        if (HookupManager.instance == null) {
            HookupManager.instance = new HookupManager();
        }
        return HookupManager.instance;
    }
    
    public void addHookup(final String name, final Method theMethod) {
        this.hookups.put(name, theMethod);
    }
    
    /**
     * Needs a public method named methodName whose parameters are exactly (Request, Object). If
     * none exists, the failure is handled and nothing is registered.
     */
    public void addHookup(final String name, final Class theClass, final String methodName) {
        if (HookupManager.requestClass == null) {
            HookupManager.requestClass = loadClass("com.other.Request");
        }
        if (HookupManager.objectClass == null) {
            HookupManager.objectClass = loadClass("java.lang.Object");
        }
        try {
            this.addHookup(name, theClass.getMethod(methodName, HookupManager.requestClass, HookupManager.objectClass));
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }
    
    public Object callHookup(final String name, final Request requestObj, final Object argumentObj) {
        final Method calledMethod = (Method)this.hookups.get(name);
        if (calledMethod != null) {
            try {
                // The null receiver means the registered method must be static.
                return calledMethod.invoke(null, new Object[] { requestObj, argumentObj });
            }
            catch (InvocationTargetException e) {
                // The exception's class must equal LongRunningError exactly, so subclasses are
                // handled like any other error.
                if (e.getTargetException().getClass().equals((HookupManager.longRunningErrorClass == null) ? (HookupManager.longRunningErrorClass = loadClass("com.other.LongRunningError")) : HookupManager.longRunningErrorClass)) {
                    throw (LongRunningError)e.getTargetException();
                }
                ExceptionHandler.handleException(e);
            }
            catch (Exception e2) {
                ExceptionHandler.handleException(e2);
            }
        }
        return null;
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, which callers need not declare.
     */
    static Class loadClass(final String className) {
        Class theClass = null;
        try {
            theClass = Class.forName(className);
        }
        catch (ClassNotFoundException noClass) {
            throw new NoClassDefFoundError(noClass.getMessage());
        }
        return theClass;
    }
}

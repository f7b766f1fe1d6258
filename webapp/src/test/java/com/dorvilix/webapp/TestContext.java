/*
 * Serves both ServletContext and ServletConfig through one dynamic proxy whose calls all land in
 * invoke. The code under test therefore sees a servlet context backed by the public maps, log list
 * and root folder, which tests fill and read directly. Any method not handled by name throws
 * UnsupportedOperationException, so an unexpected container call fails the test with that method's
 * name.
 */
package com.dorvilix.webapp;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A ServletContext (and ServletConfig) of the tests' own, as the managers use it: init parameters,
 * attributes, real paths under a folder, and a log.
 */
public class TestContext implements InvocationHandler {

    public final Map<String, String> params = new Hashtable<String, String>();
    public final Map<String, Object> attributes = new Hashtable<String, Object>();
    public final List<String> log = Collections.synchronizedList(new LinkedList<String>());
    public final File root;
    /**
     * One proxy implements both interfaces; context() and config() cast the same object two ways,
     * so getServletContext on the config returns the context itself.
     */
    protected final Object m_proxy;

    public TestContext(File root) {
        this.root = root;
        m_proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ServletContext.class, ServletConfig.class}, this);
    }

    public ServletContext context() {
        return (ServletContext) m_proxy;
    }

    public ServletConfig config() {
        return (ServletConfig) m_proxy;
    }

    /**
     * Dispatches on the method name only, so every overload with that name takes the same branch;
     * log(String, Throwable), for one, keeps only its message.
     */
    public Object invoke(Object proxy, Method method, Object[] args) {
        String strName = method.getName();
        if (strName.equals("getInitParameter"))
            return params.get(args[0]);
        if (strName.equals("getAttribute"))
            return attributes.get(args[0]);
        if (strName.equals("setAttribute"))
            return attributes.put((String) args[0], args[1]);
        // Resolves against root; for example, "/WEB-INF/x.xml" under root /tmp/a gives
        // /tmp/a/WEB-INF/x.xml.
        if (strName.equals("getRealPath"))
            return new File(root, (String) args[0]).getPath();
        if (strName.equals("log")) {
            log.add((String) args[0]);
            return null;
        }
        if (strName.equals("getServletContext"))
            return proxy;
        // hashCode and equals go by identity, so the proxy can serve as a hash key without
        // reaching the branches above.
        if (strName.equals("hashCode"))
            return System.identityHashCode(proxy);
        if (strName.equals("equals"))
            return proxy == args[0];
        if (strName.equals("toString"))
            return "TestContext " + root;
        throw new UnsupportedOperationException(strName);
    }
}

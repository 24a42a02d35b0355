package com.bralevo.jpa.core;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The container's part for the JTA tests (named in src/test/resources/jndi.properties): one
 * in-memory name space where a test binds its transaction manager and the provider binds its
 * connections.
 */
public final class LocalNamingContextFactory implements InitialContextFactory {

    static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        return new InitialContext(true) {
            @Override
            public Object lookup(String name) throws NamingException {
                Object bound = BINDINGS.get(name);
                if (bound == null) {
                    throw new NameNotFoundException(name);
                }
                return bound;
            }

            @Override
            public void rebind(String name, Object obj) {
                BINDINGS.put(name, obj);
            }
        };
    }
}

package com.bralevo.jpa.core.shop;

/**
 * The default listener of unit core-test, named in META-INF/orm.xml; it is called for every
 * entity of the unit and records only the customers' events.
 */
public class DefaultListener {

    public void prePersist(Object entity) {
        if (entity instanceof Customer) {
            CustomerListener.EVENTS.add("default:prePersist");
        }
    }

    public void postRemove(Object entity) {
        if (entity instanceof Customer) {
            CustomerListener.EVENTS.add("default:postRemove");
        }
    }
}

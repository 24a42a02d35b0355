/*
 * Describes one entity listener class by name, with an optional description and, for each of seven
 * lifecycle events, the callback method to run. Each event slot holds a CallbackDesc that names a
 * method, and a null slot means the listener has nothing for that event. Setters fill the slots
 * one by one, and hasCallbacks reports whether any slot is set at all.
 */
package com.bralevo.jpa.metadata;

import java.io.Serializable;

public class EntityListener implements Serializable {
    private static final long serialVersionUID = 5364448369843692667L;
    private String className;
    private String description;

    private CallbackDesc prePersist;
    private CallbackDesc postPersist;
    private CallbackDesc preRemove;
    private CallbackDesc postRemove;
    private CallbackDesc preUpdate;
    private CallbackDesc postUpdate;
    private CallbackDesc postLoad;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Names one callback method and nothing more; the name is fixed at construction, so changing a
     * callback means setting a new CallbackDesc on the listener.
     */
    public static class CallbackDesc implements Serializable {
        private final String methodName;

        public CallbackDesc(String methodName) {
            this.methodName = methodName;
        }

        public String getMethodName() {
            return methodName;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CallbackDesc getPrePersist() {
        return prePersist;
    }

    public void setPrePersist(CallbackDesc prePersist) {
        this.prePersist = prePersist;
    }

    public CallbackDesc getPostPersist() {
        return postPersist;
    }

    public void setPostPersist(CallbackDesc postPersist) {
        this.postPersist = postPersist;
    }

    public CallbackDesc getPreRemove() {
        return preRemove;
    }

    public void setPreRemove(CallbackDesc preRemove) {
        this.preRemove = preRemove;
    }

    public CallbackDesc getPostRemove() {
        return postRemove;
    }

    public void setPostRemove(CallbackDesc postRemove) {
        this.postRemove = postRemove;
    }

    public CallbackDesc getPreUpdate() {
        return preUpdate;
    }

    public void setPreUpdate(CallbackDesc preUpdate) {
        this.preUpdate = preUpdate;
    }

    public CallbackDesc getPostUpdate() {
        return postUpdate;
    }

    public void setPostUpdate(CallbackDesc postUpdate) {
        this.postUpdate = postUpdate;
    }

    public CallbackDesc getPostLoad() {
        return postLoad;
    }

    public void setPostLoad(CallbackDesc postLoad) {
        this.postLoad = postLoad;
    }

    /**
     * True as soon as any one of the seven event slots is non-null; a listener with every slot
     * null, such as a freshly built one, yields false.
     */
    public boolean hasCallbacks() {
        return
                postLoad != null ||
                        preRemove != null ||
                        postRemove != null ||
                        preUpdate != null ||
                        postUpdate != null ||
                        prePersist != null ||
                        postPersist != null;
    }
}

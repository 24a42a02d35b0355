package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.StateManager;
import com.bralevo.jpa.enhancer.prototype.DontCopy;
import com.bralevo.jpa.enhancer.prototype.InjectionHandler;
import com.bralevo.jpa.enhancer.prototype.RenameFrom;

/**
 * Skeletal prototype supplying the members for top level entities of a
 * class hierarchy, such as the state manager and interception state.
 */
public class TopLevelPersistenceCapablePrototype {

    /** A top level class has no inherited managed attributes. */
    public static int _vjpaGetInheritedManagedAttributeCount() {
        return 0;
    }

    /** Get the managed attribute count. For TopLevel this is zero. */
    @DontCopy
    public static int _vjpaGetManagedAttributeCount() {
        return 0;
    }

    /** Get and set the state manager. */
    public final StateManager _vjpaGetStateManager() {
        return _vjpaStateManager;
    }

    public final void _vjpaSetStateManager(StateManager stateManager) {
        _vjpaStateManager = stateManager;
    }

    /** Get and set the interception state. */
    public final byte _vjpaGetIntercept() {
        return _vjpaIntercept;
    }

    public final void _vjpaSetIntercept(byte intercept) {
        _vjpaIntercept = intercept;
    }

    /** The VersionAnnotationHandler injects implementations of these two methods. */
    @InjectionHandler(VersionAnnotationHandler.Setter.class)
    public void _vjpaSetVersion(int version) {
    }

    @InjectionHandler(VersionAnnotationHandler.Getter.class)
    public int _vjpaGetVersion() {
        return 0;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy comes from the entity's renamed clone body or Object.clone, so its fields start
        // as copies of this instance's.
        PersistenceCapable pc = (PersistenceCapable)_vjpaOriginalClone();
        StateManager sm = null;
        if (_vjpaStateManager != null) {
            // The copy gets the state manager from preClone, or null when this instance is
            // unmanaged, instead of the reference copied with the fields.
            sm = _vjpaStateManager.preClone();
        }
        pc._vjpaSetStateManager(sm);
        // Reset to the same 0 the field starts with, since the copied value belongs to this
        // instance.
        pc._vjpaSetIntercept((byte) 0);
        return pc;
    }

    @RenameFrom("clone")
    private Object _vjpaOriginalClone() throws CloneNotSupportedException {
        // Object.clone throws CloneNotSupportedException unless the class implements Cloneable.
        return super.clone();
    }

    /** The state manager for this instance. */
    protected StateManager _vjpaStateManager;

    /** The interception state, initialised to 0. */
    protected transient byte _vjpaIntercept = 0;

}

package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.core.DataCollector;
import com.bralevo.jpa.core.DataProvider;
import com.bralevo.jpa.core.ObjectFactory;
import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.VJpaEnhancerInfo;
import com.bralevo.jpa.enhancer.prototype.DontCopy;
import com.bralevo.jpa.enhancer.prototype.InjectionHandler;
import com.bralevo.jpa.enhancer.prototype.RemoveBodyIfMethodDeclared;
import com.bralevo.jpa.enhancer.prototype.RenameFrom;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Prototype whose members are used by the enhancer when enhancing entity
 * classes. It extends TopLevelPersistenceCapablePrototype, which supplies the
 * members for the top of an entity class hierarchy.
 */
@VJpaEnhancerInfo(version = 1)
public class PersistenceCapablePrototype extends TopLevelPersistenceCapablePrototype implements PersistenceCapable, ObjectFactory {

    /**
     * Computed once when the class initializes; the sum below reuses it instead of asking the
     * superclass on each call.
     */
    private static final int _vjpaInheritedAttributesCount = _vjpaGetInheritedManagedAttributeCount();

    public static int _vjpaGetManagedAttributeCount() {
        // Total is inherited plus declared; with 3 inherited and 2 declared attributes this
        // returns 5.
        return _vjpaInheritedAttributesCount + _vjpaGetDeclaredManagedAttributeCount();
    }

    public static int _vjpaGetInheritedManagedAttributeCount() {
        // Qualified with the superclass name because this class's own static
        // _vjpaGetManagedAttributeCount hides it; an unqualified call would resolve to this
        // class's method instead.
        return TopLevelPersistenceCapablePrototype._vjpaGetManagedAttributeCount();
    }

    /** Provides access to the marshaled meta data as a string. */
    @InjectionHandler(MarshalledMetadataInjector.class)
    public static String _vjpaGetMarshalledMetaData() {
        return null;
    }

    /** Returns the number of managed attributes for this specific class (not including inherited ones). */
    @InjectionHandler(AttributeInfoMethodInjector.DeclaredAttributeCount.class)
    private static int _vjpaGetDeclaredManagedAttributeCount() {
        return 0;
    }

    /** Constructs an instance of the class. */
    public Object _vjpaCreate() {
        // Delegates so both factory methods build instances the same way.
        return _vjpaNewInstance();
    }

    /** Write the managed attributes to the data collector. */
    @InjectionHandler(MarshalingInjector.Marshal.class)
    public void _vjpaMarshal(DataCollector collector) {
    }

    /** Read the managed attributes from the data provider. */
    @InjectionHandler(MarshalingInjector.Unmarshal.class)
    public void _vjpaUnmarshal(DataProvider provider) {
    }

    /** Sets a managed attribute by index. */
    @InjectionHandler(AttributeAccessMethodInjector.SetAttribute.class)
    public void _vjpaSetAttribute(int attributeIndex, Object value) {
    }

    /** Gets a managed attribute by index. */
    @InjectionHandler(AttributeAccessMethodInjector.GetAttribute.class)
    public Object _vjpaGetAttribute(int attributeIndex) {
        return null;
    }

    /** Constructs an instance of the class. */
    public PersistenceCapable _vjpaNewInstance() {
        return new PersistenceCapablePrototype();
    }

    @DontCopy
    public void _vjpaSetId(long id) {
    }

    @DontCopy
    public long _vjpaGetId() {
        return 0L;
    }

    // ================== java.io.Serializable stuff ==============

    /**
     * Notifies the state manager before serialization, then writes the
     * default fields and runs the entity's own writeObject body.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Unmanaged instances have no state manager and skip the notification; preSerialize runs
        // before any field is written.
        if (_vjpaStateManager != null) {
            _vjpaStateManager.preSerialize();
        }
        // Default fields go first, then the entity's own writeObject body, so anything that body
        // writes follows the default field data in the stream.
        _vjpaDefaultWriteObject(out);
        _vjpaOriginalWriteObject(out);
    }

    /**
     * Standard default serialization; its body is removed if a writeObject
     * method is already declared.
     */
    @RemoveBodyIfMethodDeclared("writeObject")
    private void _vjpaDefaultWriteObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Receives the body of the entity's original writeObject method.
     */
    @RenameFrom("writeObject")
    private void _vjpaOriginalWriteObject(ObjectOutputStream out) throws IOException {
    }
}

/*
 * Acts as the state manager of an entity that has left its entity manager, keeping a copy of its
 * per-attribute resolved flags, a timestamp, and attribute categories and names indexed by
 * absolute attribute number. Load, persist and remove throw, and the manager reports detached,
 * never inserted or removed, with no entity manager or datastore info. isLoaded finds the
 * attribute's index by name and answers from the resolved flags or the tracked collection's own
 * state. preClone gives a cloned entity its own manager with copied flags.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.tracked.TrackedCollection;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.spi.InternalEntityManager;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;
import com.bralevo.odbms.DatastoreInfo;

import java.io.Serializable;

import javax.persistence.spi.LoadState;

public class DetachedStateManager implements StateManager, Serializable {

	/** for Serialisation */
	private static final long serialVersionUID = 9170988927514416230L;

    final PersistenceCapable pc;
    boolean[] resolved;
    int timestamp;
    final boolean wasHollow;
    
    final AttributeMetaData.Category[] categories;
    final String[] attributeNames;

    DetachedStateManager(PersistenceCapable pc, boolean[] resolved,
            int timestamp, boolean wasHollow, AttributeMetaData.Category[] categories,
            String[] attributeNames) {
        this.pc = pc;
        // The flags are copied so that markDirty on this instance does not change the caller's
        // array, while categories and attributeNames are shared by reference.
        this.resolved = new boolean[resolved.length];
        System.arraycopy(resolved, 0, this.resolved, 0, resolved.length);
        this.timestamp = timestamp;
        this.wasHollow = wasHollow;
        this.categories = categories;
        this.attributeNames = attributeNames;
    }

	public void detach() {
		// can't detach again
	}

	public boolean isInserted() {
		return false;
	}

	public boolean isRemoved() {
		return false;
	}

	public boolean isDetached() {
		return true;
	}

	public boolean isHollow() {
		return wasHollow;
	}

	public void load() {
        throw new RuntimeException("internal error");
	}

    /**
     * Nothing is fetched from the datastore, so whatever value the entity already holds is handed
     * back as is.
     */
    public Object load(int absAttrNo, Object oldValue) {
        // it is OK to call load here, but actually we are returning the old value
        // unchanged.
        return oldValue;
    }

    public void markDirty(int absAttrNo) {
        // An attribute assigned while detached is flagged resolved, so isLoaded then reports it
        // LOADED.
        resolved[absAttrNo] = true;
    }

    public void persist() {
        throw new RuntimeException("internal error");
    }

    public StateManager preClone(PersistenceCapable pc) {
        // The clone gets its own copy of the flags and the current timestamp, but its cascade id
        // starts again at EMPTY_ID.
        DetachedStateManager detachedSM = new DetachedStateManager(pc, resolved,
            getTimestamp(), wasHollow, categories, attributeNames);
        return detachedSM;
    }

    public void preSerialize() {
    }

    public void remove() {
        throw new RuntimeException("internal error");
    }

	public boolean isResolved(int absAttrNo) {
		return resolved[absAttrNo];
	}

	public int getTimestamp() {
		return timestamp;
	}

	private int cascadeId = CascadeOperationIdentifier.EMPTY_ID;

	public int getCascadeId() {
		return cascadeId;
	}

	public void setCascadeId(int id) {
		cascadeId = id;
	}
	
	public DatastoreInfo getDatastoreInfo() {
        return null;
	}

	public InternalEntityManager getEntityManager() {
        return null;
	}

	public LoadState isLoaded(String attrName) {

		// This check comes before findAttribute, so a hollow entity answers NOT_LOADED even for an
		// unknown name instead of throwing.
		if (wasHollow) {
			// All attributes are NOT_LOADED in hollows
			return LoadState.NOT_LOADED;
		}

		// The index is used in categories, resolved and _vjpaGetAttribute alike, so all three must
		// be ordered by absolute attribute number.
		int idx = findAttribute(attrName);
		switch (categories[idx]) {
		case SINGLE_REFERENCE:
		case ARRAY_REFERENCES:
			// for these cases the resolved flags tell whether the attribute is loaded
			return resolved[idx] ? LoadState.LOADED : LoadState.NOT_LOADED;
			
		case COLLECTION_REFERENCES:
		case MAP_PRIMITIVE_REFERENCE:
		case MAP_REFERENCE_PRIMITIVE:
		case MAP_REFERENCE_REFERENCE:

			// If the attribute is a TrackedCollection we first check if it is resolved
			Object o = pc._vjpaGetAttribute(idx);
			if(o instanceof TrackedCollection) {
				return ((TrackedCollection)o).isResolved() ? LoadState.LOADED : LoadState.NOT_LOADED;
			}
			
			// otherwise we assume it is already resolved
			return LoadState.LOADED;
		
		default:
			// all other attributes are LOADED in a DetachedStateManager
			return LoadState.LOADED;
		}
	}

	private int findAttribute(String attrName) {
		// This is a linear search where the first equal name wins, and an unknown name ends in
		// IllegalArgumentException.
		for (int i = 0; i < attributeNames.length; i++) {
			if (attributeNames[i].equals(attrName)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Attribute named '" + attrName + "' does not exist.");
	}
}

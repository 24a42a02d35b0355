/*
 * Holds the settings of one relationship attribute: target entity, cascade types, fetch mode,
 * optional flag, mappedBy and orphan removal. It writes and reads them in a fixed binary layout.
 * The constructor is private, so instances come only from fromAnnotationName or from the
 * serializer. The annotation name picks the starting fetch mode, and the setters adjust the rest.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.foundation.ClassResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

public class AttributeMapping {
    /**
     * Keyed by fully qualified annotation class name. The static block below fills it once, and it
     * is only read afterwards.
     */
    private static final Map<String, FetchType> map = new HashMap<String, FetchType>();

    /**
     * Example: OneToMany.class.getName() yields a LAZY mapping. Any name not in the map, including
     * a simple name such as 'OneToMany', throws IllegalArgumentException.
     */
    public static AttributeMapping fromAnnotationName(String annName) {
        FetchType fetchType = map.get(annName);
        if (fetchType == null) {
            throw new IllegalArgumentException("Unknown annotation: " + annName);
        } else {
            return new AttributeMapping(fetchType);
        }
    }

    static {
        map.put(OneToOne.class.getName(), FetchType.EAGER);
        map.put(OneToMany.class.getName(), FetchType.LAZY);
        map.put(ManyToOne.class.getName(), FetchType.EAGER);
        map.put(ManyToMany.class.getName(), FetchType.LAZY);
    }

    /**
     * These defaults stay in place until a setter runs or deserialize overwrites them.
     */
    protected Class<?> targetEntity = void.class;
    protected CascadeType[] cascade = new CascadeType[0];
    protected FetchType fetch;
    protected boolean optional = true;
    protected String mappedBy = "";
    protected boolean orphanRemoval = false;

    private AttributeMapping(FetchType fetch) {
        this.fetch = fetch;
    }

    public Class<?> getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(Class<?> targetEntity) {
        this.targetEntity = targetEntity;
    }

    public CascadeType[] getCascade() {
        return cascade;
    }

    public void setCascade(CascadeType[] cascade) {
        this.cascade = cascade;
    }

    public FetchType getFetch() {
        return fetch;
    }

    public void setFetch(FetchType fetch) {
        this.fetch = fetch;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getMappedBy() {
        return mappedBy;
    }

    public void setMappedBy(String mappedBy) {
        this.mappedBy = mappedBy;
    }

    public boolean isOrphanRemoval() {
        return orphanRemoval;
    }

    public void setOrphanRemoval(boolean orphanRemoval) {
        this.orphanRemoval = orphanRemoval;
    }

    public static final Serializer<AttributeMapping> serializer = new Serializer<AttributeMapping>() {
        @Override
        public void serialize(MetadataOutput out, AttributeMapping am) throws IOException {
            // Layout, in order: fetch ordinal as a byte; a presence flag plus the class name; a
            // presence flag plus a count and one ordinal byte per cascade type; then optional, the
            // nullable mappedBy, and orphanRemoval. deserialize must read the same sequence.
            out.writeByte(am.fetch.ordinal());
            out.writeBoolean(am.targetEntity != null);
            if (am.targetEntity != null) {
                out.writeUTF(am.targetEntity.getName());
            }
            out.writeBoolean(am.cascade != null);
            if (am.cascade != null) {
                out.writeInt(am.cascade.length);
                for (CascadeType c : am.cascade) {
                    out.writeByte(c.ordinal());
                }
            }
            out.writeBoolean(am.optional);
            out.writeNullableUTF(am.mappedBy);
            out.writeBoolean(am.orphanRemoval);
        }

        @Override
        public AttributeMapping deserialize(MetadataInput in) throws IOException {
            // Ordinals index values() directly, so the enum constant order must match between
            // writer and reader.
            AttributeMapping am = new AttributeMapping(FetchType.values()[in.readByte()]);
            // A false flag leaves the constructor default in place, so a null targetEntity or
            // cascade that was written out comes back as void.class or an empty array.
            if (in.readBoolean()) {
                am.targetEntity = readClass(in);
            }
            if (in.readBoolean()) {
                am.cascade = new CascadeType[in.readInt()];
                for (int i = 0; i < am.cascade.length; i++) {
                    am.cascade[i] = CascadeType.values()[in.readByte()];
                }
            }
            am.optional = in.readBoolean();
            am.mappedBy = in.readNullableUTF();
            am.orphanRemoval = in.readBoolean();
            return am;
        }

        public Class<?> readClass(MetadataInput in) throws IOException {
            try {
                // Resolves the name through ClassResolver. A missing class surfaces as a
                // RuntimeException wrapping the ClassNotFoundException.
                return ClassResolver.forName(in.readUTF());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

    };

}

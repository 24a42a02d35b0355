/*
 * Walks the DOM tree of an orm.xml mapping document and reports what it finds as calls on a
 * MetadataRepositoryVisitor and on the class, attribute, named-query and entity-listener visitors
 * it hands out. accept runs a fixed sequence of passes over the same root: entities (after the
 * unit-wide metadata-complete flag and default access type), mapped superclasses, embeddables
 * (which are rejected), named queries, enum mappings, lob/embedded/element-collection markers, and
 * finally default listeners, per-entity listener mappings and entity callbacks. Several passes
 * re-scan the entity elements independently. An attribute's access type comes from its own access
 * attribute, else the entity's, the unit default, or a type inferred from explicit access on id,
 * version and basic elements. The root element is the only state kept between calls.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.core.exceptions.UnsupportedAnnotationException;
import com.bralevo.jpa.enhancer.exceptions.DuplicateIdException;
import com.bralevo.jpa.enhancer.exceptions.DuplicateVersionException;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.foundation.TernaryBoolean;
import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.EntityListener;
import com.bralevo.jpa.metadata.EnumMappingType;
import com.bralevo.jpa.metadata.ExternalListenerMapping;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.EntityListenerMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitor;
import com.bralevo.jpa.metadata.reader.api.NamedQueryMetadataVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.AccessType;
import javax.persistence.EnumType;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads JPA mapping metadata from an orm.xml document and reports it to a metadata visitor.
 */
public class OrmXmlMetadataReader {

    /**
     * Root of the mapping document; most lookups use getElementsByTagName from here, which matches
     * at any depth below it, not only direct children.
     */
    private final Element orm;

    public OrmXmlMetadataReader(Element orm) {
        this.orm = orm;
    }

    /**
     * The pass order is fixed: an embeddable element throws after entities and mapped superclasses
     * have already been reported, so named queries, enums and listeners are never visited in that
     * case. The named-query and listener passes are skipped entirely when the visitor returns null
     * for them.
     */
    public void accept(MetadataRepositoryVisitor visitor) {
        parseEntityAnnotations(visitor);
        parseMappedSuperclassAnnotations(visitor);
        parseEmbeddableAnnotations(visitor);
        NamedQueryMetadataVisitor namedQueries = visitor.namedQueries();
        if (namedQueries != null) {
            parseNamedQueries(orm, namedQueries);
        }

        parseEnumMappings(orm, visitor);
        parseMiscAnnotations(orm, visitor);
        EntityListenerMetadataVisitor entityListenerMetadataVisitor = visitor.entityListeners();
        if (entityListenerMetadataVisitor != null) {
            parseDefaultListeners(orm, entityListenerMetadataVisitor);
            parseExternalListeners(orm, entityListenerMetadataVisitor);
            parseListeningEntities(orm, entityListenerMetadataVisitor);
        }
    }

    /**
     * Reports the unit-level flags before any class, then handles each entity whose class the
     * visitor knows; entities for which clazz returns null are skipped without error. Access type
     * is resolved first because the id, version, transient and relationship steps all receive it.
     */
    private void parseEntityAnnotations(MetadataRepositoryVisitor visitor) {
        boolean xmlMappingMetadataComplete = tryResolveXmlMappingMetadataComplete();
        if (xmlMappingMetadataComplete) {
            visitor.metadataComplete();
        }

        AccessType persistenceUnitAccessType = tryResolvePersistenceUnitAccessType();
        if (persistenceUnitAccessType != null) {
            visitor.accessType(persistenceUnitAccessType);
        }

        NodeList list = orm.getElementsByTagName("entity");
        for (int i = 0; i < list.getLength(); i++) {
            final Element element = (Element) list.item(i);

            String className = element.getAttribute("class");
            String entityName = element.getAttribute("name");
            final ClassMetadataVisitor classVisitor = visitor.clazz(className);
            if (classVisitor != null) {
                // Blank names are ignored and the reported name is trimmed, so name=" Order " is
                // reported as "Order".
                if (entityName != null && entityName.trim().length() != 0)
                {
                    classVisitor.entityName(entityName.trim());
                }

                Pair<AccessType, AccessTypeSource> entityAccessInfo =
                        tryResolveEntityAccessType(element, classVisitor, persistenceUnitAccessType,
                                xmlMappingMetadataComplete);
                AccessType entityAccessType = entityAccessInfo.x;
                AccessTypeSource entityAccessSource = entityAccessInfo.y;
                // Id, embedded id, version and transient attributes are handled before the generic
                // tags, so those attributes are already registered when basic and relationship
                // attributes get their access types.
                tryResolveIdAttribute(element, className, entityAccessType, entityAccessSource, classVisitor);
                tryResolveEmbeddedIdAttribute(element, className, entityAccessType, entityAccessSource, classVisitor);
                tryResolveVersionAttribute(element, className, entityAccessType, entityAccessSource, classVisitor);
                tryResolveTransientAttributes(element, classVisitor, entityAccessType);
                tryResolveAccessTypes(element, entityAccessType, entityAccessSource, classVisitor);
                // The unit-wide flag marks every known entity complete, in addition to any
                // per-entity metadata-complete attribute already reported in
                // tryResolveEntityAccessType.
                if (xmlMappingMetadataComplete) {
                    classVisitor.metadataComplete();
                }
            }
        }
    }

    /**
     * Unlike entities, a mapped superclass whose class the visitor cannot supply is an error
     * rather than being skipped.
     */
    private void parseMappedSuperclassAnnotations(MetadataRepositoryVisitor visitor) {
        NodeList list = orm.getElementsByTagName("mapped-superclass");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);

            String className = element.getAttribute("class");
            final ClassMetadataVisitor classVisitor = visitor.clazz(className);
            if (classVisitor == null) {
                throw new PersistenceException(
                        "Could not find mapped super class '" + className + "' listed in persistence.xml");
            }

            classVisitor.mappedSuperclass();
        }
    }

    private void parseEmbeddableAnnotations(MetadataRepositoryVisitor visitor) {
        NodeList list = orm.getElementsByTagName("embeddable");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            // embeddables are not supported: fail on the first one
            String className = element.getAttribute("class");
            throw new UnsupportedAnnotationException(className, "@Embeddable");
        }
    }


    /**
     * Only these five tags receive access types here; id and version get theirs in their own
     * methods, while embedded-id, element-collection and embedded attributes get none.
     */
    private void tryResolveAccessTypes(Element xml, AccessType entityAccessType, AccessTypeSource entityAccessSource,
            ClassMetadataVisitor classVisitor) {

        List<String> tagNames = Arrays.asList(
                "basic", "one-to-many", "one-to-one", "many-to-one", "many-to-many"
        );
        for (String tagName : tagNames) {
            resolveAccessTypes(xml, tagName, entityAccessType, entityAccessSource, classVisitor);
        }
    }

    /**
     * Each matching attribute is fetched by its name attribute from the class visitor and given
     * either its own access type or the entity's.
     */
    private void resolveAccessTypes(Element xml, String tagName, AccessType entityAccessType,
            AccessTypeSource entityAccessSource, ClassMetadataVisitor classVisitor) {

        List<Element> elements = getAttributes(xml, tagName);
        for (Element element : elements) {
            AttributeMetadataVisitor av = classVisitor.attribute(element.getAttribute("name"));
            registerAccessType(av, element, entityAccessType, entityAccessSource);
        }
    }


    /**
     * Infers an entity's access type from explicit access attributes on its id, version and basic
     * attributes. Only a one-sided result counts: for example, id access=FIELD plus basic
     * access=PROPERTY returns null, and so does a class where no such element carries an access
     * attribute.
     */
    private AccessType discoverDefaultAccessType(Element element) {
        AccessDiscoveryCollector collector = new AccessDiscoveryCollector();
        for (String tag : Arrays.asList("id", "version", "basic")) {
            discoverPropertyAccess(element, tag, collector);
        }
        if (collector.foundPropertyAccess && !collector.foundFieldAccess) {
            return AccessType.PROPERTY;
        } else if (collector.foundFieldAccess && !collector.foundPropertyAccess) {
            return AccessType.FIELD;
        } else {
            return null;
        }
    }

    /**
     * Mutable holder passed to every discoverPropertyAccess call, so the two flags accumulate
     * across the id, version and basic tags.
     */
    private static class AccessDiscoveryCollector {

        public boolean foundFieldAccess;
        public boolean foundPropertyAccess;

    }

    /**
     * Despite the name it records both kinds: PROPERTY sets one flag and FIELD the other, while
     * elements without an access attribute set neither.
     */
    private void discoverPropertyAccess(Element element, String tagName, AccessDiscoveryCollector collector) {
        List<Element> tags = getAttributes(element, tagName);
        for (Element tag : tags) {
            AccessType accessType = qualifiedAccessType(tag);
            if (accessType == AccessType.PROPERTY) {
                collector.foundPropertyAccess = true;
            }
            if (accessType == AccessType.FIELD) {
                collector.foundFieldAccess = true;
            }
        }

    }


    /**
     * Only the first persistence-unit-metadata element is checked, and the mere presence of an
     * xml-mapping-metadata-complete direct child is enough; its content is ignored.
     */
    private boolean tryResolveXmlMappingMetadataComplete() {
        NodeList pums = orm.getElementsByTagName("persistence-unit-metadata");
        if (pums.getLength() == 0) {
            return false;
        }
        Element pumd = (Element) pums.item(0);
        Element xmlMappingMetadataCompleteNode = getDirectSubElement(pumd, "xml-mapping-metadata-complete");
        return xmlMappingMetadataCompleteNode != null;
    }

    /**
     * Reads the access text of the first persistence-unit-defaults element; the text is
     * upper-cased before lookup, so "property" yields PROPERTY, and an unrecognised value throws
     * IllegalArgumentException.
     */
    private AccessType tryResolvePersistenceUnitAccessType() {
        NodeList defaultsNodes = orm.getElementsByTagName("persistence-unit-defaults");
        if (defaultsNodes.getLength() == 0) {
            return null;
        }
        Element defaultsNode = (Element) defaultsNodes.item(0);
        Element accessNode = getDirectSubElement(defaultsNode, "access");
        if (accessNode == null) {
            return null;
        }
        return accessType(accessNode.getTextContent());
    }

    /**
     * Each named-query must contain exactly one query descendant; zero or two both throw
     * InvalidMetadataException. The query text is trimmed before it is reported.
     */
    private void parseNamedQueries(Element root, NamedQueryMetadataVisitor visitor) {
        NodeList namedQueryNodeList = root.getElementsByTagName("named-query");
        for (int i = 0; i < namedQueryNodeList.getLength(); i++) {
            Element queryElement = (Element) namedQueryNodeList.item(i);
            String queryName = queryElement.getAttribute("name");
            NodeList queryNodeList = queryElement.getElementsByTagName("query");
            if (queryNodeList.getLength() != 1) {
                throw new InvalidMetadataException(
                        "Malformed query '" + queryName + "': Expected 1 query definition but got " + queryNodeList
                                .getLength());
            }
            NodeList lockModeNodeList = queryElement.getElementsByTagName("lock-mode");
            LockModeType lockModeType = null;
            // Lock mode is optional and used only when exactly one lock-mode element is present;
            // its trimmed text must match a LockModeType constant name exactly, such as
            // OPTIMISTIC, otherwise valueOf throws.
            if (lockModeNodeList.getLength() == 1) {
                String lockModeId = lockModeNodeList.item(0).getTextContent().trim();
                lockModeType = LockModeType.valueOf(lockModeId);
            }
            visitor.namedQuery(queryName, queryNodeList.item(0).getTextContent().trim(),
                    lockModeType);
        }
    }

    /*
    *
    * Util
    *
    * */

    private static List<Element> getAttributes(Element element, String... names) {
        // Collects the grandchildren found under each direct "attributes" child whose tag equals
        // any of the given names, in document order. It looks only two levels down, unlike
        // getElementsByTagName, and returns an empty list when nothing matches, so callers can
        // test the size directly.
        ArrayList<Element> result = new ArrayList<Element>();

        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n instanceof Element) {
                Element el = (Element) n;

                if (el.getTagName().equals("attributes")) {
                    NodeList nodeList2 = el.getChildNodes();
                    for (int j = 0; j < nodeList2.getLength(); j++) {
                        Node n2 = nodeList2.item(j);
                        if (n2 instanceof Element) {
                            Element el2 = (Element) n2;

                            for (int k = 0; k < names.length; k++) {
                                if (el2.getTagName().equals(names[k])) {
                                    result.add(el2);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns the first direct child element with the given tag, or null; deeper descendants are
     * not searched.
     */
    private static Element getDirectSubElement(Element element, String name) {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n instanceof Element) {
                Element el = (Element) n;
                if (el.getTagName().equals(name)) {
                    return el;
                }
            }
        }
        return null;
    }

    /**
     * With a null existing value the new source is returned, so (null, UNIT) gives UNIT.
     */
    private AccessTypeSource accessTypeSource(AccessTypeSource existing, AccessTypeSource changed) {
        // An already set source wins over the new one
        return existing != null ? existing : changed;
    }

    /**
     * Precedence is the entity's own access attribute (source ENTITY), then the unit default
     * (UNIT), then inference (INFERRED). The pair is returned even when the type is null, and that
     * null type with source INFERRED then flows into registerAccessType and the transient
     * attributes.
     */
    private Pair<AccessType, AccessTypeSource> tryResolveEntityAccessType(
            Element element, ClassMetadataVisitor classVisitor, AccessType unitAccessType, boolean xmlMetadataComplete) {

        // The per-entity metadata-complete attribute is reported before any access type.
        tryResolveMetadataComplete(element, classVisitor);

        AccessTypeSource accessTypeSource = null;

        AccessType accessType = qualifiedAccessType(element);
        if (accessType != null) {
            accessTypeSource = accessTypeSource(accessTypeSource, AccessTypeSource.ENTITY);
        } else if (unitAccessType != null) {
            accessType = unitAccessType;
            accessTypeSource = accessTypeSource(accessTypeSource, AccessTypeSource.UNIT);
        } else {
            // Inference can return null for mixed or absent explicit access; the source is still
            // set to INFERRED in that case.
            accessType = discoverDefaultAccessType(element);
            accessTypeSource = accessTypeSource(accessTypeSource, AccessTypeSource.INFERRED);
        }

        // A null type is not passed to the class visitor, so the class then receives no accessType
        // call at all.
        if (accessType != null) {
            classVisitor.accessType(accessType, accessTypeSource);
        }
        return Pair.of(accessType, accessTypeSource);
    }

    /**
     * More than one id under the entity's attributes throws DuplicateIdException. A single id with
     * an empty name is ignored; otherwise it is marked as the id and given an access type. Id and
     * embedded-id are counted separately, so one of each passes both checks.
     */
    private void tryResolveIdAttribute(Element element, String className, AccessType entityAccessType,
            AccessTypeSource source, ClassMetadataVisitor classVisitor) {

        List<Element> idElements = getAttributes(element, "id");
        if (idElements.size() > 1) {
            throw new DuplicateIdException(className);
        }
        if (idElements.size() == 1) {
            String nameAttribute = idElements.get(0).getAttribute("name");
            if (!nameAttribute.isEmpty()) {
                AttributeMetadataVisitor attribute = classVisitor.attribute(nameAttribute);
                attribute.id();
                registerAccessType(attribute, idElements.get(0), entityAccessType, source);
            }
        }
    }

    /**
     * Counted separately from plain id elements; unlike them, an embedded id is marked but given
     * no access type here.
     */
    private void tryResolveEmbeddedIdAttribute(Element element, String className, AccessType entityAccessType,
            AccessTypeSource source, ClassMetadataVisitor classVisitor) {

        List<Element> idElements = getAttributes(element, "embedded-id");
        if (idElements.size() > 1) {
            throw new DuplicateIdException(className);
        }
        if (idElements.size() == 1) {
            String nameAttribute = idElements.get(0).getAttribute("name");
            if (!nameAttribute.isEmpty()) {
                AttributeMetadataVisitor attribute = classVisitor.attribute(nameAttribute);
                attribute.embeddedId();
            }
        }
    }

    /**
     * Transient attributes use the overload that takes an access type, always with source INFERRED
     * whatever the entity's actual source, and they are fetched by name without checking whether
     * the name is empty.
     */
    private void tryResolveTransientAttributes(Element element, ClassMetadataVisitor classVisitor,
            AccessType entityAccessType) {
        List<Element> transientElements = getAttributes(element, "transient");
        for (Element transientElement : transientElements) {
            String name = transientElement.getAttribute("name");
            classVisitor.attribute(entityAccessType, AccessTypeSource.INFERRED, name).markAsTransient();
        }
    }

    // Reads the element's metadata-complete attribute and reports a true value to the class visitor
    private TernaryBoolean tryResolveMetadataComplete(Element element, ClassMetadataVisitor classVisitor) {
        String attribute = element.getAttribute("metadata-complete");
        if (attribute.isEmpty()) {
            return TernaryBoolean.UNDEFINED;
        }
        // parseBoolean accepts "true" in any case; any other non-empty value, for example "yes",
        // yields FALSE without reporting anything.
        boolean metadataComplete = Boolean.parseBoolean(attribute);
        if (metadataComplete) {
            classVisitor.metadataComplete();
            return TernaryBoolean.TRUE;
        }
        return TernaryBoolean.FALSE;
    }


    /**
     * More than one version element throws DuplicateVersionException; a single one is marked as
     * version and gets its own or the entity's access type.
     */
    private void tryResolveVersionAttribute(Element element, String className, AccessType entityAccessType,
            AccessTypeSource entityAccessSource, ClassMetadataVisitor classVisitor) {
        List<Element> versionElements = getAttributes(element, "version");
        if (versionElements.size() > 1) {
            throw new DuplicateVersionException(className);
        }
        if (versionElements.size() == 1) {
            String nameAttribute = versionElements.get(0).getAttribute("name");
            if (nameAttribute != null) {
                AttributeMetadataVisitor versionAttr = classVisitor.attribute(nameAttribute);
                versionAttr.version();
                registerAccessType(versionAttr, versionElements.get(0), entityAccessType, entityAccessSource);
            }
        }
    }

    /**
     * A separate pass over all entity elements, skipping classes for which the visitor returns
     * null, just as the entity pass does.
     */
    private void parseEnumMappings(Element root, MetadataRepositoryVisitor visitor) {
        NodeList list = root.getElementsByTagName("entity");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            final ClassMetadataVisitor classVisitor = visitor.clazz(element.getAttribute("class"));
            if (classVisitor != null) {
                parseEnumMapping(element, classVisitor);
            }
        }
    }

    /**
     * Basic attributes with an enumerated child report a value enum type. Collection-like
     * attributes report a combined key/value mapping type. In both cases the element text must be
     * exactly a constant name such as STRING, or valueOf throws.
     */
    private void parseEnumMapping(Element element, ClassMetadataVisitor visitor) {
        List<Element> nodes = getAttributes(element, "basic");
        if (nodes.size() != 0) {
            // First, handle basic types
            for (int i = 0; i < nodes.size(); i++) {
                Element basicNode = nodes.get(i);
                Element enumNode = getDirectSubElement(basicNode, "enumerated");
                if (enumNode != null) {
                    String attribute = basicNode.getAttribute("name");
                    EnumType eType = EnumType.valueOf(enumNode.getTextContent());
                    visitor.attribute(attribute).valueEnumType(eType);
                }
            }
        }

        // These three tags are gathered in one list in document order; an entity with none of them
        // ends the method here.
        nodes = getAttributes(element, "element-collection", "one-to-many", "many-to-many");
        if (nodes.size() == 0) {
            return;
        }
        Node keyEnum = null, valEnum = null;
        String attribute = null;

        for (int i = 0; i < nodes.size(); i++) {
            // The parameter is reused for the current attribute element because the entity element
            // is no longer needed once the list is built.
            element = nodes.get(i);
            attribute = element.getAttribute("name");
            keyEnum = getDirectSubElement(element, "map-key-enumerated");
            valEnum = getDirectSubElement(element, "enumerated");

            // Check and set type of mapping
            EnumType keyType = null, valType = null;
            if (keyEnum != null) {
                keyType = EnumType.valueOf(keyEnum.getTextContent());
            }
            if (valEnum != null) {
                valType = EnumType.valueOf(valEnum.getTextContent());
            }

            // Determine the mapping type
            if (keyType != null || valType != null) {
                visitor.attribute(attribute).enumMappingType(getMappingType(keyType, valType));
            }
        }
    }

    /**
     * Maps the key and value enum types to one combined constant. When both are set, the
     * fall-through case is STRING with STRING, so ORDINAL key with STRING value gives
     * ORDINAL_STRING. When neither is set it returns null, which the caller never requests.
     */
    private EnumMappingType getMappingType(EnumType keyType, EnumType valType) {
        if (keyType != null && valType != null) {
            if (keyType == EnumType.ORDINAL && valType == EnumType.ORDINAL) {
                return EnumMappingType.ORDINAL_ORDINAL;
            } else if (keyType == EnumType.ORDINAL && valType == EnumType.STRING) {
                return EnumMappingType.ORDINAL_STRING;
            } else if (keyType == EnumType.STRING && valType == EnumType.ORDINAL) {
                return EnumMappingType.STRING_ORDINAL;
            }
            return EnumMappingType.STRING_STRING;
        } else if (keyType != null) {
            return keyType == EnumType.ORDINAL ? EnumMappingType.KEY_ORDINAL : EnumMappingType.KEY_STRING;
        } else if (valType != null) {
            return valType == EnumType.ORDINAL ? EnumMappingType.VALUE_ORDINAL : EnumMappingType.VALUE_STRING;
        }
        return null;
    }

    /**
     * A third pass over the entity elements for markers that need no access type; classes without
     * a visitor are skipped.
     */
    private void parseMiscAnnotations(Element root, MetadataRepositoryVisitor visitor) {
        NodeList list = root.getElementsByTagName("entity");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            final ClassMetadataVisitor classVisitor = visitor.clazz(element.getAttribute("class"));
            if (classVisitor == null) {
                continue;
            }
            parseLobAnnotation(element, classVisitor);
            parseEmbeddedAnnotation(element, classVisitor);
            parseElementCollectionAnnotation(element, classVisitor);
        }
    }

    /**
     * Lob is checked on both basic and element-collection attributes, so an element collection can
     * be marked as lob as well as an element collection.
     */
    private void parseLobAnnotation(Element element, ClassMetadataVisitor visitor) {
        checkForLobAnnotation(visitor, getAttributes(element, "basic"));
        checkForLobAnnotation(visitor, getAttributes(element, "element-collection"));
    }

    /**
     * Marks an attribute when its element has a direct lob child; the name is taken from the
     * attribute element, not from the lob child.
     */
    private void checkForLobAnnotation(ClassMetadataVisitor visitor, List<Element> nodes) {
        if (nodes.size() != 0) {
            for (int i = 0; i < nodes.size(); i++) {
                Element basicNode = nodes.get(i);
                Element lobNode = getDirectSubElement(basicNode, "lob");
                if (lobNode != null) {
                    String attribute = basicNode.getAttribute("name");
                    visitor.attribute(attribute).markAsLob();
                }
            }
        }
    }

    /**
     * Every embedded attribute is marked, with no access type and no check that its name is
     * non-empty.
     */
    private void parseEmbeddedAnnotation(Element element, ClassMetadataVisitor visitor) {
        List<Element> nodes = getAttributes(element, "embedded");
        if (nodes.size() != 0) {
            for (int i = 0; i < nodes.size(); i++) {
                Element embedNode = nodes.get(i);
                String attribute = embedNode.getAttribute("name");
                visitor.attribute(attribute).embedded();
            }
        }
    }

    /**
     * Every element-collection attribute is marked, in addition to any enum or lob settings from
     * the earlier passes.
     */
    private void parseElementCollectionAnnotation(Element element, ClassMetadataVisitor visitor) {
        List<Element> nodes = getAttributes(element, "element-collection");
        if (nodes.size() != 0) {
            for (int i = 0; i < nodes.size(); i++) {
                Element embedNode = nodes.get(i);
                String attribute = embedNode.getAttribute("name");
                visitor.attribute(attribute).elementCollection();
            }
        }
    }

    /**
     * Both counts use getElementsByTagName, so a second persistence-unit-defaults or
     * entity-listeners element at any depth throws. The access-type lookup earlier only read the
     * first defaults element, so a duplicate is rejected only here. Each entity-listener is
     * reported in document order.
     */
    private void parseDefaultListeners(Element root, EntityListenerMetadataVisitor visitor) {
        NodeList list = root.getElementsByTagName("persistence-unit-defaults");
        if (list.getLength() > 1) {
            throw new PersistenceException("More than one 'persistence-unit-defaults' element specified!");
        }
        if (list.getLength() == 1) {
            Element node = (Element) list.item(0);
            list = node.getElementsByTagName("entity-listeners");
            if (list.getLength() > 1) {
                throw new PersistenceException(
                        "More than one 'persistence-unit-defaults/entity-listeners' element specified!");
            }
            if (list.getLength() == 1) {
                node = (Element) list.item(0);
                list = node.getElementsByTagName("entity-listener");
                for (int i = 0; i < list.getLength(); i++) {
                    Element element = (Element) list.item(i);
                    if (element != null) {
                        visitor.entityListener(parseEntityListener(element));
                    }
                }
            }
        }
    }

    /**
     * Covers every entity element, whether or not the repository knew its class, and reports only
     * entities that produce a mapping, keyed by their class name.
     */
    private void parseExternalListeners(Element root, EntityListenerMetadataVisitor visitor) {
        NodeList list = root.getElementsByTagName("entity");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            ExternalListenerMapping mapping = parseExternalListenerMapping(element);
            if (mapping != null) {
                visitor.externalListenerMapping(mapping.getEntityClassName(), mapping);
            }
        }
    }

    /**
     * Parses the entity element itself as a listener, so its direct pre-persist and similar
     * children become the entity's own callbacks. It is reported under the entity's class name
     * only when hasCallbacks is true.
     */
    private void parseListeningEntities(Element root, EntityListenerMetadataVisitor visitor) {
        NodeList list = root.getElementsByTagName("entity");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            EntityListener listener = parseEntityListener(element);
            if (listener.hasCallbacks()) {
                visitor.listeningEntities(listener.getClassName(), listener);
            }
        }
    }

    /**
     * Presence alone sets each exclude flag, and the search reaches any depth under the entity.
     * Returns null when nothing was defined, for example for an entity with only attributes, or
     * with an entity-listeners element that holds no entity-listener.
     */
    private ExternalListenerMapping parseExternalListenerMapping(Element element) {
        ExternalListenerMapping mapping = new ExternalListenerMapping(element.getAttribute("class"));
        boolean mappingDefined = false;
        NodeList list = element.getElementsByTagName("exclude-default-listeners");
        if (list.getLength() > 0) {
            mapping.setExcludeDefaultListeners(true);
            mappingDefined = true;
        }

        list = element.getElementsByTagName("exclude-superclass-listeners");
        if (list.getLength() > 0) {
            mapping.setExcludeSuperclassListeners(true);
            mappingDefined = true;
        }

        list = element.getElementsByTagName("entity-listeners");
        if (list.getLength() > 1) {
            throw new PersistenceException(
                    "More than one 'entity/entity-listeners' element specified for '" + element
                            .getAttribute("class") + "'!");
        }
        if (list.getLength() == 1) {
            Element node = (Element) list.item(0);
            list = node.getElementsByTagName("entity-listener");
            for (int i = 0; i < list.getLength(); i++) {
                Element listenerElement = (Element) list.item(i);
                if (listenerElement != null) {
                    mapping.getExternalListeners().add(parseEntityListener(listenerElement));
                    mappingDefined = true;
                }
            }
        }

        return mappingDefined ? mapping : null;
    }

    /**
     * Only direct children are examined, matched by node name; text and comment nodes never match
     * these names. A repeated callback tag calls the same setter again in document order. The
     * class name is taken last from the element's class attribute.
     */
    private EntityListener parseEntityListener(Element element) {
        EntityListener listener = new EntityListener();

        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeName().equals("pre-persist")) {
                listener.setPrePersist(createCallback(n));
            } else if (n.getNodeName().equals("post-persist")) {
                listener.setPostPersist(createCallback(n));
            } else if (n.getNodeName().equals("pre-remove")) {
                listener.setPreRemove(createCallback(n));
            } else if (n.getNodeName().equals("post-remove")) {
                listener.setPostRemove(createCallback(n));
            } else if (n.getNodeName().equals("pre-update")) {
                listener.setPreUpdate(createCallback(n));
            } else if (n.getNodeName().equals("post-update")) {
                listener.setPostUpdate(createCallback(n));
            } else if (n.getNodeName().equals("post-load")) {
                listener.setPostLoad(createCallback(n));
            }
        }

        listener.setClassName(element.getAttribute("class"));

        return listener;
    }

    /**
     * The node is always an Element here because only element nodes carry the callback names
     * matched by the caller; an absent method-name gives the empty string.
     */
    private EntityListener.CallbackDesc createCallback(Node node) {
        return new EntityListener.CallbackDesc(((Element) node).getAttribute("method-name"));
    }

    /**
     * Reads only the element's own access attribute; the result is null when the attribute is
     * absent, because getAttribute then returns an empty string.
     */
    private AccessType qualifiedAccessType(Element element) {
        return accessType(element.getAttribute("access"));
    }

    /**
     * An empty name maps to null; other names are upper-cased before valueOf, so "field" becomes
     * FIELD, and an unrecognised name throws IllegalArgumentException.
     */
    private AccessType accessType(String accessTypeName) {
        return accessTypeName.isEmpty() ? null : AccessType.valueOf(accessTypeName.toUpperCase());
    }

    /**
     * An explicit access attribute on the attribute element wins and is tagged MAPPING_FILE.
     * Otherwise the entity's type and source are passed on unchanged, which can be a null type
     * with source INFERRED when inference found nothing.
     */
    private void registerAccessType(
            AttributeMetadataVisitor av, Element el, AccessType entityAccessType,
            AccessTypeSource entityAccessSource) {

        AccessType accessType = qualifiedAccessType(el);
        if (accessType != null) {
            av.accessType(accessType, AccessTypeSource.MAPPING_FILE);
        } else {
            av.accessType(entityAccessType, entityAccessSource);
        }
    }

}

/*
 * Types a field path by walking entity metadata from a named entity. The bare root variable is
 * typed as the entity class, then each further component is looked up as an attribute of the
 * current class and recorded under the path prefix ending at it. After each step the walk moves to
 * the class of the attribute's type, or of its value or key type for collections. A missing
 * entity, attribute or intermediate class raises an ASTTypeException on the path.
 */
package com.bralevo.query.ast.resolve;

import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.IdResultType;
import com.bralevo.query.ast.types.ResultTypeFactory;
import com.bralevo.query.ast.types.SimpleResultType;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the types of field paths based on metadata from models.
 */
class MetadataASTFieldTypeResolver implements ASTFieldTypeResolver {

    private final MetaData metaData;

    MetadataASTFieldTypeResolver(MetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public Map<FieldPath, SimpleResultType> typesFor(String entityName, FieldPath fieldPath) {
        ClassMetaData cm = metaData.getClassByEntityName(entityName);
        if (cm == null) {
            throw new ASTTypeException(fieldPath, "Entity name does not exist: " + entityName);
        }

        Map<FieldPath, SimpleResultType> fieldTypes = new HashMap<FieldPath, SimpleResultType>();

        // The root key is the bare variable name, typed as the entity's runtime class with
        // SINGLE_REFERENCE.
        FieldPath curFieldPath = new FieldPath(fieldPath.root);
        fieldTypes.put(curFieldPath,
                ResultTypeFactory.base(cm.getRuntimeClass(), AttributeMetaData.Category.SINGLE_REFERENCE));

        if (fieldPath.isRoot()) {
            //no need to do anything else
            return fieldTypes;
        }

        AttributeMetaData fm = null;

        //check fields on all path components after the root
        for (int pathEntry = 0; pathEntry < fieldPath.path.length; pathEntry++) {
            String fieldName = fieldPath.path[pathEntry];
            fm = cm.getAttribute(fieldName);
            if (fm == null) {
                throw new ASTTypeException(fieldPath, "Field '" + fieldName + "' does not exist in " + cm.getEntityName());
            }

            //append the field name
            curFieldPath = curFieldPath.append(fieldName);
            fieldTypes.put(curFieldPath, fieldType(fm));

            // A component whose type is not an entity leaves cm null, which is accepted only on
            // the last component. From Order, o.customer.name records o, o.customer and
            // o.customer.name, while o.name.length fails here, naming 'length' and 'name'.
            cm = metaData.getClassByQualifiedName(fm.isCollection() ?
                    ClassUtils.getName(fm.getValueOrKeyType()) :
                    ClassUtils.getName(fm.getType()));
            if (cm == null) {
                //find out why if there is still a component of the path
                if (pathEntry < fieldPath.path.length - 1) {
                    throw new ASTTypeException(fieldPath, "Field '" + fieldPath.path[pathEntry + 1] +
                            "' does not exist in " + fieldName);
                }
            }
        }

        return fieldTypes;
    }

    private SimpleResultType fieldType(AttributeMetaData fm) {
        // Every id attribute maps to the shared IdResultType instance whatever its declared type;
        // other attributes keep their type, category and value or key type.
        return fm.isId() ? IdResultType.INSTANCE : ResultTypeFactory.base(fm.getType(),
                fm.getCategory(),
                fm.getValueOrKeyType());
    }
}

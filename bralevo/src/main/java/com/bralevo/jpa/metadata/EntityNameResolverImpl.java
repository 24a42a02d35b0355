/*
 * Resolves a type's entity name: a Class registered in the MetaData yields its stored entity name,
 * an unregistered Class its simple name, and any other Type goes to ClassUtils.getSimpleName.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.util.ClassUtils;

import java.lang.reflect.Type;

public class EntityNameResolverImpl implements EntityNameResolver {
  final MetaData metaData;

  public EntityNameResolverImpl(MetaData metaData) {
    this.metaData = metaData;
  }
  @Override
  public String getEntityName(Type type) {
    if (type instanceof Class){
      Class<?> clz = (Class<?>)type;
      ClassMetaData cmd = metaData.getClassByQualifiedName(clz.getName());
      if(cmd != null){
        return cmd.getEntityName();
      }
      return clz.getSimpleName();
    }
    return ClassUtils.getSimpleName(type);
  }
}

package com.bralevo.jpa.core;

import com.bralevo.jpa.enhancer.JpaClassTransformer;
import com.bralevo.jpa.metadata.reader.xml.BralevoPersistenceUnitInfo;

import javax.persistence.spi.ClassTransformer;

/**
 * Transformer handed to the container: enhances the classes of the persistence unit as the
 * container loads them, with the metadata taken from the unit info.
 */
public class ContainerClassTransformer extends JpaClassTransformer implements ClassTransformer {

    public ContainerClassTransformer(BralevoPersistenceUnitInfo info) {
        super(info);
    }
}

/*
 * Runs ContainerClassTransformer over classes that EnhancerTestSupport writes into a folder, then
 * checks the enhanced bytes. A dynamic proxy stands in for the container's PersistenceUnitInfo: it
 * answers the calls the transformer needs and returns null for the rest. The transformed Customer
 * is defined in a separate loader and checked for property access: renamed original getters,
 * replacing getters that carry the annotations, and an id setter. It runs once in the temporary
 * root with unlisted classes excluded, and once in a folder whose name has a space, with them
 * included.
 */
package com.bralevo.jpa.enhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bralevo.jpa.core.ContainerClassTransformer;
import com.bralevo.jpa.metadata.reader.xml.ContainerPersistenceUnitInfo;
import com.bralevo.jpa.spi.PersistenceCapable;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.persistence.Column;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerClassTransformerTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transformsClassesOfTheUnit() throws Exception {
        transformsClassesOfUnitIn(tmp.getRoot(), true);
    }

    /**
     * Unlisted entities are looked for beside the unit's root; its URL escapes the space.
     */
    @Test
    public void transformsClassesOfAUnitInAFolderWithASpace() throws Exception {
        transformsClassesOfUnitIn(tmp.newFolder("unit root"), false);
    }

    private void transformsClassesOfUnitIn(File dir, final boolean excludeUnlisted) throws Exception {
        EnhancerTestSupport.writeInput(dir, EnhancerTestSupport.CUSTOMER, EnhancerTestSupport.HELPER);
        final File classes = new File(dir, "classes");
        // Loads the written classes from the "classes" subfolder, with the test's loader as parent
        // for everything else.
        final ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader());
        PersistenceUnitInfo info = (PersistenceUnitInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PersistenceUnitInfo.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        String name = method.getName();
                        if (name.equals("getPersistenceUnitName")) {
                            return "enh";
                        } else if (name.equals("getManagedClassNames")) {
                            // Only enhtest.Customer is listed; Helper is not.
                            return Arrays.asList("enhtest.Customer");
                        } else if (name.equals("getMappingFileNames") || name.equals("getJarFileUrls")) {
                            return Collections.emptyList();
                        } else if (name.equals("getPersistenceUnitRootUrl")) {
                            // File.toURI encodes the space, so "unit root" appears as
                            // "unit%20root" in the root URL.
                            return classes.toURI().toURL();
                        } else if (name.equals("excludeUnlistedClasses")) {
                            // true in the first test and false for the folder with a space, where
                            // unlisted classes are searched beside the root.
                            return excludeUnlisted;
                        } else if (name.equals("getTransactionType")) {
                            return PersistenceUnitTransactionType.RESOURCE_LOCAL;
                        } else if (name.equals("getProperties")) {
                            return new Properties();
                        } else if (name.equals("getClassLoader") || name.equals("getNewTempClassLoader")) {
                            return loader;
                        }
                        return null;
                    }
                });
        ContainerClassTransformer transformer = new ContainerClassTransformer(new ContainerPersistenceUnitInfo(info));

        // The class-being-redefined and protection-domain arguments are null, as for a class
        // loaded for the first time.
        byte[] customer = transformer.transform(loader, "enhtest/Customer", null, null, Files.readAllBytes(new File(classes, "enhtest/Customer.class").toPath()));
        // A ClassFileTransformer returns null when it leaves a class unchanged; Helper must not be
        // transformed.
        assertNull(transformer.transform(loader, "enhtest/Helper", null, null, Files.readAllBytes(new File(classes, "enhtest/Helper.class").toPath())));

        // Property access: the accessors are renamed to _vjpaOriginal..., and the new ones that
        // take their place carry the annotations.
        Class<?> type = new Definer().define("enhtest.Customer", customer);
        // The enhanced class implements PersistenceCapable, so its instance can be cast directly.
        PersistenceCapable pc = (PersistenceCapable) type.newInstance();
        assertEquals("new", type.getMethod("getName").invoke(pc));
        // The @Column(name = "n") of the getter has moved to the replacing getter, and the renamed
        // original keeps no annotations.
        assertEquals("n", type.getMethod("getName").getAnnotation(Column.class).name());
        assertEquals(0, type.getMethod("_vjpaOriginalGetName").getAnnotations().length);
        pc._vjpaSetId(5L);
        // Id 5 set through the enhancer's setter is read back by getKey.
        assertEquals(5L, type.getMethod("getKey").invoke(pc));
    }

    /**
     * Exposes the protected defineClass. A loader apart from the URLClassLoader defines the
     * enhanced bytes instead of the unenhanced file. Its parent is the test's loader, so
     * PersistenceCapable and Column resolve to the classes the test uses.
     */
    static class Definer extends ClassLoader {
        Definer() {
            super(ContainerClassTransformerTest.class.getClassLoader());
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}

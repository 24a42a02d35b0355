/*
 * Runs the Ant EnhancerTask, with a fresh project, over a fileset of compiled test classes. The
 * input is loose class files in one test, a jar without manifest in another, and an entity lacking
 * a no-argument constructor in a third; each test checks the output directory or the
 * BuildException.
 */
package com.bralevo.jpa.enhancer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.enhancer.ant.EnhancerTask;
import com.bralevo.jpa.spi.PersistenceCapable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnhancerTaskTest {

    /**
     * A per-test folder, since each test compiles its own input.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void enhancesFileSet() throws Exception {
        File dir = tmp.getRoot();
        EnhancerTestSupport.writeInput(dir, EnhancerTestSupport.PERSON, EnhancerTestSupport.EMPLOYEE, EnhancerTestSupport.HELPER);
        task(dir, "enh").execute();

        ClassLoader loader = EnhancerTestSupport.loaderFor(new File(dir, "out"));
        assertTrue(PersistenceCapable.class.isAssignableFrom(loader.loadClass("enhtest.Person")));
        assertTrue(PersistenceCapable.class.isAssignableFrom(loader.loadClass("enhtest.Employee")));
        // Helper is in no unit and is no entity, so its bytes must reach out unchanged.
        String helper = "enhtest/Helper.class";
        assertArrayEquals(Files.readAllBytes(new File(dir, "classes/" + helper).toPath()), Files.readAllBytes(new File(dir, "out/" + helper).toPath()));
    }

    @Test
    public void enhancesJarWithoutManifest() throws Exception {
        File dir = tmp.getRoot();
        EnhancerTestSupport.writeInput(dir, EnhancerTestSupport.PERSON, EnhancerTestSupport.EMPLOYEE);
        // Built without a Manifest argument, so the jar has no manifest entry.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "classes/app.jar")));
        for (String name : new String[] { "enhtest/Person.class", "enhtest/Employee.class" }) {
            jar.putNextEntry(new JarEntry(name));
            jar.write(Files.readAllBytes(new File(dir, "classes/" + name).toPath()));
        }
        jar.close();
        // The fileset takes both the loose class files and app.jar; the loader below reads only
        // the enhanced jar.
        task(dir, "enh").execute();

        ClassLoader loader = EnhancerTestSupport.loaderFor(new File(dir, "out/app.jar"));
        assertTrue(PersistenceCapable.class.isAssignableFrom(loader.loadClass("enhtest.Employee")));
    }

    @Test
    public void entityWithoutNoArgConstructorFails() throws Exception {
        File dir = tmp.getRoot();
        // Removing the public no-argument constructor leaves Person with only Person(String).
        EnhancerTestSupport.writeInput(dir, EnhancerTestSupport.PERSON.replace("public Person() {}", ""));
        try {
            task(dir, "enh").execute();
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("DefaultConstructorNotFoundException: enhtest.Person"));
        }
    }

    /**
     * Builds a task writing to dir/out for the given unit; the class path holds classes and
     * resources so persistence.xml is found, and the fileset covers everything under dir/classes.
     */
    private static EnhancerTask task(File dir, String unit) {
        Project project = new Project();
        project.init();
        EnhancerTask task = new EnhancerTask();
        task.setProject(project);
        task.setDestdir(new File(dir, "out"));
        task.setClasspath(new Path(project, new File(dir, "classes").getPath() + File.pathSeparator + new File(dir, "resources").getPath()));
        task.setPersistenceUnit(unit);
        FileSet fileSet = new FileSet();
        fileSet.setProject(project);
        fileSet.setDir(new File(dir, "classes"));
        task.addFileSet(fileSet);
        return task;
    }
}

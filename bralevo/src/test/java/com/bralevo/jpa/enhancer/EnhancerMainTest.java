/*
 * Compiles the shared test entities plus Note, which only orm.xml maps, and runs the command-line
 * enhancer once over them for the units enh and other. The output is loaded through the static
 * loader enhanced, which every test shares. The tests check which classes became
 * PersistenceCapable and what metadata was recorded. They then drive the generated members through
 * reflection and Recorder proxies that log each state-manager, collector and provider call. A last
 * test runs the enhancer in a child JVM to check its exit status when -d is absent.
 */
package com.bralevo.jpa.enhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.enhancer.main.EnhancerMain;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.MetaDataImpl;
import com.bralevo.jpa.metadata.ObjectFactory;
import com.bralevo.jpa.spi.DataCollector;
import com.bralevo.jpa.spi.DataProvider;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.PersistenceException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnhancerMainTest {

    /**
     * A class rule, so the folder and the enhanced output made by enhance() last for all tests of
     * the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** Listed in unit "enh" and mapped as an entity by META-INF/orm.xml alone, which "other" reads too. */
    private static final String NOTE = "package enhtest;\n"
            + "public class Note {\n"
            + "    long id;\n"
            + "    String text;\n"
            + "}\n";

    private static final String ORM_XML = "<entity-mappings xmlns=\"http://java.sun.com/xml/ns/persistence/orm\" version=\"2.0\">\n"
            + "  <entity class=\"enhtest.Note\" access=\"FIELD\"><attributes><id name=\"id\"/></attributes></entity>\n"
            + "</entity-mappings>\n";

    private static ClassLoader enhanced;

    @BeforeClass
    public static void enhance() throws Exception {
        File dir = tmp.getRoot();
        EnhancerTestSupport.writeInput(dir, EnhancerTestSupport.PERSON, EnhancerTestSupport.EMPLOYEE, EnhancerTestSupport.HELPER, NOTE);
        // Must follow writeInput, which creates resources/META-INF; this orm.xml makes Note an
        // entity although its source has no annotations.
        Files.write(new File(dir, "resources/META-INF/orm.xml").toPath(), ORM_XML.getBytes(StandardCharsets.UTF_8));
        // Overwrites the persistence.xml that writeInput just wrote, adding Note to unit enh.
        Files.write(new File(dir, "resources/META-INF/persistence.xml").toPath(), EnhancerTestSupport.PERSISTENCE_XML
                .replace("<class>enhtest.Person</class>", "<class>enhtest.Person</class><class>enhtest.Note</class>").getBytes(StandardCharsets.UTF_8));
        File classes = new File(dir, "classes");
        // Both the compiled classes and the resources directory go on the enhancer class path so
        // it can find the META-INF files.
        String cp = classes.getPath() + File.pathSeparator + new File(dir, "resources").getPath();
        EnhancerMain.main(new String[] { "-b", classes.getPath(), "-d", new File(dir, "out").getPath(), "-cp", cp, "-u", "enh, other" });
        enhanced = EnhancerTestSupport.loaderFor(new File(dir, "out"));
    }

    @Test
    public void enhancesEntitiesOfDirectory() throws Exception {
        Class<?> person = enhanced.loadClass("enhtest.Person");
        Class<?> employee = enhanced.loadClass("enhtest.Employee");
        assertTrue(PersistenceCapable.class.isAssignableFrom(person));
        assertTrue(PersistenceCapable.class.isAssignableFrom(employee));
        assertFalse(PersistenceCapable.class.isAssignableFrom(enhanced.loadClass("enhtest.Helper")));
        assertTrue(PersistenceCapable.class.isAssignableFrom(enhanced.loadClass("enhtest.Note")));
        // Counts include inherited attributes: Person's 2 are age and name, and Employee's 4 add
        // boss and salary.
        assertEquals(2, person.getMethod("_vjpaGetManagedAttributeCount").invoke(null));
        assertEquals(4, employee.getMethod("_vjpaGetManagedAttributeCount").invoke(null));

        ClassMetaDataImpl cmd = new MetaDataImpl(enhanced).resolveClassByQualifiedName("enhtest.Employee");
        // Only Employee's own attributes are in the map, in the order boss, salary; id and version
        // are reported separately although Person declares them.
        assertEquals(Arrays.asList("boss", "salary"), new ArrayList<String>(cmd.getAttributes().keySet()));
        assertEquals("id", cmd.getIdAttribute().getName());
        assertEquals("version", cmd.getVersionAttribute().getName());
        assertFalse(cmd.getAttribute("boss").isOptimizedInterception());
        assertTrue(cmd.getAttribute("salary").isOptimizedInterception());
    }

    /**
     * Absolute attribute numbers: Person age 0, name 1; Employee boss 2, salary 3.
     */
    @Test
    public void generatedMembersFollowTheStateManagerContract() throws Exception {
        Class<?> employee = enhanced.loadClass("enhtest.Employee");
        // newInstance gives an enhanced Employee that also serves as its ObjectFactory;
        // _vjpaCreate must return exactly that class, not a subclass.
        PersistenceCapable e = (PersistenceCapable) ((ObjectFactory) employee.newInstance())._vjpaCreate();
        assertSame(employee, e.getClass());
        e._vjpaSetId(7L);
        assertEquals(7L, e._vjpaGetId());
        // Absolute numbers from the javadoc above: 1 is the inherited name, 3 is salary.
        e._vjpaSetAttribute(1, "Ann");
        e._vjpaSetAttribute(3, 2.5d);
        assertEquals("Ann", call(e, "getName"));
        assertEquals(2.5d, e._vjpaGetAttribute(3));
        // The plain setter setId is expected to throw PersistenceException and leave the id at 7;
        // call unwraps the reflective wrapper so this catch sees it.
        try {
            call(e, "setId", 8L);
            fail();
        } catch (PersistenceException expected) {
            assertEquals(7L, e._vjpaGetId());
        }

        // A second Employee that the recorder hands back from load(int, Object), so getBoss can be
        // checked by identity.
        Object boss = employee.newInstance();
        Recorder recorder = new Recorder(boss);
        e._vjpaSetStateManager(recorder.proxy(StateManager.class));
        // INTERCEPT_WRITE makes setAge report markDirty(0), age being attribute 0; under
        // DONT_INTERCEPT setName logs nothing, yet getBoss still calls load(2, null) and returns
        // boss; under INTERCEPT_READ_WRITE getSalary logs the no-argument load().
        e._vjpaSetIntercept(PersistenceCapable.INTERCEPT_WRITE);
        call(e, "setAge", 41);
        e._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
        call(e, "setName", "Bea");
        assertSame(boss, call(e, "getBoss"));
        e._vjpaSetIntercept(PersistenceCapable.INTERCEPT_READ_WRITE);
        call(e, "getSalary");
        assertEquals(Arrays.asList("markDirty(0)", "load(2, null)", "load()"), recorder.calls);

        // Only calls is cleared; values is still empty because no set call has been made yet, so
        // its indices will equal attribute numbers.
        recorder.calls.clear();
        e._vjpaMarshal(recorder.proxy(DataCollector.class));
        // Marshal visits attributes 0 to 3 in order, so values becomes [41, Bea, boss, 2.5].
        assertEquals(Arrays.asList("setInt(0, 41)", "setString(1, Bea)", "setObject(2, " + boss + ")", "setDouble(3, 2.5)"), recorder.calls);

        // The copy reads each attribute back from values through the DataProvider proxy, e.g.
        // attribute 0 gives 41.
        PersistenceCapable copy = e._vjpaNewInstance();
        copy._vjpaUnmarshal(recorder.proxy(DataProvider.class));
        assertEquals(41, call(copy, "getAge"));
        assertSame(boss, copy._vjpaGetAttribute(2));
    }

    @Test
    public void missingDestDirIsRejected() throws Exception {
        // Runs the enhancer in a child JVM on the test class path with -b but no -d, merging
        // stderr into stdout so one stream carries the message.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), EnhancerMain.class.getName(), "-b", tmp.getRoot().getPath())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        // The output is read to the end before waitFor, so a full pipe cannot block the child.
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        // Exit status 2 is the expected answer to the missing option.
        assertEquals(2, p.waitFor());
        assertTrue(out.toString(), out.toString().contains("Missing required option: d"));
    }

    /**
     * Takes the first public method, inherited ones included, with the given name and argument
     * count, and rethrows what the method itself threw instead of InvocationTargetException;
     * NoSuchMethodException if none matches.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Records every call as "name(args)". load(int, Object) answers the given value, the
     * DataProvider getters answer what the DataCollector received.
     */
    static class Recorder implements InvocationHandler {
        /**
         * Each proxied call in order, formatted as name(args).
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Second argument of every set call in order; DataProvider getters index it by attribute
         * number, so collector calls must come in attribute order.
         */
        final List<Object> values = new ArrayList<Object>();
        private final Object loaded;

        Recorder(Object loaded) {
            this.loaded = loaded;
        }

        <T> T proxy(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Arrays.toString gives [2, null]; stripping the brackets makes load(2, null), and a
            // call without arguments becomes load().
            String list = args == null ? "" : Arrays.toString(args);
            calls.add(method.getName() + "(" + (list.isEmpty() ? "" : list.substring(1, list.length() - 1)) + ")");
            // Assumes every set method takes the value as its second argument.
            if (method.getName().startsWith("set")) {
                values.add(args[1]);
            }
            // Only load with arguments answers loaded; load() falls through to null.
            if (method.getName().equals("load") && args != null) {
                return loaded;
            }
            // DataProvider getters answer the value stored at the attribute number passed first.
            if (method.getDeclaringClass() == DataProvider.class) {
                return values.get((Integer) args[0]);
            }
            return null;
        }
    }
}

/*
 * Holds the Java sources and the persistence.xml used as enhancer input, compiles chosen sources
 * with the system Java compiler against the test class path, and gives class loaders over the
 * output. Tests call writeInput first, point the enhancer at dir/classes and dir/resources, then
 * load the result with loaderFor.
 */
package com.bralevo.jpa.enhancer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test input shared by the enhancer tests: two entities with field access (Employee extends
 * Person), one with property access (Customer), a class that is no entity and a persistence.xml,
 * compiled into a temporary folder that is not on the test class path.
 */
final class EnhancerTestSupport {

    /**
     * Person declares id and version plus two plain fields; setId ignores ids of 0 or less, and
     * the second constructor writes name through its setter.
     */
    static final String PERSON = "package enhtest;\n"
            + "import javax.persistence.*;\n"
            + "@Entity\n"
            + "public class Person {\n"
            + "    @Id long id;\n"
            + "    @Version int version;\n"
            + "    String name;\n"
            + "    int age;\n"
            + "    public Person() {}\n"
            + "    public Person(String name) { setName(name); }\n"
            + "    public String getName() { return name; }\n"
            + "    public void setName(String name) { this.name = name; }\n"
            + "    public int getAge() { return age; }\n"
            + "    public void setAge(int age) { this.age = age; }\n"
            + "    public void setId(long id) { if (id > 0) { this.id = id; } }\n"
            + "}\n";

    /**
     * Employee adds a basic field and a relation field over Person; bossOrSelf returns this when
     * boss is null.
     */
    static final String EMPLOYEE = "package enhtest;\n"
            + "import javax.persistence.*;\n"
            + "@Entity\n"
            + "public class Employee extends Person {\n"
            + "    @Basic double salary;\n"
            + "    @ManyToOne(targetEntity = Person.class) Person boss;\n"
            + "    public Employee() {}\n"
            + "    public double getSalary() { return salary; }\n"
            + "    public void setSalary(double salary) { this.salary = salary; }\n"
            + "    public Person getBoss() { return boss; }\n"
            + "    public void setBoss(Person boss) { this.boss = boss; }\n"
            + "    public Person bossOrSelf() { return boss != null ? boss : this; }\n"
            + "}\n";

    static final String CUSTOMER = "package enhtest;\n"
            + "import javax.persistence.*;\n"
            + "@Entity\n"
            + "public class Customer {\n"
            + "    private Long key;\n"
            + "    private String name;\n"
            + "    public Customer() { setName(\"new\"); }\n"
            + "    @Id public Long getKey() { return key; }\n"
            + "    public void setKey(Long key) { this.key = key; }\n"
            + "    @Column(name = \"n\") public String getName() { return name; }\n"
            + "    public void setName(String name) { this.name = name; }\n"
            + "}\n";

    static final String HELPER = "package enhtest;\n"
            + "public class Helper {\n"
            + "    public String hello() { return \"hello\"; }\n"
            + "}\n";

    /**
     * Unit enh lists Person and Employee only; unit other lists no classes.
     */
    static final String PERSISTENCE_XML = "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">\n"
            + "  <persistence-unit name=\"enh\">\n"
            + "    <class>enhtest.Person</class>\n"
            + "    <class>enhtest.Employee</class>\n"
            + "  </persistence-unit>\n"
            + "  <persistence-unit name=\"other\"/>\n"
            + "</persistence>\n";

    private EnhancerTestSupport() {
    }

    /**
     * Compiles the sources into dir/classes and writes the persistence.xml into
     * dir/resources/META-INF.
     */
    static void writeInput(File dir, String... sources) throws IOException {
        File src = new File(dir, "src");
        File classes = new File(dir, "classes");
        classes.mkdirs();
        List<String> args = new ArrayList<String>();
        args.add("-d");
        args.add(classes.getPath());
        args.add("-cp");
        // The test class path supplies the javax.persistence annotations.
        args.add(System.getProperty("java.class.path"));
        for (String source : sources) {
            String name = source.substring(source.indexOf("class ") + 6, source.indexOf(' ', source.indexOf("class ") + 6));
            File file = new File(src, "enhtest/" + name + ".java");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
            args.add(file.getPath());
        }
        // getSystemJavaCompiler returns null when no compiler is present, so these tests need a
        // JDK.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[args.size()])));
        // Always written, replacing any earlier file; callers that need other content write theirs
        // after this call.
        File xml = new File(dir, "resources/META-INF/persistence.xml");
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), PERSISTENCE_XML.getBytes(StandardCharsets.UTF_8));
    }

    static ClassLoader loaderFor(File dir) throws MalformedURLException {
        // The parent is the test loader, so spi types resolve to the same classes the tests use
        // and isAssignableFrom holds; enhtest classes are not on that parent path and come from
        // dir, which may be a directory or a jar.
        return new URLClassLoader(new URL[] { dir.toURI().toURL() }, EnhancerTestSupport.class.getClassLoader());
    }
}

/*
 * Command-line entry point: parses options with Commons CLI, builds a BuildTimeEnhancer from them
 * and hands it the files to enhance. The persistence-unit policy is single-unit by default,
 * lenient with -l, or strict with an explicit -u list, and -l together with -u is rejected.
 * Positional file arguments are resolved against the base dir; with none, the base dir is walked
 * recursively in case-insensitive name order. Every enhance call runs inside the Runnable passed
 * to runWithOwnClassLoader.
 */
package com.bralevo.jpa.enhancer.main;

import com.bralevo.jpa.enhancer.PersistenceUnitPolicy;
import com.bralevo.jpa.enhancer.ant.BuildTimeEnhancer;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class EnhancerMain {

    public static void main(String[] args) throws MalformedURLException {
        final Options opts = new Options();

        // OptionBuilder keeps static pending state that each create call consumes and resets, so
        // every option's with/has/is calls must come right before its own create.
        OptionBuilder.withDescription("print usage and exit");
        opts.addOption(OptionBuilder.create("h"));

        OptionBuilder.withArgName("classpath");
        OptionBuilder.withLongOpt("classpath");
        // One argument; parseClasspath splits it on the path separator.
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("used to resolve dependencies and persistence.xml");
        opts.addOption(OptionBuilder.create("cp"));

        OptionBuilder.withArgName("baseDir");
        // Required options make parse throw when they are absent, which ends in usage and exit
        // status 2.
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("baseDir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("base dir to lookup for the files to enhance. default is current dir");
        opts.addOption(OptionBuilder.create("b"));

        OptionBuilder.withArgName("destDir");
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("destdir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("destination directory");
        opts.addOption(OptionBuilder.create("d"));

        OptionBuilder.withArgName("lenient");
        // Without hasArg, -l takes no value; only its presence is read.
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("lenient");
        OptionBuilder
                .withDescription("Boolean value. true causes the enhancer to processes all persistence units found in the class path.");
        opts.addOption(OptionBuilder.create("l"));

        OptionBuilder.withArgName("enhanceUnlistedEntities");
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("enhanceUnlistedEntities");
        OptionBuilder.withDescription("enhance classes annotated as @Entity even if not listed in the persistence.xml");
        opts.addOption(OptionBuilder.create("eu"));

        OptionBuilder.withArgName("\"unit1, unit2, ..., unit n\"");
        OptionBuilder
                .withDescription("Persistence unit(s) (wrapped in double quotes if more than one) to be processed if lenient flag is not specified. Omitting this option causes the enhancer to ensure that only one persistence unit can be found in the classpath raising an error otherwise.");
        // One argument, split on commas later: "a, b" gives units a and b, and empty pieces are
        // dropped.
        OptionBuilder.hasArg();
        OptionBuilder.withLongOpt("persistenceUnit");
        opts.addOption(OptionBuilder.create("u"));

        // Presence of -i makes the second BuildTimeEnhancer constructor argument false.
        OptionBuilder.withDescription("isolated mode: classpath wont be inherited from enhancer vm");
        opts.addOption(OptionBuilder.create("i"));

        // With no arguments, usage goes to stdout and main returns normally, while -h prints usage
        // to stderr.
        if (args.length == 0) {
            usage(System.out, opts);
            return;
        }
        CommandLineParser p = new BasicParser();
        CommandLine cl = null;
        try {
            // Unknown options, missing required options and options lacking their value all throw
            // ParseException.
            cl = p.parse(opts, args);
            if (cl.hasOption('h')) {
                usage(System.err, opts);
                return;
            }
        } catch (ParseException e) {
            usage(System.err, opts);
            System.out.println("");
            System.out.println(e.getMessage());
            // System.exit does not return, so the code below only runs with a parsed cl.
            System.exit(2);
        }

        final File destDir = new File(cl.getOptionValue("d"));
        final File baseDir = new File(cl.getOptionValue("b"));
        // A missing base dir exits with status 1 before anything is enhanced.
        if (!baseDir.exists()) {
            baseDirDoesntExist(baseDir.getAbsolutePath(), opts);
        }
        boolean isolatedMode = cl.hasOption("i");

        if (!cl.hasOption("d")) {
            missingDestDir(opts);
        }
        List<URL> classpath = new ArrayList<URL>();
        if (cl.hasOption("cp")) {
            parseClasspath(classpath, cl.getOptionValue("cp"));
        }

        PersistenceUnitPolicy policy = PersistenceUnitPolicy.SinglePersistenceUnit;
        if (cl.hasOption("l")) {
            policy = PersistenceUnitPolicy.Lenient;
        }

        String[] persistenceUnitNames = null;
        // -u switches to the strict policy; combined with -l it prints an error and usage and
        // returns without calling System.exit.
        if (cl.hasOption("u")) {
            if (policy == PersistenceUnitPolicy.Lenient) {
                System.err
                        .println("Persistence units cannot be specified in 'lenient' mode (-l). Usually excluding the -lenient opt solves this issue.");
                usage(System.err, opts);
                return;
            } else {
                policy = PersistenceUnitPolicy.Strict;
                // Example: -u "a, ,b" splits into "a", " ", "b" and keeps {"a","b"}; an empty
                // result array still selects the strict policy.
                persistenceUnitNames = removeEmptyEntries(cl.getOptionValue("u").split(","));
            }
        }

        // The anonymous subclass sends verbose log messages to stdout.
        final BuildTimeEnhancer enhancer = new BuildTimeEnhancer(classpath.toArray(new URL[classpath.size()]),
                !isolatedMode, destDir, policy, cl.hasOption("eu"), persistenceUnitNames) {
            @Override
            protected void verboseLog(String msg) {
                System.out.println(msg);
            }
        };

        final List<File> files = new ArrayList<File>();
        // The raw argument list is cast element by element; a relative name such as "Foo.class"
        // with -b build becomes build/Foo.class, while absolute paths are kept as given.
        for (Object fileName : cl.getArgList()) {
            File file = new File((String) fileName);
            if (!file.isAbsolute()) {
                file = new File(baseDir, (String) fileName);
            }
            files.add(file);
        }
        // The whole enhancement loop, including the directory walk, runs inside this Runnable.
        enhancer.runWithOwnClassLoader(new Runnable() {
            @Override
            public void run() {
                enhance(enhancer, baseDir, files);
            }
        });
    }

    /**
     * Trims each entry: "a,, b" gives {"a","b"}.
     */
    private static String[] removeEmptyEntries(String[] entries) {
        List<String> processed = new ArrayList<String>();
        for (String e : entries) {
            if (!e.trim().isEmpty()) {
                processed.add(e.trim());
            }
        }
        return processed.toArray(new String[processed.size()]);
    }

    private static void usage(PrintStream stream, Options opts) {
        StringWriter sw = new StringWriter();
        // Autoflush makes each println reach sw, whose text becomes the help footer.
        PrintWriter traillingOut = new PrintWriter(sw, true);

        traillingOut.println("If no files are passed as < file>, then all files from basedir will be used.");
        traillingOut.println("Classes and jar files are supported as < file>.");
        traillingOut.println("For now wildcards are not supported.");

        StringWriter usageSW = new StringWriter();
        PrintWriter usageOut = new PrintWriter(usageSW);
        HelpFormatter hf = new HelpFormatter();
        // Width 80, left pad 1, description pad 3, and autoUsage true so the first line lists the
        // options.
        hf.printHelp(usageOut, 80, EnhancerMain.class.getSimpleName(), "", opts, 1, 3, sw.toString(), true);
        String lineSeparator = System.getProperty("line.separator");
        // The file-argument synopsis is inserted before the first line separator, so the generated
        // "usage: EnhancerMain ..." line gains " [< file> [ ... <fileN>]]" at its end.
        stream.print(usageSW.toString().replaceFirst(lineSeparator,
                " [< file> [ ... <fileN>]]" + lineSeparator));
    }

    private static void enhance(BuildTimeEnhancer enhancer, File baseDir, List<File> files) {
        // Explicit files are enhanced one by one in command-line order, each against the same base
        // dir.
        if (!files.isEmpty()) {
            for (File file : files) {
                enhancer.enhance(baseDir, file);
            }
        } else { // enhance all files under base dir
            enhanceDir(enhancer, baseDir, baseDir);
        }
    }

    private static void enhanceDir(BuildTimeEnhancer enhancer, File baseDir, File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, for instance when
        // -b names a plain file.
        if (files == null) {
            throw new IllegalStateException("Not a readable directory: " + dir.getAbsolutePath());
        }
        // listFiles gives no order, so entries are sorted case-insensitively to keep runs
        // repeatable; e.g. B.class and a.class run as a.class, then B.class.
        for (File file : orderByFileName(files)) {
            if (file.isDirectory()) {
                // Subdirectories are walked depth-first at their sorted position, with baseDir
                // passed unchanged at every depth.
                enhanceDir(enhancer, baseDir, file);
            } else {
                enhancer.enhance(baseDir, file);
            }
        }
    }

    private static List<File> orderByFileName(File[] files) {
        List<File> ret = new ArrayList<File>(Arrays.asList(files));
        Collections.sort(ret, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return ret;
    }

    private static void missingDestDir(Options opts) {
        System.err.println("Missing destination directory.");
        usage(System.err, opts);
        // Status 1 marks a bad path, as opposed to status 2 for parse errors.
        System.exit(1);
    }

    private static void baseDirDoesntExist(String basedir, Options options) {
        System.err.println("Base dir doesnt exist: " + basedir);
        usage(System.err, options);
        System.exit(1);
    }

    private static void parseClasspath(List<URL> classpath, String line) throws MalformedURLException {
        // splits on the path separator, honouring double quotes and backslash escapes
        final int l = line.length();
        boolean escaping = false;
        boolean inDoubleQuotes = false;
        String arg = "";
        for (int i = 0; i < l; i++) {

            final char c = line.charAt(i);
            if (escaping) {
                arg += c;
                escaping = false;
            } else if (c == '\\' && File.separatorChar != '\\') {
                escaping = true;
            } else if (inDoubleQuotes) {
                if (c == '"') {
                    inDoubleQuotes = false;
                } else {
                    arg += c;
                }
            } else if (c == '"') {
                inDoubleQuotes = true;
            } else if (c == File.pathSeparatorChar) {
                // Empty entries, as in "a.jar::b.jar", are skipped; each kept entry becomes a URL
                // through its absolute path.
                if (!arg.isEmpty()) {
                    classpath.add(new File(arg).toURI().toURL());
                    arg = "";
                }
            } else {
                arg += c;
            }
        }
        // The last entry has no trailing separator, so it is added after the loop; an unclosed
        // quote just takes the rest of the line.
        if (!arg.isEmpty()) {
            classpath.add(new File(arg).toURI().toURL());
        }
    }
}

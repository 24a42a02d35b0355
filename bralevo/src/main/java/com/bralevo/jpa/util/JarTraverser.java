/*
 * Opens a jar file and walks its entries in the order JarFile enumerates them. The procedure gets
 * each entry's name paired with an open stream to its bytes. Every stream and the jar itself are
 * closed even when the procedure throws.
 */
package com.bralevo.jpa.util;

import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.foundation.Procedure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Hands each entry of a jar, with its name and content, to a procedure.
 */
public class JarTraverser {

    public enum Option {
        SkipFolders
    }

    private final File jar;
    private final List<Option> options;

    public JarTraverser(File jar, Option... options) {
        this.jar = jar;
        // With no options the list is empty and folder entries are passed too.
        this.options = Arrays.asList(options);
    }

    public void traverse(Procedure<Pair<String, InputStream>> procedure) throws IOException {
        final JarFile jarFile = new JarFile(jar);
        try {
            final Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                if (entry.isDirectory() && options.contains(Option.SkipFolders)) {
                    continue;
                }
                // The stream is closed as soon as run returns, so the procedure must read it there
                // and not keep it.
                final InputStream in = jarFile.getInputStream(entry);
                try {
                    procedure.run(Pair.of(entry.getName(), in));
                } finally {
                    in.close();
                }
            }
        } finally {
            jarFile.close();
        }
    }
}

package com.bralevo.query.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the segments of a path one at a time, as a parser meets them, e.g.
 * pathBuilder("e").append("address").append("city").build() gives e.address.city.
 */
public class FieldPathBuilder {

    private final String root;
    private final List<String> path = new ArrayList<String>();

    public FieldPathBuilder(String root) {
        this.root = root;
    }

    public FieldPathBuilder append(String field) {
        path.add(field);
        return this;
    }

    public FieldPath build() {
        return new FieldPath(root, path.toArray(new String[path.size()]));
    }
}

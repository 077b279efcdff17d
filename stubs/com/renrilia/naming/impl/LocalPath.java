/*
 * Stand-in for the naming framework: objects read from <path>/<id>.xml in a folder.
 */
package com.renrilia.naming.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class LocalPath<T> extends Classpath<T> {

    protected File file(String id) {
        return new File(path, id + ".xml");
    }

    @Override
    protected InputStream open(String id) throws IOException {
        File file = file(id);
        return file.isFile() ? new FileInputStream(file) : null;
    }
}

/*
 * Stand-in for the naming framework: objects read from <path>/<id>.xml in a folder, read again
 * when the file changed after the object was loaded.
 */
package com.renrilia.naming.impl;

import com.renrilia.load.Loadable;

public abstract class HotPath<T extends Loadable> extends LocalPath<T> {

    @Override
    public T lookup(String id) {
        return objects.compute(id, (key, found) ->
                found == null || file(key).lastModified() > found.getTimestamp() ? load(key) : found);
    }
}

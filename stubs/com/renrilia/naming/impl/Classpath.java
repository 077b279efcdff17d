/*
 * Stand-in for the naming framework: objects read from <path>/<id>.xml on the class path. The
 * object is made from the root element's module attribute, else getDefaultClass(), configured
 * with that element, and kept for the next lookup. LocalPath and HotPath read from a folder
 * instead by overriding open.
 */
package com.renrilia.naming.impl;

import com.renrilia.naming.NamingContext;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.util.Configurable;
import com.renrilia.util.Factory;
import com.renrilia.util.XmlTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public abstract class Classpath<T> implements NamingContext<T>, Configurable {

    protected static final Logger LOG = LoggerFactory.getLogger(Classpath.class);

    protected String path = "";

    protected Properties settings = null;

    protected Map<String, T> objects = new ConcurrentHashMap<>();

    public abstract String getDefaultClass();

    /**
     * The activity named in the log line for a missing file.
     */
    protected abstract String getLogActivity();

    @Override
    public void configure(Properties p) {
        settings = p;
        path = PropertiesConstants.getString(p, "path", path);
    }

    @Override
    public T lookup(String id) {
        return objects.computeIfAbsent(id, this::load);
    }

    /**
     * The file of that id, or null when there is none.
     */
    protected InputStream open(String id) throws IOException {
        String name = StringUtils.removeStart(path + "/" + id + ".xml", "/");
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    protected T load(String id) {
        try (InputStream in = open(id)) {
            if (in == null) {
                LOG.warn("[{}] No {} in {}", getLogActivity(), id, path);
                return null;
            }
            Element root = XmlTools.loadFromInputStream(in).getDocumentElement();
            String module = StringUtils.defaultIfEmpty(root.getAttribute("module"), getDefaultClass());
            return new Factory<T>().newInstance(module, root, settings);
        } catch (Exception ex) {
            LOG.error("[{}] Can not load {} from {}", getLogActivity(), id, path, ex);
            return null;
        }
    }
}

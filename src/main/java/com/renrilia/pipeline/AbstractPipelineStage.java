/*
 * Carries the common identity and settings of a pipeline stage: an id, a fault-tolerance flag, a
 * key prefix and the non-empty attributes of its XML element, kept as name/value pairs for
 * subclasses to export. It also implements every listener callback by forwarding to an optional
 * delegate listener, so a stage can stand wherever a PipelineListener is expected. When no
 * delegate is set, the callbacks do nothing and isCanceled answers false. Subclasses assign the
 * delegate, typically in prepare, so that must happen before any callback is expected to reach it.
 */
package com.renrilia.pipeline;

import com.renrilia.load.Loadable;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.uid.IdGenerator;
import com.renrilia.util.Configurable;
import com.renrilia.util.XMLConfigurable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class AbstractPipelineStage extends Loadable.Abstract implements PipelineStage, XMLConfigurable, Configurable, PipelineListener {

    protected Logger LOG = LoggerFactory.getLogger(AbstractPipelineStage.class);

    /**
     * Filled by loadPairs in attribute order and only ever appended to, so configuring the same
     * instance twice leaves duplicate entries.
     */
    protected List<Pair<String, String>> pairs = new ArrayList<>();

    /**
     * Read with getRaw rather than getString; subclasses resolve it against the run context with
     * transform when exporting pairs.
     */
    protected String $prefix = "stage.";

    protected PipelineListener listener = null;

    protected String id = "default";
    protected boolean faultTolerable = false;

    protected IdGenerator uid = null;
    /**
     * StringUtils.isEmpty makes this true for a null or empty id, so the default "default" is not
     * null.
     */
    public boolean isNull() {
        return StringUtils.isEmpty(id);
    }

    public String getId() {
        return this.id;
    }

    @Override
    public boolean isFaultTolerable() {
        return faultTolerable;
    }

    public void configure(Properties p) {
        $prefix = PropertiesConstants.getRaw(p, "prefix", $prefix);

        // Each current value is the fallback, so keys absent from p keep whatever was set before.
        id = PropertiesConstants.getString(p, "id", id);
        faultTolerable = PropertiesConstants.getBoolean(p, "tolerable", faultTolerable);
    }

    @Override
    public void configure(Element e, Properties p) {
        XmlElementProperties props = new XmlElementProperties(e, p);
        configure(props);
        loadPairs(e, p);
    }

    protected void loadPairs(Element e, Properties p) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node node = attrs.item(i);
            String key = node.getNodeName();
            String value = node.getNodeValue();
            // Both the name and the value must be non-empty; for example, an attribute note="" is
            // dropped.
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value))
                pairs.add(Pair.of(key, value));
        }
    }

    public boolean isCanceled(String jobId) {
        return listener != null && listener.isCanceled(jobId);
    }

    public String newId() {
        // When a delegate is present it supplies the id; otherwise the uid generator is used.
        return listener == null ? uid.nextId() : listener.newId();
    }

    public void onCreate(String jobId, Properties ctx) {
        if (listener != null)
            listener.onCreate(jobId, ctx);
    }

    public void onFinish(String jobId, Properties ctx) {
        if (listener != null)
            listener.onFinish(jobId, ctx);
    }

    public void onCreate(String jobId, String stageId, Properties ctx) {
        if (listener != null)
            listener.onCreate(jobId, stageId, ctx);
    }

    public void onFinish(String jobId, String stageId, Properties ctx) {
        if (listener != null)
            listener.onFinish(jobId, stageId, ctx);
    }

    public void onCreate(String jobId, String stageId, String stepId, Properties ctx) {
        if (listener != null)
            listener.onCreate(jobId, stageId, stepId, ctx);
    }

    public void onFinish(String jobId, String stageId, String stepId, Properties ctx) {
        if (listener != null)
            listener.onFinish(jobId, stageId, stepId, ctx);
    }

    public void onStart(String jobId, Properties ctx) {
        if (listener != null)
            listener.onStart(jobId, ctx);
    }

    public void onStart(String jobId, String stageId, Properties ctx) {
        if (listener != null)
            listener.onStart(jobId, stageId, ctx);
    }

    public void onStart(String jobId, String stageId, String stepId, Properties ctx) {
        if (listener != null)
            listener.onStart(jobId, stageId, stepId, ctx);
    }

}

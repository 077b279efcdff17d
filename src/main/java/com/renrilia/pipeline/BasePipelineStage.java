/*
 * Adds optional on-prepare and on-clean scripts to a stage, read from child elements during
 * configure. prepare sets the listener and exports the attribute pairs into the run context under
 * the resolved prefix. It then runs the prepare script and copies every variable the script leaves
 * in its context back into ctx; clean only runs the clean script. Script errors are logged and
 * swallowed, so a failing script never stops the stage. Subclasses finish configuration in
 * onConfigure.
 */
package com.renrilia.pipeline;

import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.util.XmlTools;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.ModuleRegister;
import com.renrilia.xscript.Script;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Element;

/**
 * Base pipeline stage
 */
public abstract class BasePipelineStage extends AbstractPipelineStage implements ModuleRegister {

    protected Logiclet onPrepare = null;

    protected Logiclet onClean = null;

    public void prepare(String jobId, Properties ctx, PipelineListener listener){
        this.listener = listener;

        /** 初始化环境变量 */
        String prefix = PropertiesConstants.transform(ctx, $prefix, "stage.");
        // With prefix "stage.", an attribute retries="3" becomes ctx key "stage.retries" with
        // value "3".
        for (Pair<String, String> pair : pairs)
            PropertiesConstants.setString(ctx, String.format("%s%s", prefix, pair.getKey()), pair.getValue());

        if (onPrepare != null) {
            LogicletContext logicletContext = new LogicletContext(ctx);
            try {
                // The script gets a fresh empty root object as both input and output, so its
                // results reach ctx only through the context variables listed below.
                XsObject doc = new JsonObject("root", new HashMap<String, Object>());
                onPrepare.execute(doc, doc, logicletContext, null);

                /** 把logicletContext设置到记录集 */
                List<Pair<String, String>> env = new ArrayList<>();
                logicletContext.list(env);
                for (Pair<String, String> pair : env)
                    PropertiesConstants.setString(ctx, pair.getKey(), pair.getValue());
            } catch (Exception ex) {
                this.LOG.error("Failed to prepare job stage:{}-{}", jobId, getId(), ex);
            }
        }
    }

    public void clean(String jobId, Properties ctx, PipelineListener listener){
        if(onClean != null){
            LogicletContext logicletContext = new LogicletContext(ctx);
            try {
                XsObject doc = new JsonObject("root", new HashMap<String, Object>());
                onClean.execute(doc, doc, logicletContext, null);
            }catch (Exception ex){
                this.LOG.error("Failed to clean step:{}-{}", jobId, getId(), ex);
            }
        }
    }

    @Override
    public void configure(Element e, Properties p) {
        XmlElementProperties props = new XmlElementProperties(e, p);
        configure(props);

        /** 添加配置文件中的属性 */
        loadPairs(e, p);

        Element elem = XmlTools.getFirstElementByPath(e, "on-prepare");
        if (elem != null) {
            // This stage is passed as the module register, which DefaultPipeline does not do for
            // its own scripts.
            onPrepare = Script.create(elem, props, this);
        }

        elem = XmlTools.getFirstElementByPath(e, "on-clean");
        if(elem != null){
            onClean = Script.create(elem, props, this);
        }

        // Called last, so a subclass sees the scripts and pairs already loaded.
        onConfigure(e, props);
    }

    protected abstract void onConfigure(Element e, Properties p);

}

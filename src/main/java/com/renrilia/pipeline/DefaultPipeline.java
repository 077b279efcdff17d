/*
 * Runs its configured stages in order as one job and records the outcome in ctx under $state and
 * $stateMessage. prepare stores the listener and exports the pipeline's pairs, its id and runId
 * before any script runs. run then fires job create and start, prepares every stage, and runs the
 * stages one by one. In a finally block it runs the clean script and fires job finish. The
 * pipeline's own callbacks and newId go through the listener saved by prepare, while stages get
 * the listener passed to run, so prepare should come first for job and stage events to be
 * reported.
 */
package com.renrilia.pipeline;

import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.util.Factory;
import com.renrilia.util.XmlTools;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.Script;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultPipeline extends AbstractPipelineStage implements PipelineListener, Pipeline {

    /**
     * Built from the stage child elements in document order; elements that fail to build are left
     * out.
     */
    protected List<PipelineStage> stages = new ArrayList<>();

    protected Logiclet onPrepare = null;

    protected Logiclet onClean = null;

    @Override
    public void prepare(String jobId, Properties ctx, PipelineListener listener) {
        this.listener = listener;

        /** 初始化环境变量*/
        String prefix = PropertiesConstants.transform(ctx, $prefix, "pp.");
        for (Pair<String, String> pair : pairs)
            PropertiesConstants.setString(ctx, String.format("%s%s", prefix, pair.getKey()), pair.getValue());

        // With the default prefix and id "etl", ctx gets "pp.id" = "etl".
        PropertiesConstants.setString(ctx, String.format("%sid", prefix), getId());

        // The job id is stored under an unprefixed key, unaffected by the prefix setting.
        PropertiesConstants.setString(ctx, "runId", jobId);

        /**添加配置文件中的脚本处理逻辑*/
        if (onPrepare != null) {
            LogicletContext logicletContext = new LogicletContext(ctx);
            try {
                XsObject doc = new JsonObject("root", new HashMap<String, Object>());
                onPrepare.execute(doc, doc, logicletContext, null);

                /** 把logicletContext设置到记录集*/
                List<Pair<String, String>> env = new ArrayList<>();
                logicletContext.list(env);
                for (Pair<String, String> pair : env)
                    PropertiesConstants.setString(ctx, pair.getKey(), pair.getValue());
            } catch (Exception ex) {
                this.LOG.error("Failed to prepare job:{}", getId(), ex);
            }
        }
    }

    protected void stagePrepare(String jobId, Properties ctx, PipelineListener listener,
                                List<StageContext> stageContexts){

        // Every stage is prepared before any stage runs; with three stages they get runOrder 0, 1
        // and 2, and each gets its own run id from newId, stored as stageRunId.
        int order = 0;
        for (PipelineStage stage : stages) {
            String stageRunId = newId();
            StageContext stageContext = new StageContext(stageRunId, ctx, stage);
            PropertiesConstants.setInt(stageContext, "runOrder", order++);
            PropertiesConstants.setString(stageContext, "stageRunId", stageRunId);

            stage.prepare(jobId, stageContext, listener);
            // The stage create event fires after the stage's own prepare, so listeners receive the
            // values it exported into the stage context.
            onCreate(jobId, stageRunId, stageContext);

            stageContexts.add(stageContext);
        }
    }

    protected void stageRun(String jobId, Properties ctx, PipelineListener listener, List<StageContext> stageContexts){

        boolean canceled = false, allOk = true;
        for (StageContext stageContext : stageContexts) {
            boolean toBreak = false;

            // Cancellation is checked only between stages; a stage already running completes
            // before the loop stops.
            if (isCanceled(jobId)) {
                canceled = true;
                toBreak = true;
            } else {
                String id = stageContext.getId();
                PipelineStage stage = stageContext.getStage();
                onStart(jobId, id, stageContext);

                stage.run(jobId, stageContext, listener);

                onFinish(jobId, id, stageContext);

                // A stage that never sets $state counts as Ok. A failure in a tolerable stage is
                // ignored: with stages A ok, B Failed but tolerable and C ok, the job ends Ok. If
                // B were not tolerable, C would not run and B's message would be copied to ctx.
                String stageState = PropertiesConstants.getString(stageContext, ID_STATE, "Ok", true);
                if (!stageState.equals("Ok") && !stage.isFaultTolerable()) {
                    PropertiesConstants.setString(ctx, ID_STATE, "Failed");
                    PropertiesConstants.setString(ctx, ID_STATE_MESSAGE, PropertiesConstants.getString(stageContext, ID_STATE_MESSAGE, "Failed", true));
                    allOk = false;
                    toBreak = true;
                }
            }

            if (toBreak) break;
        }

        // After a non-tolerated failure neither branch runs, leaving the Failed state set in the
        // loop.
        if (canceled) {
            PropertiesConstants.setString(ctx, ID_STATE, CODE_CANCELED);
            PropertiesConstants.setString(ctx, ID_STATE_MESSAGE, CODE_CANCELED);
        }else if (allOk) {
            PropertiesConstants.setString(ctx, ID_STATE, "Ok");
            PropertiesConstants.setString(ctx, ID_STATE_MESSAGE, "Ok");
        }
    }

    @Override
    public void run(String jobId, Properties ctx, PipelineListener listener) {

        onCreate(jobId, ctx);
        onStart(jobId, ctx);

        try {
            List<StageContext> stageContexts = new ArrayList<>();

            stagePrepare(jobId, ctx, listener, stageContexts);

            stageRun(jobId, ctx, listener, stageContexts);

        } catch (Exception ex) {
            PropertiesConstants.setString(ctx, ID_STATE, "Failed");
            PropertiesConstants.setString(ctx, ID_STATE_MESSAGE, ex.getMessage());
        } finally {

            // The clean script and the job finish event run whether stages succeeded, failed or
            // threw; a clean error is only logged.
            if (onClean != null) {
                LogicletContext logicletContext = new LogicletContext(ctx);
                try {
                    XsObject doc = new JsonObject("root", new HashMap<String, Object>());
                    onClean.execute(doc, doc, logicletContext, null);
                } catch (Exception ex) {
                    this.LOG.error("Failed to clean job:{}", getId(), ex);
                }
            }

            onFinish(jobId, ctx);
        }
    }

    @Override
    public void configure(Element e, Properties p) {

        XmlElementProperties props = new XmlElementProperties(e, p);
        // Set before configure so the pipeline defaults to "pp." while a prefix setting can still
        // override it.
        this.$prefix = "pp.";
        configure(props);

        /**添加配置文件中的属性*/
        loadPairs(e, p);

        NodeList nodeList = XmlTools.getNodeListByPath(e, "stage");
        Factory<PipelineStage> factory = new Factory<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element elem = (Element) node;
            try {
                // A stage that cannot be built is logged by its XML and skipped, so later stages
                // still load.
                PipelineStage stage = factory.newInstance(elem, props, "module");
                stages.add(stage);
            } catch (Exception ex) {
                LOG.error("Can not create pipeline stage:{}", XmlTools.node2String(elem));
            }
        }

        /**添加配置文件中的脚本处理逻辑*/
        Element elem = XmlTools.getFirstElementByPath(e, "on-prepare");
        if (elem != null) {
            onPrepare = Script.create(elem, props);
        }

        elem = XmlTools.getFirstElementByPath(e, "on-clean");
        if(elem != null){
            onClean = Script.create(elem, props);
        }
    }

}

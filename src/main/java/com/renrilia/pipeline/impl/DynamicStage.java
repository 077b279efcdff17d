/*
 * Lets a script decide at setup time how many steps the stage runs, all backed by one configured
 * step implementation. initSteps puts a StepContainer into a LogicletContext under
 * `$stageContexts` and then executes the script. Each `pp-new-step` segment the script reaches
 * runs its children in a child context and calls newStep. newStep wraps that context in a
 * StageContext, prepares the shared step with it and adds it to the result. register makes the
 * `pp-new-step` tag available, and onConfigure passes this stage to Script.create as the register.
 */
package com.renrilia.pipeline.impl;

import com.renrilia.pipeline.PipelineListener;
import com.renrilia.pipeline.PipelineStage;
import com.renrilia.pipeline.StageContext;
import com.renrilia.pipeline.StepStage;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.util.Factory;
import com.renrilia.util.XmlTools;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.ModuleRegister;
import com.renrilia.xscript.Script;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.core.Segment;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class DynamicStage extends StepStage implements ModuleRegister {

	/**
	 * Built from the `script` element in onConfigure; how many steps initSteps creates depends on
	 * it.
	 */
	protected Logiclet script = null;

	/**
	 * Built from the first `step` element only; every step the script creates shares this
	 * instance, each with its own StageContext.
	 */
	protected PipelineStage theStep = null;

	// key under which the step container is exposed to the script
	protected final static String ID = "$stageContexts";

	/**
	 * Reached by the script through the ID key; each call adds exactly one step.
	 */
	public static interface StepContainer {
		public void newStep(String stepId, Properties stepCtx);
	}

	@Override
	protected List<StageContext> initSteps(List<StageContext> stageContexts, String jobId, String stageRunId,
			Properties ctx, PipelineListener listener) {
		StepContainer container = new StepContainer() {
			// Belongs to the container created for one initSteps call, so numbering restarts at 0
			// on every call.
			protected int order = 0;

			@Override
			public void newStep(String stepId, Properties stepCtx) {
				// A null or empty id from the script gets a generated id; any other id is used as
				// given, and duplicates are not checked.
				String id = StringUtils.isEmpty(stepId) ? DynamicStage.this.newId() : stepId;
				// stepCtx is the child context built by NewStep, so values set inside the segment
				// become this step's properties.
				StageContext stageContext = new StageContext(id, stepCtx, theStep);
				PropertiesConstants.setInt(stageContext, "runOrder", order++);
				PropertiesConstants.setString(stageContext, "stepId", id);
				theStep.prepare(jobId, stageContext, listener);
				onCreate(jobId, stageRunId, id, stageContext);
				stageContexts.add(stageContext);
			}
		};

		LogicletContext logicletContext = new LogicletContext(ctx);
		XsObject doc = new JsonObject("root", new HashMap<>());
		try {
			// The container is removed in the finally block, so it never outlasts this call, even
			// when the script throws.
			logicletContext.setObject(ID, container);
			script.execute(doc, doc, logicletContext, null);
		} finally {
			logicletContext.removeObject(ID);
		}
		return stageContexts;
	}

	@Override
	protected void onConfigure(Element e, Properties props) {
		Element elem = XmlTools.getFirstElementByPath(e, "script");
		if (elem != null) {
			this.script = Script.create(elem, props, this);
		}

		elem = XmlTools.getFirstElementByPath(e, "step");
		try {
			Factory<PipelineStage> f = new Factory<PipelineStage>();
			this.theStep = f.newInstance(elem, props, "module");
		} catch (Exception ex) {
			LOG.error("Can not create pipeline stage:{}", XmlTools.node2String(elem), ex);
		}
	}

	/**
	 * A script segment that only acts inside initSteps: with no container under ID it does
	 * nothing, not even run its children. Otherwise its children run in a child context, then `id`
	 * is resolved against that context, so a child may set a value the id refers to. An id that
	 * resolves to "" makes newStep generate one.
	 */
	@AsLogiclet(tag = "pp-new-step")
	public static class NewStep extends Segment {
		protected String $id;

		public NewStep(String tag, Logiclet logiclet) {
			super(tag, logiclet);
		}

		@Override
		public void configure(Properties props) {
			super.configure(props);
			this.$id = PropertiesConstants.getRaw(props, "id", $id);
		}

		@Override
		protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
			StepContainer container = (StepContainer) ctx.getObject(ID);

			if (container != null) {
				LogicletContext childCtx = new LogicletContext(ctx);
				super.onExecute(root, current, childCtx, watcher);
				container.newStep(PropertiesConstants.transform(childCtx, $id, ""), childCtx);
			}
		}
	}

	@Override
	public void register(Logiclet logiclet) {
		logiclet.registerModule(NewStep.class);
	}
}

/*
 * Builds a fixed list of pipeline steps from the `step` child elements of the stage configuration,
 * then turns each one into its own StageContext when the stage sets up a run. onConfigure has to
 * fill `steps` before initSteps can produce anything. Steps keep their document order, and that
 * order becomes each context's runOrder.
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
import com.renrilia.xscript.Logiclet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultStage extends StepStage {

	/**
	 * Filled only by onConfigure, in document order; a step element that fails to build is left
	 * out, so later steps move up one place.
	 */
	protected List<PipelineStage> steps = new ArrayList<PipelineStage>();

	@Override
	protected List<StageContext> initSteps(List<StageContext> stageContexts, String jobId, String stageRunId,
			Properties ctx, PipelineListener listener) {
		// runOrder counts from 0, so three configured steps get 0, 1 and 2.
		int order = 0;
		for (PipelineStage step : steps) {
			String stepId = newId();
			StageContext stageContext = new StageContext(stepId, ctx, step);
			PropertiesConstants.setInt(stageContext, "runOrder", order++);
			PropertiesConstants.setString(stageContext, "stepId", stepId);
			// Each step is prepared with its own fresh context before onCreate is told about it
			// and before the context joins the returned list.
			step.prepare(jobId, stageContext, listener);
			this.onCreate(jobId, stageRunId, stepId, stageContext);
			stageContexts.add(stageContext);
		}
		return stageContexts;
	}

	@Override
	protected void onConfigure(Element e, Properties props) {
		NodeList nodeList = XmlTools.getNodeListByPath(e, "step");
		Factory<PipelineStage> f = new Factory<PipelineStage>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// Text and comment nodes between step elements are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element) node;
				try {
					PipelineStage stage = f.newInstance(elem, props, "module");
					steps.add(stage);
				} catch (Exception ex) {
					// The failure is only logged, so the remaining step elements are still built.
					LOG.error("Can not create pipeline stage:{}", XmlTools.node2String(elem), ex);
				}
			}
		}
	}

	public void register(Logiclet logiclet) {
	}
}

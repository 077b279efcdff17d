/*
 * Loads pipelines from a hot path. Their default class is DefaultPipeline's class name, which the
 * `dftClass` property can replace, and log activity is PipelineLoading.
 */
package com.renrilia.pipeline.naming;

import com.renrilia.naming.impl.HotPath;
import com.renrilia.pipeline.DefaultPipeline;
import com.renrilia.pipeline.Pipeline;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;

public class FromHotPath extends HotPath<Pipeline> {

	protected String dftClass = DefaultPipeline.class.getName();

	public String getDefaultClass() {
		return this.dftClass;
	}

	protected String getLogActivity() {
		return "PipelineLoading";
	}

	@Override
	public void configure(Properties p) {
		// When `dftClass` is not set, the current value, DefaultPipeline's class name, is kept.
		this.dftClass = PropertiesConstants.getString(p, "dftClass", this.dftClass, true);
		super.configure(p);
	}
}

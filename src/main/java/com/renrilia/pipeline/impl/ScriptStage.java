/*
 * Runs one configured script against the stage context and records the outcome there. The script
 * reports success by setting the state and state message in its own context; if it leaves them
 * unset, both become "Ok". An exception records "Failed" and the exception's message instead.
 * clean is called on every path, whether or not a script was configured or succeeded.
 */
package com.renrilia.pipeline.impl;

import com.renrilia.pipeline.BasePipelineStage;
import com.renrilia.pipeline.PipelineListener;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.util.XmlTools;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.Script;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import java.util.HashMap;

import org.w3c.dom.Element;

public class ScriptStage extends BasePipelineStage {

	/**
	 * Stays null when there is no `script` element; run then goes straight to clean.
	 */
	protected Logiclet script = null;

	@Override
	public void run(String jobId, Properties ctx, PipelineListener listener) {
		if (this.script != null) {
			LogicletContext logicletContext = new LogicletContext(ctx);
			try {
				// An empty JSON object serves as both root and current document.
				XsObject doc = new JsonObject("root", new HashMap<>());
				script.execute(doc, doc, logicletContext, null);
				PropertiesConstants.setString(ctx, ID_STATE,
						PropertiesConstants.getString(logicletContext, ID_STATE, "Ok", true));
				PropertiesConstants.setString(ctx, ID_STATE_MESSAGE,
						PropertiesConstants.getString(logicletContext, ID_STATE_MESSAGE, "Ok", true));
			} catch (Exception ex) {
				PropertiesConstants.setString(ctx, ID_STATE, "Failed");
				// ex.getMessage() can be null, so the stored message may be null.
				PropertiesConstants.setString(ctx, ID_STATE_MESSAGE, ex.getMessage());
			}
		}
		clean(jobId, ctx, listener);
	}

	@Override
	protected void onConfigure(Element e, Properties props) {
		Element elem = XmlTools.getFirstElementByPath(e, "script");
		if (elem != null) {
			this.script = Script.create(elem, props, this);
		}
	}

	public void register(Logiclet logiclet) {
	}
}

/*
 * Receives events and routes them by type. A run event names a run id and a pipeline id; the
 * pipeline is found through the naming context, then prepared and run with this server as its
 * listener. A cancel event records the run id, and isCanceled reports it until the job-level
 * onFinish removes it. Any other event, and any run or cancel event that fails a check, goes to
 * dispatch. As listener it runs an optional script when each job, stage and step is created,
 * started and finished. configure(Element, Properties) builds all of this from XML: settings,
 * handler, naming context, id generator and the nine hook scripts.
 */
package com.renrilia.pipeline;

import com.renrilia.event.Event;
import com.renrilia.event.EventServer;
import com.renrilia.naming.NamingContext;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.stream.Handler;
import com.renrilia.stream.HandlerFactory;
import com.renrilia.uid.IdGenerator;
import com.renrilia.uid.impl.Simple;
import com.renrilia.util.Factory;
import com.renrilia.util.XmlTools;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.Script;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

//管道服务
//用于根据消息id运行预先定义好的管道
public class PipelineServer extends EventServer.Abstract
                            implements PipelineListener{
  
  /**
   * Job-level hook scripts, built by loadEventHandler from the on-job-create, on-job-start and
   * on-job-finish elements; a null hook is simply skipped.
   */
  protected Logiclet onJobCreate = null;
  protected Logiclet onJobStart = null;
  protected Logiclet onJobFinish = null;
  
  
  /**
   * Stage-level hook scripts, loaded from the on-stage-create, on-stage-start and on-stage-finish
   * elements.
   */
  protected Logiclet onStageCreate = null;
  protected Logiclet onStageStart = null;
  protected Logiclet onStageFinish = null;
  
  
  /**
   * Step-level hook scripts, loaded from the on-step-create, on-step-start and on-step-finish
   * elements.
   */
  protected Logiclet onStepCreate = null;
  protected Logiclet onStepStart = null;
  protected Logiclet onStepFinish = null;
  
  //已取消的工作id
  protected Set<String> canceledJobs = new HashSet<>();
  
  //依赖于类别的命名服务以加载管道
  protected NamingContext<Pipeline> naming = null;
  
  /**
   * Event types that trigger a run or a cancel; configure can replace them through event.run and
   * event.cancel.
   */
  protected String eventRun = "on.pipeline.run";
  protected String eventCancel = "on.pipeline.cancel";
  
 
  /**
   * Assigned only in configure(Element, Properties), from an idGen element or as a Simple fallback
   * when that element is absent or cannot be built, so newId needs that call first.
   */
  protected IdGenerator idGenerator = null;
  
  @Override
  public void configure(Properties p){
    // Superclass settings are applied first, then the two event type names, each keeping its
    // current value when the property is missing.
    super.configure(p);
    
    eventRun = PropertiesConstants.getString(p,"event.run",eventRun);
    eventCancel = PropertiesConstants.getString(p,"event.cancel",eventCancel);
  }
  
  /**
   * Returns null when no naming context was loaded, which handleRunEvent reports as a missing
   * pipeline.
   */
  protected Pipeline lookup(String id){
    return naming == null ? null : naming.lookup(id);
  }
  
  @Override
  public void handle(Event data,long timestamp){
    //运行管道消息: on.pipeline.run
    //取消管道消息: on.pipeline.cancel
    
    String type = data.getEventType();
    
    // Exact string match: with the defaults, type on.pipeline.cancel goes to handleCancelEvent,
    // while on.pipeline.other falls through to dispatch unchanged.
    if(type.equals(eventRun)){
      handleRunEvent(data,timestamp);
    }else if(type.equals(eventCancel)){
      handleCancelEvent(data,timestamp);
    }else{
      dispatch(data,timestamp);
    }
  }
  
  //运行管道消息属性
  //runId: 必须，运行编号，由调用者提供，表示本次哪个管道运行
  //pipelineId:必须，管道编号，指定由本地哪个管道来执行工作
  private void handleRunEvent(Event data,long timestamp){
    // An absent or blank runId both read as empty. Each failed check writes $code Failed and a
    // $reason into the event itself and dispatches it; for example runId r1 with no pipelineId is
    // dispatched with reason Can not find pipelineId.
    String runId = PropertiesConstants.getString(data,"runId","");
    
    if(StringUtils.isEmpty(runId)){
      PropertiesConstants.setString(data,"$code","Failed");
      PropertiesConstants.setString(data,"$reason","Can not find runId");
      dispatch(data,timestamp);
      return;
    }
    
    String pipelineId = PropertiesConstants.getString(data,"pipelineId","");
    
    if(StringUtils.isEmpty(pipelineId)){
      PropertiesConstants.setString(data,"$code","Failed");
      PropertiesConstants.setString(data,"$reason","Can not find pipelineId");
      dispatch(data,timestamp);
      return;
    }
    
    Pipeline pipeline = lookup(pipelineId);
    
    if(pipeline == null){
      PropertiesConstants.setString(data,"$code","Failed");
      PropertiesConstants.setString(data,"$reason","Can not find pipeline");
      dispatch(data,timestamp);
      return;
    }
    
    // prepare comes before run for the same id. The run id is passed as the job id, which is also
    // the key used by isCanceled and onFinish, and the event itself serves as the job context. A
    // successful run is not dispatched here.
    pipeline.prepare(runId,data,this);
    pipeline.run(runId,data,this);
  }
  
  //取消管道消息属性
  //runId: 必须，运行编号，由调用者提供，表示本次哪个管道运行
  private void handleCancelEvent(Event data,long timestamp){
    // Only the empty-runId case is dispatched. A valid cancel just records the id, so a cancel
    // that arrives before its run starts still applies once the run begins.
    String runId = PropertiesConstants.getString(data,"runId","");
    
    if(StringUtils.isEmpty(runId)){
      PropertiesConstants.setString(data,"$code","Failed");
      PropertiesConstants.setString(data,"$reason","Can not find runId");
      dispatch(data,timestamp);
      return;
    }
    
    //登记已取消的runId
    canceledJobs.add(runId);
  }
  
  @Override
  public boolean isCanceled(String jobId){
    // True from the cancel event until the job-level onFinish for the same id.
    return canceledJobs.contains(jobId);
  }
  
  @Override
  public String newId(){
    return idGenerator.nextId();
  }
  
  @Override
  public void onCreate(String jobId,Properties ctx){
    // All nine hooks follow this pattern. Skip when no script is set, wrap ctx in a
    // LogicletContext and run the script against a fresh empty root document passed as both
    // arguments. Only the exception message is logged, so a script failure does not reach the
    // pipeline.
    if(onJobCreate != null){
      LogicletContext logicletContext = new LogicletContext(ctx);
      
      try{
        XsObject doc = new JsonObject("root",new HashMap<>());
        
        // jobId itself is not handed to the script; only ctx reaches it, through the context.
        onJobCreate.execute(doc,doc,logicletContext,null);
      }catch(Exception ex){
        LOG.error(ex.getMessage());
      }
    }
  }
  
  @Override
  public void onStart(String jobId,Properties ctx){
    if(onJobStart != null){
      LogicletContext logicletContext = new LogicletContext(ctx);
      
      try{
        XsObject doc = new JsonObject("root",new HashMap<>());
        
        onJobStart.execute(doc,doc,logicletContext,null);
      }catch(Exception ex){
        LOG.error(ex.getMessage());
      }
    }    
  }
  
  @Override
  public void onFinish(String jobId,Properties ctx){
    if(onJobFinish != null){
      LogicletContext logicletContext = new LogicletContext(ctx);
      
      try{
        XsObject doc = new JsonObject("root",new HashMap<>());
        
        onJobFinish.execute(doc,doc,logicletContext,null);
      }catch(Exception ex){
        LOG.error(ex.getMessage());
      }
    }
    
    // Runs after the hook whether or not the hook failed. This is the only place an id leaves
    // canceledJobs, so the same id can then run again uncanceled.
    canceledJobs.remove(jobId);    
  }
  
  @Override
  public void onCreate(String jobId,String stageId,Properties ctx){
    // Stage hooks also leave jobId and stageId out of the script call.
    if(onStageCreate != null){
      LogicletContext logicletContext = new LogicletContext(ctx);
      
      try{
        XsObject doc = new JsonObject("root",new HashMap<>());
        
        onStageCreate.execute(doc,doc,logicletContext,null);
      }catch(Exception ex){
        LOG.error(ex.getMessage());
      }
    }
  }
  
  @Override
  public void onStart(String jobId,String stageId,Properties ctx){
    if(onStageStart != null){
      LogicletContext logicletContext = new LogicletContext(ctx);
      
      try{
        XsObject doc = new JsonObject("root",new HashMap<>());
        
        onStageStart.execute(doc,doc,logicletContext,null);
      }catch(Exception ex){
        LOG.error(ex.getMessage());
      }
    } 
  }
  
  @Override
  public void onFinish(String jobId,String stageId,Properties ctx){
    if(onStageFinish != null){
      LogicletContext logicletContext = new LogicletContext(ctx);
      
      try{
        XsObject doc = new JsonObject("root",new HashMap<>());
        
        onStageFinish.execute(doc,doc,logicletContext,null);
      }catch(Exception ex){
        LOG.error(ex.getMessage());
      }
    }        
  }
  
 
  
  @Override
  public void onCreate(String jobId,String stageId,String stepId,Properties ctx){
    // Step hooks follow the same pattern, and stepId likewise does not reach the script.
    if(onStepCreate != null){
      LogicletContext logicletContext = new LogicletContext(ctx);
      
      try{
        XsObject doc = new JsonObject("root",new HashMap<>());
        
        onStepCreate.execute(doc,doc,logicletContext,null);
      }catch(Exception ex){
        LOG.error(ex.getMessage());
      }
    }
  }
  
  @Override
  public void onStart(String jobId,String stageId,String stepId,Properties ctx){
    if(onStepStart != null){
      LogicletContext logicletContext = new LogicletContext(ctx);
      
      try{
        XsObject doc = new JsonObject("root",new HashMap<>());
        
        onStepStart.execute(doc,doc,logicletContext,null);
      }catch(Exception ex){
        LOG.error(ex.getMessage());
      }
    }    
  }
  
  @Override
  public void onFinish(String jobId,String stageId,String stepId,Properties ctx){
    if(onStepFinish != null){
      LogicletContext logicletContext = new LogicletContext(ctx);
      
      try{
        XsObject doc = new JsonObject("root",new HashMap<>());
        
        onStepFinish.execute(doc,doc,logicletContext,null);
      }catch(Exception ex){
        LOG.error(ex.getMessage());
      }
    }    
  }
  
  /**
   * No-argument lifecycle callbacks that only log; they are distinct from the listener overloads
   * that take ids and a context.
   */
  protected void onStart(){
    LOG.info("Pipeline Server started");
  }
  
  protected void onStop(){  
    LOG.info("Pipeline Server stopped.");
  }
  
  public void configure(Element e,Properties p){
    // Settings are applied first, so the event type names are in place before any handler or
    // script is built.
    Properties props = new XmlElementProperties(e,p);
    this.configure(props);
    
    //加载事件处理器
    Element elem = XmlTools.getFirstElementByPath(e,getHandlerType());
    
    if(elem != null){
      try{
        HandlerFactory<Event> f = new HandlerFactory();
        // The handler built from the element named by getHandlerType becomes sink. On failure the
        // element is logged and sink keeps whatever it held before.
        sink = f.newInstance(elem,props);
      }catch(Exception ex){
        LOG.error("Can not create event handler:{}", 
                   XmlTools.node2String(elem), ex);
      }
    }
    
    //加载命名服务
    elem = XmlTools.getFirstElementByPath(e,"naming");
    
    if(elem != null){
      @SuppressWarnings("unchecked")
      Factory<NamingContext<Pipeline>> f = new Factory();
      
      try{
        // A naming context that fails to load leaves naming null, so every later run event fails
        // with Can not find pipeline.
        naming = f.newInstance(elem,p,"module");
      }catch(Exception ex){
        LOG.error("Can not load pipeline naming with {}",
                  XmlTools.node2String(elem),ex);
      }
    }
    
    //加载ID生成器
    elem = XmlTools.getFirstElementByPath(e,"idGen");
    
    if(elem != null){
      Factory<IdGenerator> f = new Factory();
      
      try{
        idGenerator = f.newInstance(elem,p,"module");
      }catch(Exception ex){
        LOG.error("Can not load id generator with {}",
                  XmlTools.node2String(elem),ex);
        
        // Falls back to Simple so that newId still has a generator after a failed load.
        idGenerator = new Simple();
      }
    }else{
      idGenerator = new Simple();
    }
    
    // Hook scripts are loaded last. An element that is absent leaves its hook null, and the
    // matching callback then does nothing.
    loadEventHandler(e,props);
  }
  
  protected void loadEventHandler(Element e,Properties props){
    // Each element is found by path under e, taking the first match, and compiled with
    // Script.create against props.
    Element elem = XmlTools.getFirstElementByPath(e,"on-job-create");
    
    if(elem != null){
      onJobCreate = Script.create(elem,props);
    }
    
    elem = XmlTools.getFirstElementByPath(e,"on-job-start");
    
    if(elem != null){
      onJobStart = Script.create(elem,props);
    }
    
    elem = XmlTools.getFirstElementByPath(e,"on-job-finish");
    
    if(elem != null){
      onJobFinish = Script.create(elem,props);
    }
    
    elem = XmlTools.getFirstElementByPath(e,"on-stage-create");
    
    if(elem != null){
      onStageCreate = Script.create(elem,props);
    }
    
    elem = XmlTools.getFirstElementByPath(e,"on-stage-start");
    
    if(elem != null){
      onStageStart = Script.create(elem,props);
    }
    
    elem = XmlTools.getFirstElementByPath(e,"on-stage-finish");
    
    if(elem != null){
      onStageFinish = Script.create(elem,props);
    }
    
    elem = XmlTools.getFirstElementByPath(e,"on-step-create");
    
    if(elem != null){
      onStepCreate = Script.create(elem,props);
    }
    
    elem = XmlTools.getFirstElementByPath(e,"on-step-start");
    
    if(elem != null){
      onStepStart = Script.create(elem,props);
    }
    
    elem = XmlTools.getFirstElementByPath(e,"on-step-finish");
    
    if(elem != null){
      onStepFinish = Script.create(elem,props);
    } 
  }
}

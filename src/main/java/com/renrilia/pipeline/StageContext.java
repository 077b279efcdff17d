/*
 * Properties for one sub-stage, layered over the parent context and carrying the stage's id and
 * object, so StepStage can run it and read its state back.
 */
package com.renrilia.pipeline;

import com.renrilia.settings.DefaultProperties;
import com.renrilia.settings.Properties;

//阶段上下文
public class StageContext extends DefaultProperties{
  
  //阶段编号
  protected String id;
  
  //阶段对象
  protected PipelineStage stage;
  
  public StageContext(String id,Properties ctx,PipelineStage stage){
    super(ctx);
    
    this.stage = stage;
    this.id = id;
  }
  
  public PipelineStage getStage(){
    return stage;
  }
  
  public String getId(){
    return id;
  }
}

/*
 * Runs the sub-stages from initSteps in order within the same job and folds their results into the
 * parent context. It checks for cancellation before each sub-stage and calls onStart and onFinish
 * around each one. The first non-Ok sub-stage that is not fault tolerable stops the loop and marks
 * the parent Failed with that stage's message. Cancellation marks the parent Canceled, and
 * otherwise it is Ok. An exception marks it Failed with the exception message, and clean always
 * runs last.
 */
package com.renrilia.pipeline;

import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;

import java.util.ArrayList;
import java.util.List;

//步骤阶段。这种阶段作为管道驱动其他阶段的阶段
public abstract class StepStage extends BasePipelineStage {
  
  /**
   * Receives an empty list and returns the sub-stage contexts to run; list order is execution
   * order.
   */
  protected abstract List<StageContext> initSteps(List<StageContext> steps,
                                          String jobId,String stageRunId,
                                          Properties ctx,PipelineListener listener);

  @Override
  public void run(String jobId,Properties ctx,PipelineListener listener){
    try{
      // Defaults to 0 when the context has none; it is passed to initSteps and to every start and
      // finish call.
      String stageRunId = PropertiesConstants.getString(ctx,"stageRunId","0");
      List<StageContext> stageContexts = initSteps(new ArrayList<>(),jobId,
                                                   stageRunId,ctx,listener);

      //按照子步骤阶段依次执行，只要步骤失败立即终止后续步骤                                                   
      boolean canceled = false;
      boolean allOk = true;

                                       
      for(StageContext stageContext : stageContexts){
        boolean toBreak = false;
        
        if(isCanceled(jobId)){
          canceled = true;
          break;
        }
        
        String id = stageContext.getId();
        PipelineStage stage = stageContext.getStage();
        
        //发送阶段开始事件
        onStart(jobId,stageRunId,id,stageContext);

        stage.run(jobId,stageContext,listener);
        
        //发送阶段结束事件
        onFinish(jobId,stageRunId,id,stageContext);
        
        // Falls back to Ok when no state is found. For example, with states Ok, Failed, Ok and the
        // second stage not tolerable, the third never runs and the parent gets Failed with the
        // second stage's message, or Failed if it gave none.
        String stageState = PropertiesConstants.getString(stageContext,
                                          PipelineStage.ID_STATE,"Ok",true);
                                          
        // A tolerable failure neither breaks the loop nor clears allOk, so the parent can still
        // end Ok.
        if(!stageState.equals("Ok") && !stage.isFaultTolerable()){
          PropertiesConstants.setString(ctx,PipelineStage.ID_STATE,"Failed");
        
          String stageMessage = PropertiesConstants.getString(stageContext,
                                  PipelineStage.ID_STATE_MESSAGE,"Failed",true);
                                  
          PropertiesConstants.setString(ctx,PipelineStage.ID_STATE_MESSAGE,
                                        stageMessage);
          
          allOk = false;
          toBreak = true;
        }
        
        if(toBreak){
          break;
        }
      }
      
      // After a failure break neither branch runs, so the Failed state set inside the loop stands.
      if(canceled){
        PropertiesConstants.setString(ctx,PipelineStage.ID_STATE,
                                      CODE_CANCELED);
        PropertiesConstants.setString(ctx,
                                      PipelineStage.ID_STATE_MESSAGE,
                                      CODE_CANCELED);
        
      }else if(allOk){
        PropertiesConstants.setString(ctx,PipelineStage.ID_STATE,"Ok");
        PropertiesConstants.setString(ctx,PipelineStage.ID_STATE_MESSAGE,"Ok");
      }
    }catch(Exception ex){
      PropertiesConstants.setString(ctx,PipelineStage.ID_STATE,"Failed");
      PropertiesConstants.setString(ctx,
                                    PipelineStage.ID_STATE_MESSAGE,
                                    ex.getMessage());
    }finally{
      // Runs after success, failure, cancellation or an exception.
      clean(jobId,ctx,listener);
    }    
  }
 
}

/*
 * Contract for one stage of a pipeline run, which reports its outcome through $state and
 * $stateMessage in its context.
 */
package com.renrilia.pipeline;

import com.renrilia.load.Loadable;
import com.renrilia.settings.Properties;

/**
*管道阶段定义。一个完整管道运行分为若干阶段，每个阶段作为管道的一个环节，
*可以有其特定的执行方式和 错误处理机制，并且对外提供阶段的状态，作为
*管道利用这些状态来决定下一步阶段的驱动。
*/
public interface PipelineStage extends Loadable{
  //阶段状态属性
  String ID_STATE = "$state";
  String ID_STATE_MESSAGE = "$stateMessage";
  
  //已取消状态
  String CODE_CANCELED = "Canceled";
  
  /**
  *准备阶段。
  */
  void prepare(String jobId,Properties ctx,PipelineListener listener);
  
  /**
  *执行本阶段工作。
  */
  void run(String jobId,Properties ctx,PipelineListener listener);
  
  //阶段是否允许报错但继续（Steps）
  default boolean isFaultTolerable(){
    // Not tolerable by default: StepStage stops at such a stage's non-Ok state.
    return false;
  }
}

/*
 * Receives cancellation checks, id requests, and create, start and finish events at three levels:
 * the job, a stage within it, and a step within a stage.
 */
package com.renrilia.pipeline;

import com.renrilia.settings.Properties;

public interface PipelineListener {

    /**
     * DefaultPipeline asks this before each stage.
     */
    boolean isCanceled(String jobId);

    String newId();

    void onCreate(String jobId, Properties ctx);

    void onStart(String jobId, Properties ctx);

    void onFinish(String jobId, Properties ctx);

    void onCreate(String jobId, String stageId, Properties ctx);

    void onStart(String jobId, String stageId, Properties ctx);

    void onFinish(String jobId, String stageId, Properties ctx);

    void onCreate(String jobId, String stageId, String stepId, Properties ctx);

    void onStart(String jobId, String stageId, String stepId, Properties ctx);

    void onFinish(String jobId, String stageId, String stepId, Properties ctx);
}

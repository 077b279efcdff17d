/*
 * A stage that also exposes its id and whether that id is empty.
 */
package com.renrilia.pipeline;

public interface Pipeline extends PipelineStage {

    String getId();

    boolean isNull();

}

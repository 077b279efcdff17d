/*
 * Tests PipelineServer end to end through Fixture. A pipeline run writes $state, $stateMessage and
 * pipeline values back into the run event. Run or cancel events that cannot be used get $code and
 * $reason and are handed to the sink. A cancel received before its run marks that run Canceled.
 * The run and cancel event types can be renamed, hooks report the job, stage and step lifecycle,
 * and a failing stage stops the job unless it is tolerable. Script output is checked through
 * Fixture.logged.
 */
package com.renrilia.pipeline;

import static com.renrilia.pipeline.Fixture.SCRIPT;
import static com.renrilia.pipeline.Fixture.handled;
import static com.renrilia.pipeline.Fixture.logged;
import static com.renrilia.pipeline.Fixture.run;
import static com.renrilia.pipeline.Fixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilia.event.Event;
import com.renrilia.settings.Properties;
import com.renrilia.xscript.Logiclet;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class PipelineServerTest {

    @TempDir
    Path dir;

    // A stage whose run throws.
    public static class Broken extends BasePipelineStage {
        @Override
        public void run(String jobId, Properties ctx, PipelineListener listener) {
            throw new IllegalStateException("disk full");
        }

        /**
         * Has nothing to configure or register; these overrides exist only to satisfy the base
         * class.
         */
        @Override
        protected void onConfigure(Element e, Properties p) {
        }

        @Override
        public void register(Logiclet logiclet) {
        }
    }

    @Test
    void runsPipelineAndExportsItsValues() throws Exception {
        // on-prepare builds greeting from the pipeline attribute pp.owner, and on-clean sees the
        // final $state.
        Fixture.write(dir, "etl", """
            <pipeline id="etl" owner="ops">
              <on-prepare><set id="greeting" value="hi ${pp.owner}"/></on-prepare>
              <stage module="%s"><script><log msg="ran"/></script></stage>
              <on-clean><log msg="clean ${$state}"/></on-clean>
            </pipeline>""".formatted(SCRIPT));
        PipelineServer server = Fixture.server(dir, "", "");

        // A one-element array, so the lambda can store the event it gets back.
        Event[] event = new Event[1];
        List<String> log = logged(() -> event[0] = run(server, "r1", "etl"));

        // After a successful run, $stateMessage is also "Ok".
        assertEquals("Ok", value(event[0], "$state"));
        assertEquals("Ok", value(event[0], "$stateMessage"));
        assertEquals("r1", value(event[0], "runId"));
        assertEquals("etl", value(event[0], "pp.id"));
        assertEquals("ops", value(event[0], "pp.owner"));
        assertEquals("hi ops", value(event[0], "greeting"));
        assertEquals(List.of("ran", "clean Ok"), log);
        // A run the server handles itself is not handed on to the sink.
        assertTrue(handled.isEmpty());
    }

    @Test
    void refusesBadRunEventsAndHandsThemOn() {
        PipelineServer server = Fixture.server(dir, "", "");
        Event noRunId = Fixture.event("on.pipeline.run", "pipelineId=etl");
        Event noPipelineId = Fixture.event("on.pipeline.run", "runId=r1");
        Event unknown = Fixture.event("on.pipeline.run", "runId=r1", "pipelineId=nosuch");

        server.handle(noRunId, 0);
        server.handle(noPipelineId, 0);
        server.handle(unknown, 0);

        // All three refused events reach the sink in arrival order.
        assertEquals(List.of(noRunId, noPipelineId, unknown), handled);
        // Besides $reason, an unknown pipeline also gets $code Failed.
        assertEquals("Failed", value(unknown, "$code"));
        assertEquals("Can not find runId", value(noRunId, "$reason"));
        assertEquals("Can not find pipelineId", value(noPipelineId, "$reason"));
        assertEquals("Can not find pipeline", value(unknown, "$reason"));
    }

    @Test
    void cancelsJobAndForgetsItsRunIdOnceItEnds() throws Exception {
        Fixture.write(dir, "etl", """
            <pipeline id="etl"><stage module="%s"><script><log msg="ran"/></script></stage></pipeline>
            """.formatted(SCRIPT));
        PipelineServer server = Fixture.server(dir, "", "");

        // The cancel arrives before any run with r1, and the later run is then Canceled without
        // logging anything.
        server.handle(Fixture.event("on.pipeline.cancel", "runId=r1"), 0);
        Event[] canceled = new Event[1];
        assertEquals(List.of(), logged(() -> canceled[0] = run(server, "r1", "etl")));
        assertEquals("Canceled", value(canceled[0], "$state"));

        // A second run with the same runId succeeds, so the earlier cancel no longer applies once
        // the job has ended.
        assertEquals("Ok", value(run(server, "r1", "etl"), "$state"));

        // A cancel without a runId is refused and handed on, just like a bad run event.
        Event noRunId = Fixture.event("on.pipeline.cancel");
        server.handle(noRunId, 0);
        assertEquals("Failed", value(noRunId, "$code"));
        assertEquals(List.of(noRunId), handled);
    }

    @Test
    void passesOtherEventsOnAndTakesRenamedTypes() throws Exception {
        Fixture.write(dir, "etl", "<pipeline id=\"etl\"><stage module=\"" + SCRIPT + "\"/></pipeline>");
        // Renames the run and cancel event types, so on.pipeline.run is no longer taken as a run.
        PipelineServer server = Fixture.server(dir, "event.run=\"job.go\" event.cancel=\"job.stop\"", "");

        Event other = Fixture.event("on.pipeline.run", "runId=r1", "pipelineId=etl");
        server.handle(other, 0);
        server.handle(Fixture.event("job.stop", "runId=r2"), 0);
        Event go = Fixture.event("job.go", "runId=r2", "pipelineId=etl");
        server.handle(go, 0);

        // The event with the old type is only handed on; no $state is written into it.
        assertEquals(List.of(other), handled);
        assertEquals(null, value(other, "$state"));
        assertEquals("Canceled", value(go, "$state"));
    }

    @Test
    void reportsJobStageAndStepEvents() throws Exception {
        Fixture.write(dir, "etl", """
            <pipeline id="etl">
              <stage id="load" module="com.renrilia.pipeline.impl.DefaultStage">
                <step module="%1$s"/>
                <step module="%1$s"/>
              </stage>
            </pipeline>""".formatted(SCRIPT));
        PipelineServer server = Fixture.server(dir, "", Fixture.HOOKS);

        // The stage takes id1 and its steps id2 and id3; runOrder counts from 0. Both steps are
        // created before either starts, and the finish messages nest inside their starts.
        assertEquals(List.of("job create r1", "job start r1", "stage create id1 0 load", "stage start id1",
                "step create id1 id2 0", "step create id1 id3 1", "step start id2", "step finish id2",
                "step start id3", "step finish id3", "stage finish id1 Ok", "job finish r1 Ok"),
                logged(() -> run(server, "r1", "etl")));
    }

    @Test
    void failingStageStopsJobUnlessTolerable() throws Exception {
        // The tolerable first stage fails and the second still runs. The third fails with a
        // message, so the fourth is skipped, yet on-clean still runs and sees Failed.
        Fixture.write(dir, "etl", """
            <pipeline id="etl">
              <stage module="%1$s" tolerable="true"><script><set id="$state" value="Failed"/></script></stage>
              <stage module="%1$s"><script><log msg="second"/></script></stage>
              <stage module="%1$s">
                <script><set id="$state" value="Failed"/><set id="$stateMessage" value="bad row"/></script>
              </stage>
              <stage module="%1$s"><script><log msg="fourth"/></script></stage>
              <on-clean><log msg="clean ${$state}"/></on-clean>
            </pipeline>""".formatted(SCRIPT));
        Fixture.write(dir, "broken", """
            <pipeline id="broken">
              <stage module="com.renrilia.pipeline.PipelineServerTest$Broken"/>
              <stage module="%s"><script><log msg="after"/></script></stage>
            </pipeline>""".formatted(SCRIPT));
        PipelineServer server = Fixture.server(dir, "", "");

        Event[] event = new Event[2];
        // "fourth" is missing because the job stopped after the third stage.
        assertEquals(List.of("second", "clean Failed"), logged(() -> event[0] = run(server, "r1", "etl")));
        assertEquals("Failed", value(event[0], "$state"));
        assertEquals("bad row", value(event[0], "$stateMessage"));

        // Nothing is logged because the stage after Broken is skipped and this pipeline has no
        // on-clean.
        assertEquals(List.of(), logged(() -> event[1] = run(server, "r2", "broken")));
        assertEquals("Failed", value(event[1], "$state"));
        assertEquals("disk full", value(event[1], "$stateMessage"));
    }

    @Test
    void givesRunIdsFromIdGenOrSimple() throws Exception {
        Fixture.write(dir, "etl", """
            <pipeline id="etl"><stage module="%1$s"/><stage module="%1$s"/></pipeline>""".formatted(SCRIPT));
        // Logs the run id given to each stage.
        String hook = "<on-stage-create><log msg=\"${stageRunId}\"/></on-stage-create>";

        // With Sequence, the two stages get id1 and id2.
        assertEquals(List.of("id1", "id2"), logged(() -> run(Fixture.server(dir, "",
                "<idGen module=\"com.renrilia.pipeline.Fixture$Sequence\"/>" + hook), "r1", "etl")));

        // Without idGen, the test only checks that the four stage ids across two servers are all
        // different.
        List<String> ids = logged(() -> {
            run(Fixture.server(dir, "", hook), "r1", "etl");
            run(Fixture.server(dir, "", hook), "r2", "etl");
        });
        assertEquals(4, ids.stream().distinct().count());
    }
}

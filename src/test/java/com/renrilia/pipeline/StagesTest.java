/*
 * Runs a single pipeline, etl, built from given stage XML, and checks the messages logged and the
 * values left in its run event. The tests cover a script stage's exports and state, DefaultStage
 * stopping at a failing step, a cancel arriving during a step, and DynamicStage making one step
 * per pp-new-step.
 */
package com.renrilia.pipeline;

import static com.renrilia.pipeline.Fixture.SCRIPT;
import static com.renrilia.pipeline.Fixture.logged;
import static com.renrilia.pipeline.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilia.event.Event;
import com.renrilia.pipeline.impl.ScriptStage;
import com.renrilia.settings.Properties;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StagesTest {

    @TempDir
    Path dir;

    /**
     * Set by runOne so that value() reads the values of the most recent run.
     */
    Event[] event = new Event[1];

    /**
     * The text SCRIPT in stages becomes Fixture.SCRIPT; server is the inner XML of the server
     * element, such as idGen.
     */
    List<String> runOne(String stages, String server) throws Exception {
        Fixture.write(dir, "etl", "<pipeline id=\"etl\">" + stages.replace("SCRIPT", SCRIPT) + "</pipeline>");
        PipelineServer pipelineServer = Fixture.server(dir, "", server);
        return logged(() -> event[0] = run(pipelineServer, "r1", "etl"));
    }

    String value(String name) {
        return Fixture.value(event[0], name);
    }

    @Test
    void scriptStageExportsUnderPrefixAndTakesStateFromScript() throws Exception {
        // on-prepare runs before the script and its mode value is visible there. "en  fast" has
        // two spaces because ${s.lang} gives en, ${stage.lang} gives nothing and ${mode} gives
        // fast.
        assertEquals(List.of("prepared", "en  fast", "clean Warn"), runOne("""
            <stage module="SCRIPT" lang="en" prefix="s.">
              <on-prepare><log msg="prepared"/><set id="mode" value="fast"/></on-prepare>
              <script>
                <log msg="${s.lang} ${stage.lang} ${mode}"/>
                <set id="$state" value="Warn"/><set id="$stateMessage" value="${s.lang}"/>
              </script>
              <on-clean><log msg="clean ${$state}"/></on-clean>
            </stage>""", ""));
        // The script set Warn, yet the job's $state is Failed, while $stateMessage keeps the
        // script's value "en".
        assertEquals("Failed", value("$state"));
        assertEquals("en", value("$stateMessage"));
    }

    @Test
    void stepStageStopsAtFirstIntolerableFailingStep() throws Exception {
        // Step a fails but is tolerable (runOrder 0), so b runs (runOrder 1) and fails. After that
        // c and the next stage are skipped, and the stage's on-clean sees b's state and message.
        assertEquals(List.of("a 0", "b 1", "clean Failed b broke"), runOne("""
            <stage module="com.renrilia.pipeline.impl.DefaultStage">
              <step module="SCRIPT" tolerable="true"><script><log msg="a ${runOrder}"/><set id="$state" value="Failed"/></script></step>
              <step module="SCRIPT">
                <script><log msg="b ${runOrder}"/><set id="$state" value="Failed"/><set id="$stateMessage" value="b broke"/></script>
              </step>
              <step module="SCRIPT"><script><log msg="c"/></script></step>
              <on-clean><log msg="clean ${$state} ${$stateMessage}"/></on-clean>
            </stage>
            <stage module="SCRIPT"><script><log msg="next stage"/></script></stage>""", ""));
        assertEquals("Failed", value("$state"));
        assertEquals("b broke", value("$stateMessage"));
    }

    // A step during which a cancel for the job arrives, as it would from another thread.
    public static class Cancel extends ScriptStage {
        @Override
        public void run(String jobId, Properties ctx, PipelineListener listener) {
            ((PipelineServer) listener).handle(Fixture.event("on.pipeline.cancel", "runId=" + jobId), 0);
        }
    }

    @Test
    void stepStageRunsNoStepAfterCancel() throws Exception {
        // Only on-clean logs, so step b never ran and the state is Canceled.
        assertEquals(List.of("clean Canceled"), runOne("""
            <stage module="com.renrilia.pipeline.impl.DefaultStage">
              <step module="com.renrilia.pipeline.StagesTest$Cancel"/>
              <step module="SCRIPT"><script><log msg="b"/></script></step>
              <on-clean><log msg="clean ${$state}"/></on-clean>
            </stage>""", ""));
    }

    @Test
    void dynamicStageRunsStepOncePerNewStep() throws Exception {
        // Each pp-new-step runs the step template once with the values it sets. The named step
        // keeps the id first, and the unnamed one takes id2 from Sequence; runOrder is 0 and then
        // 1.
        assertEquals(List.of("first 0 a.csv", "id2 1 b.csv"), runOne("""
            <stage module="com.renrilia.pipeline.impl.DynamicStage">
              <script>
                <pp-new-step id="first"><set id="file" value="a.csv"/></pp-new-step>
                <pp-new-step><set id="file" value="b.csv"/></pp-new-step>
              </script>
              <step module="SCRIPT"><script><log msg="${stepId} ${runOrder} ${file}"/></script></step>
            </stage>""", "<idGen module=\"com.renrilia.pipeline.Fixture$Sequence\"/>"));
        assertEquals("Ok", value("$state"));
    }
}

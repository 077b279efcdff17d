/*
 * Helpers that build a PipelineServer from inline XML and read back what it did. The server's
 * naming points at a folder of pipeline files, and its sink is a Recorder that collects every
 * event handed on into the static list handled. Tests first write pipeline files with write, then
 * build a server with server, then send a run event with run, and finally read the results with
 * value, handled and logged. Because server empties handled, that list only holds events handed on
 * since the most recently built server.
 */
package com.renrilia.pipeline;

import com.renrilia.event.Event;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.stream.Handler;
import com.renrilia.uid.IdGenerator;
import com.renrilia.util.Factory;
import com.renrilia.util.XmlTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

// Servers made from inline XML with pipelines in a folder, and what they hand on and log.
public final class Fixture {

    /**
     * Class name used as the stage or step module in pipeline XML; StagesTest writes the text
     * SCRIPT and replaces it with this.
     */
    static final String SCRIPT = "com.renrilia.pipeline.impl.ScriptStage";

    /**
     * Shared by every Recorder instance; only server() clears it.
     */
    static final List<Event> handled = new ArrayList<>();

    /**
     * The sink that server() places in the handler element; it records events in the order they
     * arrive.
     */
    public static class Recorder implements Handler<Event> {
        @Override
        public void handle(Event data, long timestamp) {
            handled.add(data);
        }
    }

    // Ids id1, id2, ... for each server.
    public static class Sequence implements IdGenerator {
        /**
         * Each instance counts on its own, so every server configured with this idGen starts again
         * at id1.
         */
        int last = 0;

        @Override
        public String nextId() {
            // The prefix increment happens before concatenation, so the first call gives id1, then
            // id2, and so on.
            return "id" + ++last;
        }
    }

    /**
     * Server-level hooks that log one message per job, stage and step event, using Sequence so the
     * ids are predictable; reportsJobStageAndStepEvents expects exactly the messages these
     * produce.
     */
    static final String HOOKS = """
        <idGen module="com.renrilia.pipeline.Fixture$Sequence"/>
        <on-job-create><log msg="job create ${runId}"/></on-job-create>
        <on-job-start><log msg="job start ${runId}"/></on-job-start>
        <on-job-finish><log msg="job finish ${runId} ${$state}"/></on-job-finish>
        <on-stage-create><log msg="stage create ${stageRunId} ${runOrder} ${stage.id}"/></on-stage-create>
        <on-stage-start><log msg="stage start ${stageRunId}"/></on-stage-start>
        <on-stage-finish><log msg="stage finish ${stageRunId} ${$state}"/></on-stage-finish>
        <on-step-create><log msg="step create ${stageRunId} ${stepId} ${runOrder}"/></on-step-create>
        <on-step-start><log msg="step start ${stepId}"/></on-step-start>
        <on-step-finish><log msg="step finish ${stepId}"/></on-step-finish>
        """;

    /**
     * Parses the text as UTF-8 and returns its root element.
     */
    static Element element(String xml) {
        try {
            return XmlTools.loadFromInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        } catch (Exception ex) {
            // Wraps the checked parse failure so callers and lambdas need no throws clause.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * attrs goes into the server's opening tag (for example renamed event types), and inner comes
     * after the handler element (for example HOOKS or idGen).
     */
    static PipelineServer server(Path dir, String attrs, String inner) {
        handled.clear();
        return new Factory<PipelineServer>().newInstance(element(
                "<server module=\"com.renrilia.pipeline.PipelineServer\" " + attrs + ">"
                        + "<naming module=\"com.renrilia.pipeline.naming.FromLocalPath\" path=\"" + dir + "\"/>"
                        + "<handler module=\"com.renrilia.pipeline.Fixture$Recorder\"/>" + inner + "</server>"),
                null, "module");
    }

    /**
     * The pipeline with that id is looked up as <dir>/<id>.xml.
     */
    static void write(Path dir, String id, String xml) throws IOException {
        Files.writeString(dir.resolve(id + ".xml"), xml);
    }

    /**
     * Each value is split at its first '='; an entry with no '=' becomes a name with an empty
     * value.
     */
    static Event event(String type, String... values) {
        Event event = new Event(type);
        for (String value : values)
            event.setValue(StringUtils.substringBefore(value, "="), StringUtils.substringAfter(value, "="));
        return event;
    }

    /**
     * Timestamp 0; the same event is returned so the caller can read the values the server wrote
     * into it.
     */
    static Event run(PipelineServer server, String runId, String pipelineId) {
        Event event = event("on.pipeline.run", "runId=" + runId, "pipelineId=" + pipelineId);
        server.handle(event, 0);
        return event;
    }

    /**
     * Reads without ${...} substitution, so stored text comes back unchanged; gives null when the
     * name is absent.
     */
    static String value(Event event, String name) {
        return PropertiesConstants.getRaw(event, name, null);
    }

    // The messages that scripts logged while work ran.
    static List<String> logged(Runnable work) {
        // The original stream is kept so the finally block restores it even if work throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            work.run();
        } finally {
            System.setErr(err);
        }
        List<String> messages = new ArrayList<>();
        // Splits on any line break and keeps the text after the first marker; for example "...
        // Logiclet - ran" gives "ran".
        for (String line : out.toString().split("\\R"))
            if (line.contains("Logiclet - "))
                messages.add(StringUtils.substringAfter(line, "Logiclet - "));
        return messages;
    }
}

/*
 * Checks three naming modules built from a naming element. FromClasspath reads pipelines from a
 * class-path folder. FromLocalPath reads from a temp folder and uses dftClass for files without a
 * module. FromHotPath reloads a file once its modification time is later than the loaded
 * pipeline's timestamp. For all three, an unknown id gives null.
 */
package com.renrilia.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renrilia.naming.NamingContext;
import com.renrilia.util.Factory;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NamingTest {

    @TempDir
    Path dir;

    /**
     * Adds nothing, so an instance of it can only have come from dftClass.
     */
    public static class Marked extends DefaultPipeline {
    }

    /**
     * kind selects the class in the naming package; attrs is inserted into the element unchanged.
     */
    static NamingContext<Pipeline> naming(String kind, String attrs) {
        return new Factory<NamingContext<Pipeline>>().newInstance(
                Fixture.element("<naming module=\"com.renrilia.pipeline.naming." + kind + "\" " + attrs + "/>"),
                null, "module");
    }

    @Test
    void classpathFindsPipelinesInFolderOnClassPath() {
        // Depends on pipelines/cp.xml being present on the test class path.
        NamingContext<Pipeline> naming = naming("FromClasspath", "path=\"pipelines\"");

        Pipeline found = naming.lookup("cp");
        assertInstanceOf(DefaultPipeline.class, found);
        assertEquals("cp", found.getId());
        assertNull(naming.lookup("nosuch"));
    }

    @Test
    void localPathMakesDftClassForFileWithoutModule() throws Exception {
        Fixture.write(dir, "etl", "<pipeline id=\"etl\"/>");
        NamingContext<Pipeline> naming = naming("FromLocalPath",
                "path=\"" + dir + "\" dftClass=\"com.renrilia.pipeline.NamingTest$Marked\"");

        assertInstanceOf(Marked.class, naming.lookup("etl"));
        assertNull(naming.lookup("nosuch"));
    }

    @Test
    void hotPathLoadsFileAgainOnceItChanged() throws Exception {
        Fixture.write(dir, "etl", "<pipeline id=\"one\"/>");
        NamingContext<Pipeline> naming = naming("FromHotPath", "path=\"" + dir + "\"");
        Pipeline first = naming.lookup("etl");
        // While the file is unchanged, the cached instance is returned.
        assertSame(first, naming.lookup("etl"));

        Fixture.write(dir, "etl", "<pipeline id=\"two\"/>");
        // Moving the modification time 5 s ahead guarantees it is later than the loaded pipeline's
        // timestamp, even when the write lands in the same clock tick.
        new File(dir.toFile(), "etl.xml").setLastModified(System.currentTimeMillis() + 5000);
        assertEquals("two", naming.lookup("etl").getId());
    }
}

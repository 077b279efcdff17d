/*
 * The example host: does the part of the event framework that starts a server. Makes the server
 * named by the root element of the XML file given as the first argument, starts it, hands it one
 * event for each line of standard input ("<type> name=value ..."), prints the event's own values
 * after each, and stops the server at the end of input.
 */
package com.renrilia.pipeline.example;

import com.renrilia.event.Event;
import com.renrilia.event.EventServer;
import com.renrilia.settings.DefaultProperties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.util.Factory;
import com.renrilia.util.XmlTools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Element;

public class Main {

    public static void main(String[] args) throws Exception {
        Element root;
        try (InputStream in = new FileInputStream(args[0])) {
            root = XmlTools.loadFromInputStream(in).getDocumentElement();
        }
        EventServer server = new Factory<EventServer>().newInstance(root, new DefaultProperties(null), "module");
        server.start();

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] words = StringUtils.split(line);
            if (words.length == 0)
                continue;
            Event event = new Event(words[0]);
            for (int i = 1; i < words.length; i++)
                PropertiesConstants.setString(event, StringUtils.substringBefore(words[i], "="),
                        StringUtils.substringAfter(words[i], "="));

            System.out.println(">> " + line);
            server.handle(event, System.currentTimeMillis());
            System.out.println("<< " + values(event));
        }
        server.stop();
    }

    static String values(Event event) {
        List<Pair<String, String>> values = new ArrayList<>();
        event.list(values);
        return event.getEventType() + " " + values.stream().map(pair -> pair.getKey() + "=" + pair.getValue())
                .collect(Collectors.joining(" "));
    }
}

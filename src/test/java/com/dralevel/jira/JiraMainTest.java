/*
 * Tests JiraMain end to end against a local JiraStub HTTP server that is started once per class on
 * a free port and fed from stubs/jira.json. Each test goes through run, which loads the project's
 * config.json, points its server at the stub, applies a per-test change, writes the config and a
 * placeholder suite file to a shared temporary folder, calls main, and returns what the suite file
 * then holds. The tests share the server and the folder, and each run overwrites both files.
 */
package com.dralevel.jira;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import com.sun.net.httpserver.HttpServer;

import jira.JiraStub;

@SuppressWarnings("unchecked")
public class JiraMainTest {

    private HttpServer jira;
    private Path folder;

    @BeforeClass
    public void startJira() throws Exception {
        // Port 0 lets the system choose a free port, which run later reads back through
        // getAddress.
        jira = JiraStub.start("stubs/jira.json", 0);
        folder = Files.createTempDirectory("jira-testng");
    }

    @AfterClass
    public void stopJira() {
        // A delay of 0 closes the server without waiting for open exchanges.
        jira.stop(0);
    }

    /**
     * Runs the tool on the project's config.json, pointed at the stand-in and changed as given,
     * over an old suite file
     * @return the suite file it wrote
     */
    private String run(Consumer<JSONObject> change) throws Exception {
        JSONObject config = (JSONObject) new JSONParser().parse(Files.readString(Path.of("config.json")));
        // The server is set before the change runs, so a test could still override it.
        config.put("server", "http://localhost:" + jira.getAddress().getPort());
        change.accept(config);
        Path configFile = Files.writeString(folder.resolve("config.json"), config.toJSONString());
        // Starting the suite file as "old suite" lets an exact comparison show that main replaced
        // its content.
        Path suiteFile = Files.writeString(folder.resolve("suite.xml"), "old suite");
        JiraMain.main(new String[] {configFile.toString(), suiteFile.toString()});
        return Files.readString(suiteFile);
    }

    @Test
    public void writesSuiteOfOpenBugsWithTheirMethods() throws Exception {
        // Class and method order are compared exactly, so a change in output order fails this
        // test.
        assertEquals(run(config -> { }), """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE suite SYSTEM "https://testng.org/testng-1.0.dtd">
                <suite configfailurepolicy="continue" name="Auto Generated Suite">
                  <listeners>
                    <listener class-name="com.example.listeners.ScreenshotListener"/>
                    <listener class-name="com.example.listeners.BugLogListener"/>
                  </listeners>
                  <test thread-count="5" name="Verify bugs">
                    <parameter name="mode" value="headless"/>
                    <parameter name="browser" value="chrome"/>
                    <parameter name="autoLogBug" value="true"/>
                    <classes>
                      <class name="com.example.LoginTest">
                        <methods>
                          <include name="testValidLogin"/>
                          <include name="testLogout"/>
                        </methods>
                      </class> <!-- com.example.LoginTest -->
                      <class name="com.example.CartTest">
                        <methods>
                          <include name="testAddItem"/>
                        </methods>
                      </class> <!-- com.example.CartTest -->
                    </classes>
                  </test> <!-- Verify bugs -->
                </suite> <!-- Auto Generated Suite -->
                """);
    }

    @Test
    public void reportsWrongPasswordAndWritesSuiteWithoutClasses() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The tool reports HTTP errors by printing, so System.out is captured and then restored in
        // finally, even when run throws.
        System.setOut(new PrintStream(printed, true));
        String suite;
        try {
            // A wrong password no longer matches the stub's Authorization header, so it answers
            // 401.
            suite = run(config -> config.put("password", "wrong"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("JiraHelper:getJsonResponse: Failed : HTTP error code : 401"));
        assertTrue(suite.contains("<test thread-count=\"5\" name=\"Verify bugs\">"));
        // The suite is still written, with its test element but no classes.
        assertFalse(suite.contains("<class"));
    }

    @Test
    public void leavesOutEmptyListeners() throws Exception {
        // This relies on config.json having a testng object.
        String suite = run(config -> ((JSONObject) config.get("testng")).put("listeners", new JSONArray()));
        assertFalse(suite.contains("<listeners>"));
        assertTrue(suite.contains("<include name=\"testAddItem\"/>"));
    }
}

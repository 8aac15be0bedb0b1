/*
 * Reads test-case data from a Jira server's REST API, using HTTP Basic credentials given at
 * construction. getBugConfig runs first and finds the ids of the fields named "Test Class" and
 * "Test Method". getListBugs then uses those ids to pull class and method names out of each issue
 * in a search result. Both calls go through getJsonResponse, and failures are printed rather than
 * thrown, so callers get empty or partial results instead of exceptions.
 */
package com.dralevel.jira;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JiraHelper {

    /**
     * Server base address; REST paths that begin with a slash are appended to it directly.
     */
    private String url;
    private String username;
    private String password;

    public JiraHelper(String jiraURl, String us, String pwd) {
        url = jiraURl;
        username = us;
        password = pwd;
    }

    /**
     * This method retrieves information (field id) of Test Class and Method
     * @return the field ids of Test Class and Test Method
     */
    public BugConfig getBugConfig() {
        BugConfig bugConfig = new BugConfig();
        
        String urlString = url + "/rest/api/latest/field";
        String jsonResult = getJsonResponse(urlString);

        // An empty string means the request failed (see getJsonResponse), so parsing is skipped
        // and both ids stay null.
        if (!jsonResult.equals("")) {
            try {
                JSONParser jsonParser = new JSONParser();
                JSONArray content = (JSONArray) jsonParser.parse(jsonResult);

                // The loop stops as soon as both ids are set. For example, if Test Class is the
                // third entry and Test Method the seventh, the scan ends at the seventh. A name
                // that never appears leaves its id null.
                for (Object object : content) {
                    JSONObject jObj = (JSONObject) object;
                    String name = (String) jObj.get("name");
                    if (name.equals("Test Method")) {
                        bugConfig.testMethodId = (String) jObj.get("id");
                        if (bugConfig.testClassId != null) {
                            break;
                        }
                    } else if (name.equals("Test Class")) {
                        bugConfig.testClassId = (String) jObj.get("id");
                        if (bugConfig.testMethodId != null) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse or cast failure ends the scan, and the ids found before it are kept.
                System.out.println("JiraHelper:getBugConfig: " + e.getMessage());
            }
        }
        return bugConfig;
    }


    private String getJsonResponse(String urlString) {
        String jsonResult = "";
        try {
            // Create connection
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // "user:password" is Base64-encoded with the platform default charset and sent as
            // Basic authentication on every request.
            String userPassword = username + ":" + password;
            String encoding = Base64.encodeBase64String(userPassword.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + encoding);
            conn.setRequestProperty("Method", "GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.getAllowUserInteraction();
            // A non-200 status becomes an exception that the catch below prints, so the caller
            // receives an empty string.
            if (conn.getResponseCode() != 200) {
                throw new RuntimeException("Failed : HTTP error code : " + conn.getResponseCode());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
            String temp = "";
            // Lines are joined without separators, which JSON tolerates. If reading fails partway,
            // the text read so far is returned.
            while ((temp = br.readLine()) != null) {
                jsonResult += temp;
            }
            br.close();
            conn.disconnect();
        } catch (Exception e) {
            System.out.println("JiraHelper:getJsonResponse: " + e.getMessage());
        }
        
        return jsonResult;
    }

    /**
     * This method retrieves issues from Jira for the specified JQL
     *
     * @param url search URL containing the JQL
     * @param bugConfig BugConfig
     * @return list of issues
     */
    public List<BugInfo> getListBugs(String url, BugConfig bugConfig) {
        List<BugInfo> bugInfos = new ArrayList<>();
        
        String jsonResult = getJsonResponse(url);
        
        BugInfo bugInfo = null;
        
        try {
            JSONParser jsonParser = new JSONParser();
            // An empty or invalid response makes parse throw, so the method returns an empty list.
            JSONObject content = (JSONObject) jsonParser.parse(jsonResult);

            JSONArray jsonArray = (JSONArray) content.get("issues");

            for (Object issue : jsonArray) {
                JSONObject temp = (JSONObject) issue;
                JSONObject fields = (JSONObject) temp.get("fields");

                // JSONObject is a HashMap, so a null field id (name not found by getBugConfig)
                // yields null here and the issue is skipped.
                Object className = fields.get(bugConfig.testClassId);
                if (className != null) {
                    Object methodName = fields.get(bugConfig.testMethodId);

                    TestClass testClass = new TestClass();
                    testClass.setClassName((String) className);
                    
                    // Only issues with both a class and a method value produce a BugInfo; all
                    // others are dropped silently.
                    if (methodName != null){
                        TestMethod testMethod = new TestMethod();
                        testMethod.setMethodName((String) methodName);

                        bugInfo = new BugInfo();
                        bugInfo.setTestClass(testClass);
                        bugInfo.setTestMethod(testMethod);

                        bugInfos.add(bugInfo);
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through keeps the BugInfos already added.
            System.out.println("JiraHelper:getListBugs: " + e.getMessage());
        }
        return bugInfos;
    }
}

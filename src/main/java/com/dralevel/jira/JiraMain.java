/*
 * Command-line entry point that turns a Jira query into a TestNG suite file. It reads a JSON
 * config from the path in the first argument, holding server, username, password, query and a
 * testng section. It then fetches the matching issues, builds the suite and writes it to the path
 * in the second argument.
 */
package com.dralevel.jira;

import java.io.FileReader;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.testng.xml.XmlSuite;

public class JiraMain {
    public static void main(String[] args) {
        try{
            String filePath = args[1];
            FileReader reader = new FileReader(args[0]);
            
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObject = (JSONObject) jsonParser.parse(reader);
            reader.close();
            String server = (String)jsonObject.get("server");
            String userName = (String)jsonObject.get("username");
            String password = (String)jsonObject.get("password");
            String query = (String)jsonObject.get("query");
            
            JiraHelper jiraHelper = new JiraHelper(server, userName, password);
            
            // Field ids must be fetched before the search, because getListBugs reads the class and
            // method values by those ids.
            BugConfig bugConfig = jiraHelper.getBugConfig();
            
            // The query is appended unencoded, so it must already be valid inside a URL.
            String urlString = server + "/rest/api/latest/search?jql=" + query;
            List<BugInfo> bugInfos = jiraHelper.getListBugs(urlString, bugConfig);
            
            XmlSuite suite = XmlHelper.createXmlSuite(bugInfos, jsonObject);
            
            XmlHelper.saveToFile(filePath, suite.toXml());
            
            
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}

/*
 * Turns the bug list into a TestNG suite and writes its XML to disk. createXmlSuite takes
 * listeners and test parameters from the config's "testng" object. It then groups the bugs'
 * methods under one XmlClass per class name, using getXmlClass to find a class already added.
 * saveToFile writes the resulting text.
 */
package com.dralevel.jira;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlInclude;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * This class is used to export a suite.xml file
 */
public class XmlHelper {

    public static XmlSuite createXmlSuite(List<BugInfo> bugs, JSONObject jsonObject) {
        XmlSuite suite = new XmlSuite();
        suite.setName("Auto Generated Suite");
        suite.setConfigFailurePolicy(XmlSuite.FailurePolicy.CONTINUE);
        
        
        // The config must contain a testng object with a listeners array and a testParams object;
        // a missing one throws NullPointerException to the caller.
        JSONObject testng = (JSONObject)jsonObject.get("testng");
        
        // Add Listeners
        JSONArray listenersObj = (JSONArray)testng.get("listeners");
        ArrayList<String> listeners = new ArrayList<String>();
        if (!listenersObj.isEmpty()){            
            for(int i=0; i<listenersObj.size(); i++){
                String item = (String)listenersObj.get(i);
                listeners.add(item);
            }
            suite.setListeners(listeners);
        }
        
        XmlTest xmlTest = new XmlTest(suite);
        xmlTest.setName("Verify bugs");
        
        // Add Parameters
        Map<String,String> testParams = new HashMap<>();
        JSONObject testParamsObj = (JSONObject)testng.get("testParams");
        // browser, mode and autoLogBug must each be present. Values of any JSON type are stored as
        // their toString text, so true becomes "true".
        testParams.put("browser", testParamsObj.get("browser").toString());
        testParams.put("mode", testParamsObj.get("mode").toString());
        testParams.put("autoLogBug", testParamsObj.get("autoLogBug").toString());
        xmlTest.setParameters(testParams);
        
        List<XmlClass> classes = new ArrayList<>();
        // For example, bugs (A.m1), (B.m2), (A.m3) give class A including m1 and m3, then class B
        // including m2, in first-seen order. A repeated class and method pair is included twice.
        for(BugInfo bug : bugs){
            // check if class existed
            XmlClass clazz = getXmlClass(classes, bug.getTestClass().getClassName());
            if (clazz == null){
                clazz = new XmlClass();
                clazz.setName(bug.getTestClass().getClassName());
            }
            List<XmlInclude> includes = clazz.getIncludedMethods();
            includes.add(new XmlInclude(bug.getTestMethod().getMethodName()));
            clazz.setIncludedMethods(includes);
            // Keeps a class found by getXmlClass from being added a second time.
            if (!classes.contains(clazz)){
                classes.add(clazz);
            }
            // The same list is set on each pass, so the test ends up with every class. With no
            // bugs this line never runs.
            xmlTest.setXmlClasses(classes);
        }
        
        return suite;
    }
    
    /**
     * Linear search by exact name; returns null when the name is absent or the list is null.
     */
    private static XmlClass getXmlClass(List<XmlClass> lst, String name){
        if (lst != null){
            for(XmlClass xmlClass : lst){
                if (xmlClass.getName().equals(name)){
                    return xmlClass;
                }
            }
        }
        return null;
    }
    
    public static void saveToFile(String filePath, String content){
        try{            
            File file = new File(filePath);
            // Any existing file is replaced, and errors are printed rather than thrown.
            if (file.exists()){
                file.delete();
            }
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(content);
                fileWriter.flush();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}

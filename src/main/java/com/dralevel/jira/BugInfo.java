package com.dralevel.jira;

/**
 * getListBugs only builds one when an issue has both a class and a method value, so neither getter
 * returns null for those.
 */
class BugInfo {

    private TestClass testClass;
    private TestMethod testMethod;

    /**
     * @return the testClass
     */
    public TestClass getTestClass() {
        return testClass;
    }

    /**
     * @param testClass the testClass to set
     */
    public void setTestClass(TestClass testClass) {
        this.testClass = testClass;
    }

    /**
     * @return the testMethod
     */
    public TestMethod getTestMethod() {
        return testMethod;
    }

    /**
     * @param testMethod the testMethod to set
     */
    public void setTestMethod(TestMethod testMethod) {
        this.testMethod = testMethod;
    }

}

package com.dralevel.jira;

/**
 * Plain holder for a method name, which starts as null.
 */
class TestMethod {

    private String methodName;

    /**
     * @return the methodName
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * @param methodName the methodName to set
     */
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

}

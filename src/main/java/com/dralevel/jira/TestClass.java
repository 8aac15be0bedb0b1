package com.dralevel.jira;

/**
 * Plain holder for a class name, which starts as null.
 */
class TestClass {

    private String className;

    /**
     * @return the className
     */
    public String getClassName() {
        return className;
    }

    /**
     * @param className the className to set
     */
    public void setClassName(String className) {
        this.className = className;
    }

}

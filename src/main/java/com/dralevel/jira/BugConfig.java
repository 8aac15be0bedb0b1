package com.dralevel.jira;

/**
 * Either id stays null when the server lists no field with exactly that name.
 */
class BugConfig {

    /**
     * field id for Test Method in Test Case
     */
    String testMethodId;
    /**
     * field id for Test Class in Test Case
     */
    String testClassId;
}

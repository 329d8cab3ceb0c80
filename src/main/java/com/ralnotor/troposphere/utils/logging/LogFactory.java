/*
 * Both overloads ignore their argument and return the one Log created when the class loads.
 */
package com.ralnotor.troposphere.utils.logging;

public class LogFactory {
    private static Log log = new Log();

    public static Log getLog(Class<?> clazz) {
        return log;
    }

    public static Log getLog(String clazz) {
        return log;
    }
}

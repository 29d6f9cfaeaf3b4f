/*
 * Holds the server home directory from the server.home property.
 */
package com.calvodex.itom.healthchecker.standalone.base;

public class HealthCheckConstants {

    public static final String SERVER_HOME = System.getProperty("server.home");
}

/*
 * Holds the update and base endpoints as mutable static strings, so other code can change them at
 * run time.
 */
package com.fenlanex.udp.util;

/**
 * Where the app asks for its config and account status: a server on this machine, which a run
 * may point elsewhere.
 */
public class AppConfig {
    public static String updateUrl = "http://127.0.0.1:8080/update";
    public static String baseUrl = "http://127.0.0.1:8080/";
}

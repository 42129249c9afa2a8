package com.gardalio.helper;

/**
 * App-wide switches, static so that a test can set each branch, and the address of the ticketing
 * server that every API client and web page uses.
 */
public class Constants {

    /**
     * When DEBUG is set, APIClient logs each failed call before it reports the empty error.
     */
    public static boolean DEBUG = false;
    public static boolean HaveTicketo = true;
    public static boolean SingleCinema = false;
    public static boolean HaveProvinces = false;
    public static boolean HaveHome = true;

    /**
     * Base address of the ticketing server, ending with "/". It points at this machine; the tests
     * and the start command point it at the stub server they start.
     */
    public static String SERVER = "http://127.0.0.1:8080/";
}

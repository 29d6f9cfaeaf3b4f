package com.calvodex.ads.fw.common.response;

/**
 * A status code of the framework, thrown where a request fails.
 */
public class BaseStatusCode extends Exception {
}

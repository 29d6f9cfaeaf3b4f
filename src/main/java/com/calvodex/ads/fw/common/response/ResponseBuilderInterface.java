/*
 * Declares format, which returns a response builder, possibly a different one.
 */
package com.calvodex.ads.fw.common.response;

public interface ResponseBuilderInterface {

    public ResponseBuilderInterface format();
}

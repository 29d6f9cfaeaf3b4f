// Stand-in for the agent-communication framework: a file to send to the agent.
package com.site24x7.plus.client.util.dto;

import java.io.InputStream;

public class FileConfig {

    private final InputStream inputStream;

    private final String fileName;

    private final String contentType;

    public FileConfig(InputStream inputStream, String fileName, String contentType) {
        this.inputStream = inputStream;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType == null ? "application/octet-stream" : contentType;
    }
}

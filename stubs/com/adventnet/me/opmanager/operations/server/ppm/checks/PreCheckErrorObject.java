// Stands in for the surrounding server's pre-check result: error code, message and solution.
package com.adventnet.me.opmanager.operations.server.ppm.checks;

public class PreCheckErrorObject
{
    private final String errorCode;
    private final String errorMessage;
    private final String solution;

    public PreCheckErrorObject(String errorCode, String errorMessage, String solution)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.solution = solution;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getSolution()
    {
        return solution;
    }
}

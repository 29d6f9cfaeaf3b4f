// Stand-in for the surrounding monitoring server (ScriptExecutionException): a script that cannot be run.
package com.adventnet.me.opmanager.server.script;

public class ScriptExecutionException extends Exception {

    public ScriptExecutionException(String message) {
        super(message);
    }
}

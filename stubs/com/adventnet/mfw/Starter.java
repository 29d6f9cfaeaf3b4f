// Stand-in for the server framework's starter: whether a local port is free.
package com.adventnet.mfw;

import java.io.IOException;
import java.net.ServerSocket;

public class Starter {

    public static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

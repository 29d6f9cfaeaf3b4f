// Stand-in for the patch installer's console.
package com.adventnet.tools.update.installer;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}

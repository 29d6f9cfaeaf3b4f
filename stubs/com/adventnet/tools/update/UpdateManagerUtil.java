// Stand-in for the patch installer's progress display: keeps the percentage and prints each step.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.ConsoleOut;

public class UpdateManagerUtil {

    private static int completedPercentage;

    public static void updateInstallUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }

    public static void updateRevertUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }

    public static void updateProgress(int percent, String message, String status) {
        completedPercentage = percent;
        ConsoleOut.println("[" + percent + "%] " + status + " :: " + message);
    }

    public static int getCurrentCompletedPercentage() {
        return completedPercentage;
    }
}

// Stands in for the surrounding server's console writer.
package com.adventnet.mfw;

public class ConsoleOut
{
    public static void println(String message)
    {
        System.out.println(message);
    }

    public static void print(String message)
    {
        System.out.print(message);
        System.out.flush();
    }
}

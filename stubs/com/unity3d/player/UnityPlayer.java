/*
 * Stand-in for the Unity engine's UnityPlayer, the host that loads this plug-in. Only the message
 * call that the bridge makes is here: each message is printed and kept, in order, so that the
 * example and the tests can read what Unity would receive.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public final class UnityPlayer
{
    /** Every message sent so far, as {receiver, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    private UnityPlayer()
    {
    }

    public static synchronized void UnitySendMessage(String receiver, String method, String message)
    {
        messages.add(new String[] {receiver, method, message});
        System.out.println("Unity " + receiver + "." + method + " " + message);
    }
}

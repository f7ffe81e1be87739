/*
 * Answers only URIs ending in ".testpeer". For them it builds a dynamic proxy of PlayerPeer that
 * logs each call into calls, keeps the event queue it is handed, and returns fixed values. The
 * static fields are shared across tests: calls is cleared and lastPeer replaced on each
 * createPlayerPeer, while eventQueue keeps the last queue any peer received.
 */
package com.sun.media.jmcimpl;

import com.sun.media.jmc.type.ContainerType;
import com.sun.media.jmcimpl.spi.PlayerPeerProvider;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Plays the URIs that end in ".testpeer" with a peer that records each call, so the tests can
 * drive MediaProvider through its own registry. The last peer made is kept with its calls.
 */
public class TestPeerProvider implements PlayerPeerProvider {

    public static PlayerPeer lastPeer;
    public static final List<String> calls = new ArrayList<String>();
    public static BlockingQueue eventQueue;

    public PlaybackMode canPlay(URI uri) {
        return uri.toString().endsWith(".testpeer") ? PlaybackMode.Lightweight : PlaybackMode.None;
    }

    public PlayerPeer createPlayerPeer(URI uri) {
        // Clearing here drops the previous peer's log, so calls holds only what the newest peer
        // was asked.
        calls.clear();
        lastPeer = (PlayerPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlayerPeer.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    synchronized (calls) {
                        // A call with exactly one argument is logged as, for example,
                        // "setRate(2.0)". Calls with none or several arguments are logged by name
                        // only. Readers of calls should lock it too, since peers may be called
                        // from other threads.
                        calls.add(name + (args == null || args.length != 1 ? "" : "(" + args[0] + ")"));
                    }
                    if (name.equals("setEventQueue")) {
                        eventQueue = (BlockingQueue) args[0];
                    }
                    if (name.equals("getCapabilities")) {
                        // Every Capabilities constant is reported.
                        return EnumSet.allOf(PlayerPeer.Capabilities.class);
                    }
                    // float methods return 0.5 and double methods 0.0; every other method returns
                    // null. For a primitive return type such as boolean or long, the proxy turns
                    // that null into a NullPointerException at the caller.
                    Class<?> type = method.getReturnType();
                    if (type == float.class) {
                        return 0.5f;
                    }
                    return (type == double.class) ? (Object) 0.0 : null;
                });
        return lastPeer;
    }

    public Class<? extends PlayerPeer> getPlayerPeerClass() {
        return PlayerPeer.class;
    }

    public ContainerType[] getContainerTypes() {
        return null;
    }
}

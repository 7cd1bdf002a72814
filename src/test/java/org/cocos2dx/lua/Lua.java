package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;

/** What the tests do in place of the Lua scripts: each test takes fresh Lua function ids. */
final class Lua {
    private static int lastFunctionId = 100;

    static int newFunction() {
        return ++lastFunctionId;
    }

    static List<String> received(int functionId) {
        return Cocos2dxLuaJavaBridge.received(functionId);
    }

    static AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Runs what the main looper (and so the GL thread's events) holds, after the given time. */
    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static void idle() {
        idle(Duration.ZERO);
    }
}

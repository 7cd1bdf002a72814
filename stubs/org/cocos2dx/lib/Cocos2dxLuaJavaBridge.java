// Stand-in for the cocos2d-x engine's Lua-Java bridge: no Lua runs here, so each Lua function id
// keeps (and logs) the strings it received, for a run to read; a released id receives nothing more.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";
    private static final Map<Integer, List<String>> received = new HashMap<>();
    private static final Set<Integer> released = new HashSet<>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        if (released.contains(luaFunctionId)) {
            Log.w(TAG, "Lua function " + luaFunctionId + " was released, dropped: " + value);
            return -1;
        }
        Log.i(TAG, "Lua function " + luaFunctionId + " received: " + value);
        received.computeIfAbsent(luaFunctionId, id -> new ArrayList<>()).add(value);
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        released.add(luaFunctionId);
        return 0;
    }

    /** What the Lua function with this id has received so far, oldest first. */
    public static synchronized List<String> received(int luaFunctionId) {
        return new ArrayList<>(received.getOrDefault(luaFunctionId, new ArrayList<>()));
    }
}

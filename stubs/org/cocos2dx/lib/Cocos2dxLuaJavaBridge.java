package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's Lua bridge: there is no Lua VM, so what Lua would receive is printed,
 * one line each, and kept in {@link #received} for the host that drives the run.
 */
public class Cocos2dxLuaJavaBridge {

    public static final List<String> received = new ArrayList<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        received.add(value);
        System.out.println("LUA <- " + value);
        return 0;
    }
}

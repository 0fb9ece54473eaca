/*
 * init is an empty static hook; calling it has no effect.
 */
package com.dralarex.shadowsocks.plugin;

public class PluginInit {

    public static void init(){
    }

}

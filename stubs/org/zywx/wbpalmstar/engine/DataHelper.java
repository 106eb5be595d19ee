/*
 * Stand-in for the hybrid-app engine's DataHelper (the engine host is not available here):
 * only the shared Gson that plug-ins use to read their JSON parameters.
 */
package org.zywx.wbpalmstar.engine;

import com.google.gson.Gson;

public class DataHelper {
    public static final Gson gson = new Gson();
}

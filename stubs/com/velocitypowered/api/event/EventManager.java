// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.event;

public interface EventManager {
    void register(Object plugin, Object listener);
}

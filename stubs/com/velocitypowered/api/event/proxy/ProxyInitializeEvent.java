// Stand-in for the Velocity API, not the real one.
package com.velocitypowered.api.event.proxy;

public class ProxyInitializeEvent {
}

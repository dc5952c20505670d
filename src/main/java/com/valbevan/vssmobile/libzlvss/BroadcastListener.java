package com.valbevan.vssmobile.libzlvss;

// Callbacks of the device library's LAN search (not used by the app)
public interface BroadcastListener {
}

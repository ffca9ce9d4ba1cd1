// Stand-in for the Bukkit server API (no Minecraft server can be had here): only what the plug-in calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Cancellable, as on the older servers that let a plug-in keep a chunk loaded this way. */
public class ChunkUnloadEvent extends Event implements Cancellable {
    private final Chunk chunk;
    private boolean cancel;

    public ChunkUnloadEvent(Chunk chunk) { this.chunk = chunk; }
    public Chunk getChunk() { return chunk; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}

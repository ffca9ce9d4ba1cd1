// Stand-in for a Minecraft server (no Minecraft server can be had here): it loads the plug-in named by
// plugin.yml, ticks 20 times a second on its own main thread, and reads console lines from standard input.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static volatile StandInServer current;

    private final File folder;
    private final StandInWorld world = new StandInWorld("world");
    private final StandInEntity.StandInPlayer player;
    private final Map<Listener, List<Method>> listeners = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ConcurrentLinkedQueue<Task> added = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Async task"); t.setDaemon(true); return t; });
    private final Map<Integer, StandInMap> maps = new LinkedHashMap<>();
    private final File mapIds;
    private final Thread thread;
    private final CommandSender console = new CommandSender() {
        public String getName() { return "CONSOLE"; }
        public void sendMessage(String message) { System.out.println(message); }
        public boolean hasPermission(String permission) { return true; }
        public void setOp(boolean op) { }
    };
    private JavaPlugin plugin;
    private Map<?, ?> commands;
    private long tick;
    private volatile boolean stopping;

    public static StandInServer get() { return current; }

    /** Starts a server in the folder: the world, the player who joins, then the plug-in enabled. */
    public static StandInServer start(File folder) throws Exception {
        StandInServer server = new StandInServer(folder);
        server.thread.start();
        server.call(() -> { server.enable(); return null; });
        return server;
    }

    private StandInServer(File folder) {
        this.folder = folder;
        folder.mkdirs();
        current = this;
        Bukkit.setServer(this);
        mapIds = new File(folder, "map-ids.yml");
        YamlConfiguration ids = YamlConfiguration.loadConfiguration(mapIds);
        for (int id : ids.getIntegerList("ids")) maps.put(id, new StandInMap(id));
        player = new StandInEntity.StandInPlayer("Steve", new Location(world, 0.5, 64, 0.5));
        world.entities.add(player);
        thread = new Thread(this::loop, "Server thread");
    }

    private void enable() throws ReflectiveOperationException {
        Map<?, ?> description = new org.yaml.snakeyaml.Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        commands = description.get("commands") instanceof Map ? (Map<?, ?>) description.get("commands") : Collections.emptyMap();
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        getLogger().info("Enabling " + name);
        plugin.onEnable();
        getLogger().info(player.getName() + " joined the game");
    }

    private void loop() {
        long next = System.nanoTime();
        while (!stopping) {
            next += 50_000_000L;
            tick();
            long wait = next - System.nanoTime();
            if (wait > 0) try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) { return; }
            else next = System.nanoTime();
        }
        tick();
        if (plugin != null) try { plugin.onDisable(); } catch (RuntimeException ex) { getLogger().log(Level.SEVERE, "onDisable", ex); }
        async.shutdownNow();
        getLogger().info("Server stopped");
    }

    /** One tick: due tasks, then every map drawn for the player, and once a second far chunks unloaded. */
    private void tick() {
        tick++;
        for (Task t; (t = added.poll()) != null; ) tasks.add(t);
        for (Task t : new ArrayList<>(tasks)) {
            if (!t.cancelled && t.next <= tick) {
                try { t.runnable.run(); } catch (Throwable ex) { getLogger().log(Level.SEVERE, "Task failed", ex); }
                if (t.period > 0) t.next += t.period; else t.cancelled = true;
            }
            if (t.cancelled) tasks.remove(t);
        }
        if (player.isOnline()) for (StandInMap map : new ArrayList<>(maps.values())) map.render(player);
        if (tick % 20 == 0) world.unloadFarChunks(player.getLocation());
    }

    /** Stops the server: onDisable runs on the main thread, and this returns once it has ended. */
    public void shutdown() throws InterruptedException {
        stopping = true;
        if (Thread.currentThread() != thread) thread.join();
    }

    /** Runs the work on the main thread and waits for its result. */
    public <T> T call(java.util.concurrent.Callable<T> work) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        runTask(plugin, task);
        return task.get();
    }

    /** A console line: one that starts with / is typed by the player, stop stops the server, tp moves the player. */
    public void console(String line) {
        line = line.trim();
        if (line.isEmpty()) return;
        if (line.startsWith("/")) player.performCommand(line.substring(1));
        else if (line.equals("stop")) stopping = true;
        else if (line.startsWith("look")) look(line.split("\\s+"));
        else if (line.matches("tp -?\\d+ -?\\d+ -?\\d+")) { String[] a = line.split(" "); player.teleport(new Location(world, Integer.parseInt(a[1]) + .5, Integer.parseInt(a[2]), Integer.parseInt(a[3]) + .5)); }
        else dispatch(console, line);
    }

    /** What the player would see: look <x> <y> <z> (a block), look entities, look inventory, look map <id> <x> <y> (a pixel). */
    private void look(String[] a) {
        if (a.length == 4) System.out.println(world.getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])).getType());
        else if (a.length == 2 && a[1].equals("entities")) for (org.bukkit.entity.Entity e : world.getEntities())
            System.out.println(e instanceof Player ? "player " + e.getLocation() : "item frame " + e.getLocation() + " facing " + ((StandInEntity.Frame) e).getFacing() + " holding " + ((StandInEntity.Frame) e).getItem().serialize());
        else if (a.length == 2 && a[1].equals("inventory")) for (org.bukkit.inventory.ItemStack i : player.getInventory().getContents()) { if (i != null) System.out.println(i.serialize()); }
        else if (a.length == 5 && a[1].equals("map") && maps.containsKey(Integer.parseInt(a[2])))
            System.out.printf("#%08X%n", maps.get(Integer.parseInt(a[2])).getPixelColor(Integer.parseInt(a[3]), Integer.parseInt(a[4])).getRGB());
        else System.out.println("look <x> <y> <z> | look entities | look inventory | look map <id> <x> <y>");
    }

    boolean dispatch(CommandSender sender, String line) {
        getLogger().info(sender.getName() + " issued server command: /" + line);
        String[] parts = line.trim().split("\\s+");
        Map<?, ?> command = (Map<?, ?>) commands.get(parts[0]);
        if (command == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        try {
            // The plug-in gets an empty Command and the typed word as label; unlike Bukkit,
            // aliases from plugin.yml are not resolved and a permission declared for the command
            // is not checked first.
            if (plugin.onCommand(sender, new Command() { }, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) return true;
            if (command.get("usage") != null) sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", parts[0]));
        } catch (RuntimeException ex) {
            getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return false;
    }

    public Player getPlayer(UUID id) { return player.isOnline() && player.getUniqueId().equals(id) ? player : null; }
    public Player getPlayer() { return player; }
    public JavaPlugin getPlugin() { return plugin; }
    /** Gives the player a permission apart from op, or with null takes it back. */
    public void setPermission(String permission, Boolean value) { if (value == null) player.permissions.remove(permission); else player.permissions.put(permission, value); }
    public PluginManager getPluginManager() { return this; }
    public BukkitScheduler getScheduler() { return this; }
    public List<World> getWorlds() { return Collections.<World>singletonList(world); }
    /**
     * The same fixed string is always returned here, while a real server reports the version it is
     * running.
     */
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    private Logger getLogger() { return Logger.getLogger("Server"); }
    public MapView getMap(int id) { return maps.get(id); }

    /** A new map id, kept in map-ids.yml as a real server keeps them with its world. */
    public MapView createMap(World w) {
        int id = maps.isEmpty() ? 0 : Collections.max(maps.keySet()) + 1;
        StandInMap map = new StandInMap(id);
        maps.put(id, map);
        YamlConfiguration ids = new YamlConfiguration();
        ids.set("ids", new ArrayList<>(maps.keySet()));
        try { ids.save(mapIds); } catch (IOException ex) { getLogger().severe("Cannot save map ids: " + ex); }
        return map;
    }

    /**
     * The owner plug-in is ignored and only methods declared on the listener's own class are
     * found, whereas Bukkit also collects public handler methods inherited from superclasses.
     */
    public void registerEvents(Listener listener, Plugin owner) {
        List<Method> handlers = new ArrayList<>();
        for (Method m : listener.getClass().getDeclaredMethods())
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) { m.setAccessible(true); handlers.add(m); }
        listeners.put(listener, handlers);
    }
    public void unregister(Listener listener) { listeners.remove(listener); }

    /**
     * Handlers run in registration order with no regard to their priority or ignoreCancelled,
     * unlike Bukkit, which sorts them by priority and skips cancelled events for handlers that ask
     * to.
     */
    public void callEvent(Event event) {
        for (Map.Entry<Listener, List<Method>> e : new ArrayList<>(listeners.entrySet()))
            for (Method m : e.getValue()) if (m.getParameterTypes()[0].isInstance(event)) {
                try { m.invoke(e.getKey(), event); }
                catch (InvocationTargetException ex) { getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), ex.getCause()); }
                catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
            }
    }

    private static final class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long next;
        volatile boolean cancelled;
        Task(Runnable runnable, long next, long period) { this.runnable = runnable; this.next = next; this.period = period; }
        public void cancel() { cancelled = true; }
    }
    public BukkitTask runTask(Plugin owner, Runnable r) { return runTaskTimer(owner, r, 1, 0); }
    /**
     * A period of zero or less runs the task once here, whereas Bukkit's scheduler treats a period
     * of zero as one tick and repeats the task.
     */
    public BukkitTask runTaskTimer(Plugin owner, Runnable r, long delay, long period) {
        Task t = new Task(r, tick + Math.max(1, delay), period);
        added.add(t);
        return t;
    }
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable r) {
        Task t = new Task(r, 0, 0);
        async.execute(() -> { if (!t.cancelled) r.run(); });
        return t;
    }

    /** Starts the server in the folder given (server/ by default) and types each line of standard input on its console. */
    public static void main(String[] args) throws Exception {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        PrintStream out = System.out;
        root.addHandler(new StreamHandler(out, new Formatter() {
            public String format(LogRecord r) {
                return String.format("[%1$tT %2$s] [%3$s] %4$s%n%5$s", r.getMillis(), r.getLevel(), r.getLoggerName(), formatMessage(r),
                        r.getThrown() == null ? "" : r.getThrown() + "\n");
            }
        }) { @Override public synchronized void publish(LogRecord r) { super.publish(r); flush(); } });
        StandInServer server = start(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopping && (line = in.readLine()) != null; ) {
            String typed = line;
            server.runTask(server.plugin, () -> server.console(typed));
            if (typed.trim().equals("stop")) break;
        }
        server.shutdown();
    }
}

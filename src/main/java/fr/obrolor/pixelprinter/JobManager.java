/*
 * Paints a BuildPlan into the world a few blocks per server tick, saves each replaced block so the
 * job can be undone, and keeps a short per-owner history of finished jobs. submit checks config
 * limits and world bounds, then tick picks active records in turn and calls step, or undoStep for
 * records being undone, until an operation count or time budget runs out. step saves each block
 * before its first change and loops animated plans over their frames; finish moves a record into
 * history, and release frees its saved data and its share of the memory counters. undo brings a
 * record back into the active set, and undoStep then puts back the saved states, chest contents
 * and sign lines.
 */
package fr.obrolor.pixelprinter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class JobManager
{
	/**
	 * One job's state: where it is in the plan, the saved blocks keyed by plan position index, and
	 * the undo progress.
	 */
	public static final class Record
	{
		public final int id;
		public final UUID owner;
		public final String source;
		public final Location origin;
		public final BuildPlan plan;
		/**
		 * Insertion order is the order blocks were first changed, and undo restores them in that
		 * same order.
		 */
		public final LinkedHashMap<Integer, BlockState> originals = new LinkedHashMap<>();
		public final Map<UUID, Location> entities = new LinkedHashMap<>();
		public final Map<Integer, Map<String, Object>> durableOriginals = new LinkedHashMap<>();
		public Map<String, Object> descriptor;
		public boolean savedFirstFrame;
		public final Map<Integer, ItemStack[]> inventories = new HashMap<>();
		public final Map<Integer, String[]> signs = new HashMap<>();
		/**
		 * Each key packs the chunk x into the high 32 bits and the chunk z into the low 32 bits.
		 */
		public final Set<Long> chunks = new HashSet<>();
		/**
		 * cursor is the next position index in the current frame, and due is the tick value before
		 * which an animated record is skipped.
		 */
		public int cursor;
		public int frame;
		public long due;
		public boolean paused;
		public boolean done;
		public boolean undoing;
		public String failure;
		public Runnable onComplete;
		/**
		 * undo and undoIndices are parallel copies of originals, made when undo starts, and
		 * undoCursor counts how many entries have been restored.
		 */
		private List<BlockState> undo;
		private List<Integer> undoIndices;
		private int undoCursor;
		private UUID undoActor;

		Record(int id, UUID owner, String source, Location origin, BuildPlan plan)
		{
			this.id = id;
			this.owner = owner;
			this.source = source;
			this.origin = origin.clone();
			this.plan = plan;
		}
	}

	private final PixelPrinterReforged plugin;
	private final LinkedHashMap<Integer, Record> active = new LinkedHashMap<>();
	private final Map<UUID, Deque<Record>> history = new HashMap<>();
	private int sequence = 1;
	private int rotation = 0;
	private long tick;
	/**
	 * Both counters include records in history as well as active ones, and only release lowers
	 * them.
	 */
	private int snapshots;
	private long framePixels;

	public JobManager(PixelPrinterReforged plugin) { this.plugin = plugin; }
	private int limit(String key, int value) { return this.plugin.getConfig().getInt(key, value); }
	public Collection<Record> active() { return Collections.unmodifiableCollection(this.active.values()); }
	public Record get(int id) { return this.active.get(id); }

	/**
	 * A plan of 100 positions and 20 frames adds 2000 to framePixels, checked against
	 * max-active-frame-pixels.
	 */
	public Record submit(UUID owner, String source, Location origin, BuildPlan plan)
	{
		if(this.active.size()>=limit("max-jobs",8)) throw new IllegalArgumentException("Trop de travaux actifs.");
		long pixels=(long)plan.positions.length*plan.frames.size();
		if(this.framePixels+pixels>limit("max-active-frame-pixels",8_388_608)) throw new IllegalArgumentException("Mémoire des frames pleine. Arrêtez un GIF ou libérez l'historique.");
		if(plan.positions.length>limit("max-blocks",65536)) throw new IllegalArgumentException("Trop de blocs.");
		if((long)this.snapshots+plan.positions.length>limit("max-undo-blocks",262_144)) throw new IllegalArgumentException("Mémoire d'annulation pleine. /pp clearundo libère votre historique.");
		World world=origin.getWorld();
		int min=Compat.minHeight(world), max=world.getMaxHeight();
		// Each offset is added to the origin, and y must lie in [min, max). The long casts keep
		// the x and z sums from overflowing int.
		for(int[] p:plan.positions)
			if(origin.getBlockY()+p[1]<min||origin.getBlockY()+p[1]>=max||Math.abs((long)origin.getBlockX()+p[0])>29_999_984L||Math.abs((long)origin.getBlockZ()+p[2])>29_999_984L)
				throw new IllegalArgumentException("Construction hors des limites du monde.");
		Record r=new Record(this.sequence++,owner,source,origin,plan);
		this.active.put(r.id,r);
		this.snapshots+=plan.positions.length;
		this.framePixels+=pixels;
		return r;
	}

	/**
	 * Block at origin plus the offset stored for this plan index.
	 */
	private Block block(Record r,int index)
	{
		int[] p=r.plan.positions[index];
		return r.origin.getWorld().getBlockAt(r.origin.getBlockX()+p[0],r.origin.getBlockY()+p[1],r.origin.getBlockZ()+p[2]);
	}

	private void pin(Record r,Block block)
	{
		// The arithmetic shift also rounds negative coordinates down, so x = -1 gives chunk -1.
		int x=block.getX()>>4, z=block.getZ()>>4;
		// z is masked so a negative z cannot fill the high bits: x = 2, z = -1 packs to
		// 0x00000002FFFFFFFF.
		long key=(long)x<<32|(z&0xffffffffL);
		// Loading and ticketing happen only once per chunk per record, because add returns false
		// on a repeat.
		if(r.chunks.add(key))
		{
			block.getWorld().getChunkAt(x,z).load();
			// Chunk tickets are looked up reflectively since older servers lack them.
			try { World.class.getMethod("addPluginChunkTicket",int.class,int.class,Plugin.class).invoke(block.getWorld(),x,z,this.plugin); }
			catch(NoSuchMethodException ignored) { }
			catch(ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
		}
	}

	private void unpin(Record r)
	{
		// The key is unpacked as in pin: the upper half gives x and the truncated lower half gives
		// z.
		for(long key:r.chunks) try
		{
			World.class.getMethod("removePluginChunkTicket",int.class,int.class,Plugin.class).invoke(r.origin.getWorld(),(int)(key>>32),(int)key,this.plugin);
		} catch(NoSuchMethodException ignored) { }
		catch(ReflectiveOperationException ex) { this.plugin.getLogger().warning("Chunk ticket: "+ex.getMessage()); }
		r.chunks.clear();
	}

	/**
	 * Only active records are checked, since finish and undo completion unpin their chunks.
	 */
	public boolean holds(World world,int x,int z)
	{
		long key=(long)x<<32|(z&0xffffffffL);
		for(Record r : this.active.values()) if(r.origin.getWorld().equals(world)&&r.chunks.contains(key)) return true;
		return false;
	}

	public void close() { for(Record r:this.active.values()) unpin(r); }

	/**
	 * Protection plugins can veto a change because a BlockPlaceEvent is fired for the acting
	 * player. A record with no actor always passes, and an offline player or one without the
	 * permission always fails.
	 */
	private boolean allowed(Record r,Block b,Palette.Swatch swatch,BlockState previous)
	{
		UUID actor=r.undoing?r.undoActor:r.owner;
		if(actor==null) return true;
		Player player=Bukkit.getPlayer(actor);
		if(player==null||!player.isOnline()) return false;
		if(!player.hasPermission("pixelprinter.create")) return false;
		BlockPlaceEvent event=new BlockPlaceEvent(b,previous,b.getRelative(BlockFace.DOWN),new ItemStack(swatch==null?Material.AIR:swatch.material),player,true);
		Bukkit.getPluginManager().callEvent(event);
		return !event.isCancelled()&&event.canBuild();
	}

	public void tick()
	{
		this.tick++;
		if(this.active.isEmpty()) return;
		// Operations are clamped to 1..5000 and the time budget to 1..25 ms.
		int operations=Math.max(1,Math.min(5000,limit("blocks-per-tick",200)));
		long deadline=System.nanoTime()+Math.max(1,Math.min(25,limit("tick-budget-ms",6)))*1_000_000L;
		List<Record> records=new ArrayList<>(this.active.values());
		// idle counts picks skipped in a row, and reaching the record count means a full round
		// found nothing runnable.
		for(int idle=0;operations>0&&System.nanoTime()<deadline&&!records.isEmpty();)
		{
			// The mask keeps the index non-negative after rotation overflows. Because rotation
			// carries over between ticks, jobs share the budget evenly: 3 records with rotation 7
			// picks index 1.
			Record r=records.get((this.rotation++&0x7fffffff)%records.size());
			// A record is skipped if it finished earlier in this tick, is paused or not yet due,
			// or, when building, its owner is offline.
			if(!this.active.containsKey(r.id)||r.paused||r.due>this.tick||(!r.undoing&&r.owner!=null&&Bukkit.getPlayer(r.owner)==null)) { if(++idle>=records.size()) break; continue; }
			idle=0; operations--;
			try { if(r.undoing) undoStep(r); else step(r); }
			catch(Exception | LinkageError ex)
			{
				r.failure=ex.getClass().getSimpleName()+": "+ex.getMessage();
				// A failed undo goes back to history as a stopped job, less the blocks it already
				// restored, so a new undo goes on with the rest.
				if(r.undoing) { r.undoing=false; r.originals.keySet().removeAll(r.undoIndices.subList(0,r.undoCursor)); }
				finish(r);
				this.plugin.getLogger().warning("Travail #"+r.id+" arrêté: "+r.failure);
			}
		}
	}

	/**
	 * Handles one position of the current frame per call.
	 */
	private void step(Record r)
	{
		int i=r.cursor;
		Block b=block(r,i);
		pin(r,b);
		Palette.Swatch desired=r.plan.frames.get(r.frame)[i];
		// A null swatch leaves the block alone in a static plan, but in an animated plan it means
		// the saved original block is shown.
		if(desired!=null||r.plan.animated())
		{
			BlockState before=b.getState();
			if(!allowed(r,b,desired,before)) throw new IllegalStateException("Placement refusé par les permissions ou la protection de zone.");
			if(r.plan.animated()&&OriginalBlock.tile(before)) throw new IllegalStateException("Un GIF ne peut remplacer un coffre, panneau ou autre bloc à données.");
			// Only the first change saves the block, so later frames never overwrite the true
			// original.
			if(!r.originals.containsKey(i))
			{
				r.originals.put(i,before);
				if(before instanceof InventoryHolder)
				{
					Inventory inv=before instanceof Chest ? ((Chest)before).getBlockInventory() : ((InventoryHolder)before).getInventory();
					ItemStack[] items=inv.getContents();
					// The items are cloned so that later changes to the live inventory do not
					// alter the saved copy.
					for(int n=0;n<items.length;n++) if(items[n]!=null) items[n]=items[n].clone();
					r.inventories.put(i,items);
				}
				if(before instanceof Sign) r.signs.put(i,((Sign)before).getLines().clone());
				if(r.plan.animated()) r.durableOriginals.put(i,OriginalBlock.capture(before));
			}
			if(desired==null)
			{
				// update(true,false) forces the saved type back without physics updates.
				r.originals.get(i).update(true,false);
			}
			else
			{
				Palette.Swatch previous = r.frame==0?null:r.plan.frames.get(r.frame-1)[i];
				// Frame 0 always writes. Later frames skip the write when the swatch is unchanged
				// and the block still has that material.
				if(r.frame==0||desired!=previous||b.getType()!=desired.material) Compat.set(b,desired);
			}
		}
		r.cursor++;
		if(r.cursor==r.plan.positions.length)
		{
			// At the end of an animated frame the cursor wraps, the next run waits for this
			// frame's delay, and the frame index wraps: with 3 frames, frame 2 is followed by 0.
			// The first completed frame saves animations once.
			if(r.plan.animated()) { r.cursor=0; r.due=this.tick+r.plan.delays[r.frame]; r.frame=(r.frame+1)%r.plan.frames.size(); if(!r.savedFirstFrame&&r.descriptor!=null){ r.savedFirstFrame=true; this.plugin.saveAnimations(); } }
			else finish(r);
		}
	}

	/**
	 * The callback runs only on success and is cleared before it runs, so it cannot run twice.
	 * History is cut to undo-history entries (at least 1), and the oldest entries dropped are
	 * released.
	 */
	private void finish(Record r)
	{
		this.active.remove(r.id);
		r.done=true;
		if(r.failure==null&&r.onComplete!=null) { Runnable callback=r.onComplete; r.onComplete=null; callback.run(); }
		unpin(r);
		Deque<Record> h=this.history.computeIfAbsent(r.owner,k->new ArrayDeque<>());
		h.addFirst(r);
		while(h.size()>Math.max(1,limit("undo-history",5))) release(h.removeLast());
		Player p=r.owner==null?null:Bukkit.getPlayer(r.owner);
		if(p!=null) this.plugin.message(p,r.failure==null?"Travail #"+r.id+" terminé ("+r.originals.size()+" blocs). /pp undo "+r.id:"Travail #"+r.id+" interrompu: "+r.failure+". /pp undo "+r.id);
		this.plugin.saveAnimations();
	}

	/**
	 * Clearing the callback means a stopped job never runs its completion action.
	 */
	public void stop(Record r)
	{
		if(r.undoing) throw new IllegalArgumentException("Annulation déjà en cours.");
		r.onComplete=null;
		finish(r);
	}

	/**
	 * With an id, the active set is searched first, then every owner's history. Without an id, the
	 * newest job in the caller's history is used. Callers who are not admins must own the record.
	 */
	public Record undo(UUID owner,Integer id,boolean admin)
	{
		Record record=null;
		Deque<Record> h=this.history.get(owner);
		if(id!=null)
		{
			record=this.active.get(id);
			if(record==null)
				for(Deque<Record> list:this.history.values())
					for(Record r:list) if(r.id==id) record=r;
		}
		else if(h!=null&&!h.isEmpty()) record=h.peekFirst();
		if(record==null) throw new IllegalArgumentException("Aucun travail à annuler.");
		if(!admin&&!Objects.equals(owner,record.owner)) throw new IllegalArgumentException("Ce travail appartient à un autre joueur.");
		if(record.undoing) throw new IllegalArgumentException("Annulation déjà en cours.");
		// A record taken from history becomes active again, so it needs a free job slot.
		if(!this.active.containsKey(record.id)&&this.active.size()>=limit("max-jobs",8)) throw new IllegalArgumentException("Trop de travaux actifs.");
		for(Deque<Record> list:this.history.values()) list.remove(record);
		record.undoing=true;record.undoActor=owner;record.paused=false;record.done=false;
		record.undo=new ArrayList<>(record.originals.values());
		record.undoIndices=new ArrayList<>(record.originals.keySet());
		record.undoCursor=0;
		this.active.put(record.id,record);
		// The chunks holding recorded entities are loaded first, and then every entity in the
		// origin world whose UUID was recorded is removed.
		for(Location location:record.entities.values()) pin(record,location.getBlock());
		for(Entity entity:record.origin.getWorld().getEntities()) if(record.entities.containsKey(entity.getUniqueId())) entity.remove();
		this.plugin.saveAnimations();
		return record;
	}

	private void undoStep(Record r)
	{
		if(r.undoCursor<r.undo.size())
		{
			BlockState state=r.undo.get(r.undoCursor);
			pin(r,state.getBlock());
			if(r.undoActor!=null)
			{
				Player player=Bukkit.getPlayer(r.undoActor);
				// If the actor is offline, nothing advances, and the same entry is retried on a
				// later tick.
				if(player==null) return;
				// The event carries the material being restored.
				Palette.Swatch dummy=new Palette.Swatch(state.getType(),0,0);
				// A refusal pauses the undo instead of failing it, so /pp resume can continue from
				// the same entry.
				if(!allowed(r,state.getBlock(),dummy,state.getBlock().getState())) { r.paused=true; this.plugin.message(player,"Annulation suspendue: protection de zone. /pp resume "+r.id); return; }
			}
			if(!state.update(true,false)) throw new IllegalStateException("Bloc impossible à restaurer.");
			Integer index=r.undoIndices.get(r.undoCursor);
			if(index!=null)
			{
				// Inventory and sign contents are put back on a fresh state read after the
				// restore, not on the saved snapshot.
				BlockState restored=state.getBlock().getState();
				ItemStack[] items=r.inventories.get(index);
				if(items!=null&&restored instanceof InventoryHolder)
				{
					Inventory inv=restored instanceof Chest ? ((Chest)restored).getBlockInventory() : ((InventoryHolder)restored).getInventory();
					inv.setContents(items);
				}
				String[] lines=r.signs.get(index);
				if(lines!=null&&restored instanceof Sign) { for(int line=0;line<4;line++) ((Sign)restored).setLine(line,lines[line]); restored.update(true,false); }
			}
			r.undoCursor++;
		}
		// This is also checked after the step, so an empty undo list finishes on the first call.
		if(r.undoCursor>=r.undo.size())
		{
			// An undone record goes to neither history nor active, and release frees its counters.
			this.active.remove(r.id); r.done=true; unpin(r); release(r);
			Player p=r.owner==null?null:Bukkit.getPlayer(r.owner);
			if(p!=null) this.plugin.message(p,"Travail #"+r.id+" annulé.");
		}
	}

	/**
	 * Subtracts exactly what submit added. After this the record keeps its plan but can no longer
	 * restore any blocks.
	 */
	private void release(Record r)
	{
		this.snapshots-=r.plan.positions.length;
		this.framePixels-=(long)r.plan.positions.length*r.plan.frames.size();
		r.originals.clear();
		r.durableOriginals.clear();
		r.inventories.clear();
		r.signs.clear();
	}

	/**
	 * Drops the owner's whole history and frees its reserved counts. Active records are not
	 * affected.
	 */
	public void clear(UUID owner)
	{
		Deque<Record> h=this.history.remove(owner);
		if(h!=null) for(Record r:h) release(r);
	}

	public int reserved() { return this.snapshots; }
	/**
	 * Ids are listed newest first, matching the history order.
	 */
	public List<Integer> history(UUID owner)
	{
		List<Integer> ids=new ArrayList<>();
		Deque<Record> h=this.history.get(owner);
		if(h!=null) for(Record r:h) ids.add(r.id);
		return ids;
	}
}

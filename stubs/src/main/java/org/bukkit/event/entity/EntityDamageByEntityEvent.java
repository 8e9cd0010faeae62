// Stand-in for the Bukkit API, which no registry reached here serves: only the members JaldeViaTowns and the console server call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageByEntityEvent extends Event {
    private final Entity damager, entity;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) { this.damager = damager; this.entity = entity; }

    public Entity getDamager() { return damager; }

    public Entity getEntity() { return entity; }
}

// Stands in for LitePal's LitePalSupport (the LitePal ORM library): the base class of a stored
// entity. Store keeps one SQLite table per entity class.
package org.litepal.crud;

import java.util.HashMap;
import java.util.Map;

public class LitePalSupport {
    /** Row id in the entity's table, 0 until saved or loaded. */
    transient long savedId;
    /** Foreign keys ("<parent>_id" -> parent row id), set when a parent saves its list. */
    transient Map<String, Long> foreignKeys = new HashMap<>();

    /** Inserts or updates this entity's row, then saves the entities of its List fields. */
    public boolean save() {
        try {
            return Store.save(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }
}

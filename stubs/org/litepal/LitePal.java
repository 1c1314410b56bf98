// Stands in for LitePal (the LitePal ORM library): the calls the app makes on its SQLite database
// of entities (see org.litepal.crud.Store).
package org.litepal;

import android.content.Context;

import org.litepal.crud.LitePalSupport;
import org.litepal.crud.Store;
import org.litepal.crud.async.FindMultiExecutor;
import org.litepal.crud.async.SaveExecutor;
import org.litepal.crud.async.UpdateOrDeleteExecutor;

import java.util.Collection;
import java.util.List;

public class LitePal {
    private LitePal() {
    }

    /** Opens (or creates) the database file in the app's databases folder. */
    public static void initialize(Context context) {
        Store.open(context);
    }

    public static <T extends LitePalSupport> List<T> findAll(Class<T> type) {
        return Store.find(type, null, null, null);
    }

    public static <T extends LitePalSupport> FindMultiExecutor<T> findAllAsync(final Class<T> type) {
        return new FindMultiExecutor<>(() -> findAll(type));
    }

    public static int deleteAll(Class<?> type) {
        return Store.deleteAll(type);
    }

    public static UpdateOrDeleteExecutor deleteAllAsync(final Class<?> type) {
        return new UpdateOrDeleteExecutor(() -> deleteAll(type));
    }

    public static SaveExecutor saveAllAsync(final Collection<? extends LitePalSupport> entities) {
        return new SaveExecutor(() -> Store.saveAll(entities));
    }

    /** conditions[0] is an SQL where clause with ? placeholders, the rest are their values. */
    public static WhereQuery where(String... conditions) {
        return new WhereQuery(conditions);
    }
}

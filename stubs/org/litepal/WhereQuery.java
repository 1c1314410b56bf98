// Stands in for LitePal's query built by LitePal.where(..) (the LitePal ORM library).
package org.litepal;

import org.litepal.crud.LitePalSupport;
import org.litepal.crud.Store;
import org.litepal.crud.async.FindExecutor;
import org.litepal.crud.async.FindMultiExecutor;

import java.util.Arrays;
import java.util.List;

public class WhereQuery {
    private final String where;
    private final String[] args;

    WhereQuery(String[] conditions) {
        where = conditions.length > 0 ? conditions[0] : null;
        args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /**
     * Rows come back sorted by id in this stub, while LitePal applies no order unless order(..) is
     * chained.
     */
    public <T extends LitePalSupport> List<T> find(Class<T> type) {
        return Store.find(type, where, args, null);
    }

    public <T extends LitePalSupport> FindMultiExecutor<T> findAsync(final Class<T> type) {
        return new FindMultiExecutor<>(() -> find(type));
    }

    public <T extends LitePalSupport> FindExecutor<T> findFirstAsync(final Class<T> type) {
        return new FindExecutor<>(() -> {
            List<T> list = Store.find(type, where, args, "1");
            return list.isEmpty() ? null : list.get(0);
        });
    }
}

/*
 * Base for fluent query filters that turn optional criteria into a SQL selection plus its
 * arguments. Setters store a criterion and return B so calls chain, and subclasses assemble the
 * clause with the static helpers. Text values become "?" placeholders whose arguments must be
 * added in the same order through addSelectItem, while int sets are written directly into the SQL.
 */
package com.melvovel.aiqcore.managers;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.melvovel.aiqcore.utils.CollectionUtils;

import java.util.List;

/**
 * B is the concrete subclass, so the setters' unchecked casts to B hold only when each subclass
 * names itself as B.
 */
public abstract class AbstractFilter<B extends AbstractFilter<B>> {

    protected ContentResolver contentResolver;
    protected String contentAuthority;

    protected int[] status;
    protected int[] excludingStatus;

    protected String solution;

    protected AbstractFilter(ContentResolver contentResolver, String contentAuthority) {
        this.contentResolver = contentResolver;
        this.contentAuthority = contentAuthority;
    }

    protected abstract StringBuilder getSelectClauseBuilder();

    public B fromSolution(String solution) {
        this.solution = solution;
        return (B) this;
    }

    public B withStatus(int... status) {
        this.status = status;
        return (B) this;
    }

    public B withoutStatus(int... excludingStatus) {
        this.excludingStatus = excludingStatus;
        return (B) this;
    }

    protected static void appendWhereClause(StringBuilder selection, String columnName, String value) {
        // A null or empty value adds nothing, and addSelectItem skips the same values, so
        // placeholders and arguments stay aligned.
        if (!TextUtils.isEmpty(value)) {
            if (selection.length() != 0) {
                selection.append(" AND ");
            }
            selection.append(columnName).append(" = ?");
        }
    }

    protected static void appendWhereInClause(StringBuilder selection, String columnName, int[] values) {
        appendWhereInClause(selection, columnName, values, false);
    }

    /**
     * A null or empty array adds nothing. For example, "status" with {1, 3} and exclude true
     * appends "status NOT IN (1, 3)", prefixed by " AND " when the selection already has a
     * condition.
     */
    protected static void appendWhereInClause(StringBuilder selection, String columnName, int[] values, boolean exclude) {
        if (values != null && values.length > 0) {
            if (selection.length() != 0) {
                selection.append(" AND ");
            }
            selection.append(columnName);
            if (exclude) {
                selection.append(" NOT");
            }
            selection.append(" IN (");
            selection.append(CollectionUtils.join(values, ", "));
            selection.append(")");
        }
    }

    protected static void addSelectItem(List<String> items, String value) {
        if (!TextUtils.isEmpty(value)) {
            items.add(value);
        }
    }

}

/*
 * Maps model objects to SQLite tables on Android: each PortableModel supplies a TableMapper that
 * fills a SqlParams with column names and values, and PortableOrm turns those into CREATE, ALTER,
 * INSERT, UPDATE, DELETE and SELECT statements run through one SqliteConnection. Values go out
 * through SqlParams, which drops null values, and come back through ColumnResolver, which reads
 * each column by the Java type of a fallback value. A process-wide PortableOrm from getInstance is
 * shared by every mapper and collection, and its connection opens a file found through appContext,
 * so appContext must be set before the first call. Relation collections build key filters on top
 * of these calls and keep a per-collection cache of looked-up rows that their write methods
 * invalidate.
 */
package com.ws.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.ws.utils.PortableOrm.TableMapper.SqlParams;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds one connection; the shared instance comes from getInstance, while the public constructor
 * opens a further connection to the named database.
 */
public class PortableOrm {
    private static final String TAG = PortableOrm.class.getSimpleName();
    /**
     * SqliteConnection.open calls getDir on it, so opening any connection while it is still null
     * fails with a NullPointerException.
     */
    public static Context appContext = null;
    /**
     * Created lazily by getInstance and then reused; every TableMapper.getOrm call returns it.
     */
    static PortableOrm instance = null;

    SqliteConnection database = null;

    /**
     * Opens or creates the database file at once, so construction throws when the storage
     * directory cannot be made.
     */
    public PortableOrm(String dbName) {
        database = new SqliteConnection(dbName);
    }

    /**
     * Turns the cursor's current row into one object; TableMapper implements it by calling
     * mapCursor.
     */
    public interface ItemParser<T> {
        T parse(TableMapper.ColumnResolver rs);
    }

    /**
     * Lets a model hand out its parser; PortableModel returns its own mapper.
     */
    public interface ItemType<T> {
        ItemParser<T> getParser();
    }

    /**
     * Describes one model type: getTableInfo names the table and its key columns, applyTo writes
     * the model's columns and values into a SqlParams, and mapCursor builds a model back from a
     * row.
     */
    public static abstract class TableMapper<TYPE extends PortableModel> implements ItemParser<TYPE> {
        /**
         * Table name plus the column names that ensureTable declares as the composite PRIMARY KEY
         * when it creates the table.
         */
        public static class TableInfo {
            public String tableName = "";
            public String[] columns = new String[0];

            public TableInfo(String tableName, String[] columns) {
                // A null name, a null array or an empty array is rejected, so every TableInfo has
                // at least one key column.
                if (tableName == null || columns == null || columns.length == 0)
                    throw new IllegalArgumentException("Cannot init TableInfo with tableName: " + tableName + ", cols: " + Arrays.toString(columns));

                this.tableName = tableName;
                this.columns = columns;
            }
        }

        /**
         * Keeps column names as one comma-joined string and their values in a parallel list;
         * position i of getColumnNames matches position i of args, which every clause builder
         * below relies on.
         */
        public static class SqlParams {
            protected String columnNames = "";
            protected List<Object> args = new ArrayList<>();

            /**
             * Appends the other's columns and values after this one's, adding a comma only when
             * this side already has columns; a null or empty other leaves this unchanged, and the
             * other object is not modified.
             */
            public SqlParams merge(SqlParams another) {
                if (another != null && !another.isEmpty()) {
                    if (columnNames.length() > 0)
                        columnNames += ",";
                    columnNames += another.columnNames;
                    args.addAll(another.args);
                }
                return this;
            }

            /**
             * Stores the wrapper's unwrapped value, so a wrapper that unwraps to null adds
             * nothing.
             */
            public SqlParams putConverted(ValueWrapper<?, ?> wrapper, String key) {
                if (wrapper != null && key != null) {
                    put(key, wrapper.unwrap());
                }
                return this;
            }

            /**
             * Wrappers go through putConverted, so the stored value is what the wrapper unwraps
             * to; any other value is stored as given.
             */
            public SqlParams putAny(Object value, String key) {
                if (value instanceof ValueWrapper<?, ?>) {
                    return putConverted((ValueWrapper<?, ?>) value, key);
                } else {
                    return put(key, value);
                }
            }

            /**
             * A null key or null value is skipped silently, keeping the name count and argument
             * count equal; a filter built from a null value therefore runs without that condition.
             * Duplicate keys are kept, each with its own value.
             */
            public SqlParams put(String key, Object v) {
                if (key != null && v != null) {
                    if (!columnNames.equals(""))
                        columnNames += ",";
                    columnNames += key;
                    args.add(v);
                }
                return this;
            }

            /**
             * Builds column definitions for CREATE or ALTER, typing each column from its value:
             * names "id,name" with values 5L and "x" give "id INTEGER,name TEXT". Needs at least
             * one column, since an empty name string splits into one empty name and args.get(0)
             * then throws.
             */
            public String buildColumnDefs(String[] pkCols) {
                String[] names = columnNames.split(",");
                String r = "";
                for (int i = 0; i < names.length; i++) {
                    if (!r.equals("")) {
                        r += ",";
                    }
                    r += names[i] + " " + TableMapper.toColumnType(names[i], args.get(i));
                }
                if (pkCols != null && pkCols.length > 0) {
                    r += ", ";
                    // Arrays.toString gives "[id, name]"; cutting the brackets leaves "id, name",
                    // so the result ends with ", PRIMARY KEY(id, name)".
                    String pkStr = Arrays.toString(pkCols);
                    r += "PRIMARY KEY(" + pkStr.substring(1, pkStr.length() - 1) + ")";
                }
                return r;
            }

            /**
             * An empty string would split into one empty name, so the empty case returns an empty
             * array instead.
             */
            public String[] getColumnNames() {
                return columnNames.equals("") ? new String[0] : columnNames.split(",");
            }

            public List<Object> getArgs() {
                return args;
            }

            /**
             * Cuts a fixed run of comma-separated marks to 2n-1 characters for n arguments: 3 args
             * give "?,?,?". Zero arguments give length -1 and more arguments than the string has
             * marks exceed its length; both throw StringIndexOutOfBoundsException.
             */
            public String placeholders() {
                return "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?".substring(0, args.size() * 2 - 1);
            }

            /**
             * "a,b" becomes "a=?,b=?"; arguments bind in column order.
             */
            public String updateSetClause() {
                return columnNames.replace(",", "=?,") + "=?";
            }

            /**
             * "a,b" becomes "a=? AND b=?"; with no columns it yields "=?", which is why buildWhere
             * checks isEmpty first.
             */
            public String whereClause() {
                return columnNames.replace(",", "=? AND ") + "=?";
            }

            public boolean isEmpty() {
                return args.size() == 0;
            }

            public void reset() {
                columnNames = "";
                args.clear();
            }

            /**
             * Pairs each name with its value, such as "id:5,name:x"; keyString and toString show
             * this.
             */
            public String describeKeys() {
                String[] keys = columnNames.split(",");
                String r = "";
                for (int i = 0; i < keys.length; i++) {
                    if (!r.equals("")) {
                        r += ",";
                    }
                    r += keys[i] + ":" + args.get(i);
                }
                return r;
            }

            @Override
            public String toString() {
                return "{ keys: " + columnNames + " args: " + args + "}";
            }
        }

        /**
         * Reads typed values from the cursor's current row; the caller positions the cursor, and
         * the resolver never moves or closes it.
         */
        public static class ColumnResolver {
            private Cursor cursor;

            /**
             * Leaves the cursor null, for which hasColumn reports false.
             */
            protected ColumnResolver() {

            }

            /**
             * @param cursor is bind to this cursor, should not be NULL
             */
            public ColumnResolver(Cursor cursor) {
                if (cursor == null)
                    throw new IllegalArgumentException("Please init ColResolver with valid cursor: " + cursor);
                this.cursor = cursor;
            }

            /**
             * Reads a column's value using the fallback's type.
             * Returns the fallback itself when the column is missing, null or cannot be matched;
             * a ValueWrapper fallback is filled in place.
             */
            public static <F_TYPE> F_TYPE readColumn(String column_name, F_TYPE fallback, Cursor cursor) {
                // A missing column (index -1) or SQL NULL returns the fallback before any type
                // check, so even a fallback that columnType would reject is returned unchanged
                // here.
                int colIdx = cursor.getColumnIndex(column_name);
                if (colIdx < 0 || cursor.isNull(colIdx)) {
                    return fallback;
                }
                F_TYPE r = fallback;
                // A wrapper is typed by what it unwraps to, so a wrapper holding an Integer reads
                // the column with getInt.
                Object typed = fallback instanceof ValueWrapper<?, ?> ? ((ValueWrapper<?, ?>) fallback).unwrap() : fallback;
                Object pv = null;
                // The getter is chosen by the fallback's Java type, not by the column's declared
                // type; a null or unsupported fallback makes toColumnType throw
                // IllegalArgumentException once the column has a value.
                switch (columnType(column_name, fallback)) {
                    case "INTEGER":
                        // Only these fallback types (a ValueWrapper by what it unwraps to) are
                        // read for INTEGER columns; any other fallback leaves pv null and the
                        // fallback is returned. A Byte is read as a short and narrowed, and a
                        // Boolean is true for any non-zero value.
                        if (typed instanceof Integer)
                            pv = cursor.getInt(colIdx);
                        else if (typed instanceof Long)
                            pv = cursor.getLong(colIdx);
                        else if (typed instanceof Short)
                            pv = cursor.getShort(colIdx);
                        else if (typed instanceof Byte)
                            pv = (byte) cursor.getShort(colIdx);
                        else if (typed instanceof Boolean)
                            pv = cursor.getShort(colIdx) == 0 ? false : true;
                        break;
                    case "TEXT":
                        pv = cursor.getString(colIdx);
                        break;
                    case "REAL":
                        // A Float fallback reads getFloat; a Double fallback reads getDouble.
                        pv = typed instanceof Float ? (Object) cursor.getFloat(colIdx) : (Object) cursor.getDouble(colIdx);
                        break;
                    case "BLOB":
                        pv = (byte[]) cursor.getBlob(colIdx);
                        break;
                }
                // A wrapper fallback is filled through wrap and returned itself, since r still
                // holds it; a plain fallback is replaced by the value read.
                if (pv != null) {
                    if (fallback instanceof ValueWrapper<?, ?>) {
                        ((ValueWrapper<Object, ?>) fallback).wrap(pv);
                    } else {
                        //noinspection unchecked
                        r = (F_TYPE) pv;
                    }
                }
                return r;
            }

            protected static String columnType(String name, Object v) {
                return TableMapper.toColumnType(name, v);
            }

            /**
             * bind dynamic value to given fallback's type, then return that, or throw a RTError
             */
            public <F_TYPE> F_TYPE readValue(String column_name, F_TYPE fallback) {
                return readColumn(column_name, fallback, cursor);
            }

            /**
             * Same as readValue; both end in readColumn on this resolver's cursor.
             */
            public <F_TYPE> F_TYPE get(String column_name, F_TYPE fallback) {
                return readValue(column_name, fallback);
            }

            public boolean hasColumn(String column_name) {
                return cursor != null && cursor.getColumnIndex(column_name) >= 0;
            }

            @Override
            public String toString() {
                return "{ cursor: " + cursor + " }";
            }
        }

        /**
         * Maps a Java value to the SQLite type used in column definitions and in readColumn:
         * integer kinds and Boolean are INTEGER, Float and Double REAL, String TEXT, byte[] BLOB,
         * and a wrapper is typed by its unwrapped value, recursively. Null or any other type
         * throws with the key in the message.
         */
        private static String toColumnType(String key, Object v) {
            if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long || v instanceof Boolean)
                return "INTEGER";
            else if (v instanceof Float || v instanceof Double)
                return "REAL";
            else if (v instanceof ValueWrapper<?, ?>)
                return toColumnType(key, ((ValueWrapper<?, ?>) v).unwrap());
            else if (v instanceof String)
                return "TEXT";
            else if (v instanceof byte[])
                return "BLOB";
            throw new IllegalArgumentException("Cannot parseColType for { key: " + key + ", object: " + v + " }");
        }

        private static Object toColumnValue(Object v) {
            // Normalises a value to one of the types bound by rawQuery: String, byte[], Double or
            // Long. Smaller integers are widened with their sign kept: Byte -1 becomes -1.
            // Anything else, including null, throws.
            if (v instanceof String || v instanceof byte[] || v instanceof Double || v instanceof Long)
                return v;
            else if (v instanceof Byte)
                return ((Byte) v).longValue();
            else if (v instanceof Short)
                return ((Short) v).longValue();
            else if (v instanceof Integer)
                return ((Integer) v).longValue();
            else if (v instanceof Boolean)
                return (Boolean) v ? 1l : 0l;
            else if (v instanceof Float)
                return ((Float) v).doubleValue();
            else if (v instanceof ValueWrapper<?, ?>)
                return toColumnValue(((ValueWrapper<?, ?>) v).unwrap());
            throw new IllegalArgumentException("Cannot parseColVal for { object: " + v + " }");
        }

        /**
         * Filled on first use by cachedTableInfo, so getTableInfo runs once per mapper instance
         * even though ChildTableMapper builds a new TableInfo on each call.
         */
        private TableInfo tableInfo;

        TableInfo cachedTableInfo() {
            return tableInfo != null ? tableInfo : (tableInfo = getTableInfo());
        }

        /**
         * Callers read tableName straight from the result, so it must not be null.
         */
        public abstract TableInfo getTableInfo();

        public abstract TYPE mapCursor(ColumnResolver rs);

        @Override
        public TYPE parse(ColumnResolver rs) {
            return mapCursor(rs);
        }

        /**
         * applyAll passes both flags true and applyBasic both false; what a subclass adds under
         * each flag decides which columns queries filter on and which ones inserts and table
         * creation see.
         */
        public abstract void applyTo(TableMapper.SqlParams params, boolean includeArgs, boolean includeFilter);

        /**
         * Supplies the columns for INSERT, table creation and keyString.
         */
        public void applyAll(SqlParams params) {
            applyTo(params, true, true);
        }

        /**
         * Supplies the base WHERE filter of every query, count, update and delete, which then
         * merge the caller's extra filter after it.
         */
        public void applyBasic(SqlParams params) {
            applyTo(params, false, false);
        }

        /**
         * Always the shared singleton, not whichever instance issued the call.
         */
        public PortableOrm getOrm() {
            return PortableOrm.getInstance();
        }
    }

    /**
     * Throws on a null model; the null checks on the result in callers only take effect if
     * getMapper returns null.
     */
    private <TYPE extends PortableModel> TableMapper<TYPE> tableOf(TYPE for_v) {
        if (for_v == null)
            throw new IllegalArgumentException("Null PortableORM will not change to database!");
        return for_v.getMapper();
    }

    /**
     * Double-checked creation of the shared instance on the database named "com.ws"; the class
     * lock makes concurrent first calls create only one.
     */
    static PortableOrm getInstance() {
        if (instance == null)
            synchronized (PortableOrm.class) {
                if (instance == null) {
                    instance = new PortableOrm("com.ws");
                }
            }
        return instance;
    }

    /**
     * Gets the open cursor positioned before the first row; rawQuery closes it once process
     * returns, so the cursor must not be kept.
     */
    public interface CursorCallback {
        void process(Cursor rs);
    }

    /**
     * Wraps one SQLiteDatabase; every operation goes through the db field opened in the
     * constructor.
     */
    public static class SqliteConnection {
        SQLiteDatabase db = null;
        /**
         * Incremented by each execute, rawQuery, beginTransaction, endTransaction and commit call.
         */
        private AtomicLong opCount = new AtomicLong(0);

        public SqliteConnection(String dbName) {
            open(dbName);
        }

        /**
         * Needs a prior beginTransaction. A failure while marking the transaction successful is
         * printed and the transaction is still ended, in which case SQLite rolls it back.
         */
        public void commit() {
            opCount.getAndIncrement();
            try {
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            db.endTransaction();
        }

        /**
         * Runs r between beginTransaction and commit. If anything throws, errorAsCommit keeps the
         * work done so far by committing; otherwise endTransaction alone rolls it back. The
         * exception is swallowed either way, and a null r does nothing.
         */
        public void runInTransaction(Runnable r, boolean errorAsCommit) {
            if (r != null) {
                try {
                    beginTransaction();
                    r.run();
                    commit();
                } catch (Throwable e) {
                    if (errorAsCommit) {
                        commit();
                    } else {
                        endTransaction();
                    }
                }
            }
        }

        public void open(String name) {
            // Mode 0 is Context.MODE_PRIVATE, so the directory is inside the app's private data.
            File dbDir = appContext.getDir("SQLite", 0);
            if (dbDir.exists() || dbDir.mkdir()) {
                // The file is the directory path plus name; the cursor factory returns plain
                // SQLiteCursor objects, and a corruption report throws instead of using the
                // default handling.
                db = SQLiteDatabase.openOrCreateDatabase(new File(dbDir.getAbsolutePath() + File.separator + name).getAbsolutePath(), new SQLiteDatabase.CursorFactory() {
                    @Override
                    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
                        return new SQLiteCursor(masterQuery, editTable, query);
                    }
                }, new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {
                        throw new RuntimeException("Failed to init SQLite, system will not run, errorInfo: " + dbObj);
                    }
                });
                // Keeps up to 100 compiled statements on this connection for reuse.
                db.setMaxSqlCacheSize(100);
            } else {
                // Reached only when the directory neither exists nor can be created.
                throw new UnsupportedOperationException("Failed to init SQLite's storage dir/path, DB will not be usable!");
            }
        }

        /**
         * Runs a statement that returns no rows. Each ValueWrapper argument is replaced by its
         * unwrapped value, one level deep; other arguments are bound as given.
         */
        public void execute(String sql, Object[] args) {
            opCount.getAndIncrement();
            Object[] pureArgs = null;
            if (args != null) {
                pureArgs = new Object[args.length];
                for (int i = 0; i < args.length; i++)
                    pureArgs[i] = args[i] instanceof ValueWrapper<?, ?> ? ((ValueWrapper<?, ?>) args[i]).unwrap() : args[i];
            }

            db.execSQL(sql, pureArgs);
        }

        /**
         * @param sql  - "SELECT a,b FROM c WHERE a=? AND b=?"
         * @param args - {Integer, "String", Float, ...}
         */
        public void rawQuery(final String sql, final Object[] args, CursorCallback processor) {
            // Every non-blob value is bound as a string, while byte arrays are written into the
            // SQL as X'..' literals, so the i-th argument still takes the place of the i-th
            // question mark.
            Cursor cs = null;
            opCount.getAndIncrement();
            if (processor == null)
                throw new IllegalArgumentException("Cannot do rawQuery with processor: " + processor);
            try {
                if (args != null) {
                    // split drops trailing empty strings, so "a=? AND b=?" gives ["a=", " AND
                    // b="]; each argument appends its "?" or literal and then the next segment,
                    // rebuilding "a=? AND b=?".
                    String[] parts = sql.split("\\?");
                    final StringBuilder sqlBuilder = new StringBuilder(parts[0]);
                    String[] pureArgs = new String[args.length];
                    int goodArgs = 0;
                    int pnum = 0;
                    for (Object arg : args) {
                        Object v = TableMapper.toColumnValue(arg);
                        if (v instanceof byte[]) {
                            // blobs are inlined as hex literals
                            sqlBuilder.append("X'").append(HexCodec.encodeHex((byte[]) v)).append("'");
                        } else {
                            sqlBuilder.append("?");
                            // Values come from toColumnValue, so Integer 5 is bound as "5" and
                            // true as "1"; a null argument makes toColumnValue throw before the
                            // query runs.
                            pureArgs[goodArgs] = v.toString();
                            goodArgs++;
                        }
                        pnum++;
                        if (pnum < parts.length)
                            sqlBuilder.append(parts[pnum]);
                    }
                    // Appends the segments that remain once the arguments run out.
                    while (pnum + 1 < parts.length)
                        sqlBuilder.append(parts[pnum++ + 1]);
                    String[] selectionArgs;
                    // When every argument was a blob there is nothing to bind, and null is passed.
                    if (goodArgs == 0) {
                        selectionArgs = null;
                    } else {
                        selectionArgs = new String[goodArgs];
                        System.arraycopy(pureArgs, 0, selectionArgs, 0, goodArgs);
                    }
                    cs = db.rawQuery(sqlBuilder.toString(), selectionArgs);
                } else {
                    cs = db.rawQuery(sql, null);
                }
                // The processor runs while the cursor is open; the finally block closes it even if
                // processing throws, and the exception propagates.
                processor.process(cs);
            } finally {
                if (cs != null)
                    cs.close();
            }
        }

        public void beginTransaction() {
            opCount.getAndIncrement();
            db.beginTransaction();
        }

        public void endTransaction() {
            opCount.getAndIncrement();
            db.endTransaction();
        }
    }

    /**
     * Counts rows matching the basic filter plus extraFilter and extraClause; distinctColumn
     * switches COUNT(*) to COUNT(DISTINCT `col`). Table t, filter a=1 and distinctColumn b run
     * SELECT COUNT(DISTINCT `b`) FROM `t` WHERE a=? with args [1].
     */
    public int countRows(PortableModel<?> of_type, SqlParams extraFilter, String extraClause, String distinctColumn) {
        TableMapper<?> mapper = tableOf(of_type);
        if (mapper == null)
            return -1;
        SqlParams params = new SqlParams();
        mapper.applyBasic(params);
        params.merge(extraFilter);
        final AtomicInteger count = new AtomicInteger(0);
        String sql = "SELECT COUNT(" + (distinctColumn != null ? "DISTINCT `" + distinctColumn + "`" : "*") + ") FROM `" + mapper.cachedTableInfo().tableName + "`" + buildWhere(params, extraClause);
        database.rawQuery(sql, params.getArgs().toArray(), rs -> {
            // An empty result yields 0.
            count.set(rs.moveToNext() ? rs.getInt(0) : 0);
        });
        return count.get();
    }

    /**
     * With a null distinctColumn this is COUNT(*), counting every row that matches the basic
     * filter.
     */
    public int countDistinct(PortableModel<?> of_type, String distinctColumn) {
        return countRows(of_type, null, null, distinctColumn);
    }

    public interface RowMapper<TYPE> {
        TYPE mapCursor(TableMapper.ColumnResolver rs);
    }

    /**
     * Loads every matching row and keeps only the first; returns null when none match.
     */
    public <TYPE extends PortableModel> TYPE findFirst(TYPE main, SqlParams where) {
        List<TYPE> related = queryAll(main, where, false);
        TYPE r = null;
        if (related.size() > 0) {
            r = related.get(0);
        }
        return r;
    }

    /**
     * Selects the given column list and maps each row with mapper, skipping null results. A null
     * or empty columns string returns an empty list without a query; errors during the query are
     * printed and the rows mapped so far are returned.
     */
    public <TYPE extends PortableModel, V_TYPE> List<V_TYPE> queryMapped(TYPE for_v, SqlParams extraFilter, String columns, RowMapper<V_TYPE> mapper, boolean mustOneRs) {
        TableMapper<TYPE> tableMapper = tableOf(for_v);
        List<V_TYPE> r;
        if (tableMapper == null || columns == null || columns.length() == 0) {
            r = new ArrayList<>();
        } else {
            String tableName = tableMapper.cachedTableInfo().tableName;
            SqlParams params = new SqlParams();
            tableMapper.applyBasic(params);
            params.merge(extraFilter);

            String sql = "SELECT " + columns + " FROM `" + tableName + "`" + buildWhere(params, null);
            r = new ArrayList<>();
            try {
                final List<V_TYPE> resolved = r;
                database.rawQuery(sql, params.getArgs().toArray(), rs -> {
                    while (rs.moveToNext()) {
                        V_TYPE v = mapper.mapCursor(new TableMapper.ColumnResolver(rs));
                        if (v != null)
                            resolved.add(v);
                        // With mustOneRs only the first row is read, whether or not it mapped to
                        // null.
                        if (mustOneRs)
                            break;
                    }
                    if (mustOneRs && rs.moveToNext()) {
                        // further rows are ignored
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    public interface Filter<TYPE> {
        boolean accept(TYPE v);
    }

    public interface Visitor<TYPE> {
        boolean visit(TYPE v);
    }

    /**
     * Appends matching models to rs and returns that same list; a null rs returns null without a
     * query. Every row is mapped by the mapper of for_v.
     */
    public <TYPE extends PortableModel> List<TYPE> queryInto(TYPE for_v, SqlParams extraFilter, String extraClause, List<TYPE> rs, boolean distinct) {
        if (rs == null)
            return null;
        TableMapper<TYPE> tableMapper = tableOf(for_v);
        if (tableMapper != null) {
            String tableName = tableMapper.cachedTableInfo().tableName;
            SqlParams params = new SqlParams();
            tableMapper.applyBasic(params);
            params.merge(extraFilter);
            final List<TYPE> resolved = rs;
            // Table t with filter a and no clause gives "SELECT  * FROM `t` WHERE a=?"; distinct
            // inserts DISTINCT after SELECT.
            String sql = "SELECT" + (distinct ? " DISTINCT" : " ") + " * FROM `" + tableName + "`" + buildWhere(params, extraClause);
            database.rawQuery(sql, params.getArgs().toArray(), rows -> {
                if (rows.getColumnCount() >= 1) {
                    while (rows.moveToNext()) {
                        TYPE v = (TYPE) tableMapper.mapCursor(new TableMapper.ColumnResolver(rows));
                        resolved.add(v);
                    }
                }
            });
        }
        return rs;
    }

    /**
     * The clause is ANDed only if it has "=" after its first character; otherwise it follows a
     * space, as ORDER BY or LIMIT need. Filter a with "b=2" gives " WHERE a=? AND b=2", filter a
     * with "ORDER BY c" gives " WHERE a=? ORDER BY c", no filter with "b=2" gives " WHERE b=2",
     * and neither gives "".
     */
    private String buildWhere(SqlParams params, String extraClause) {
        boolean hasExtra = extraClause != null && extraClause.length() > 0;
        boolean hasAnd = hasExtra && extraClause.indexOf("=") > 0;
        return params != null && !params.isEmpty() ? " WHERE " + params.whereClause() + (hasExtra ? (hasAnd ? " AND " : " ") + extraClause : "") : (hasExtra ? (hasAnd ? " WHERE " : " ") + extraClause : "");
    }

    public <TYPE extends PortableModel> List<TYPE> queryWhere(TYPE for_v, TableMapper.SqlParams extraFilter, String extraClause, boolean distinct) {
        return queryInto(for_v, extraFilter, extraClause, new ArrayList<TYPE>(), distinct);
    }

    public <TYPE extends PortableModel> List<TYPE> queryAll(TYPE for_v, SqlParams extraFilter, boolean distinct) {
        return queryInto(for_v, extraFilter, null, new ArrayList<TYPE>(), distinct);
    }

    /**
     * Maps the listed columns of each matching row into result and returns it; a null result or
     * mapper returns null. An empty array selects *, and several columns are joined with ", " via
     * Arrays.toString, so {a,b} gives "SELECT a, b FROM".
     */
    public <TYPE extends PortableModel, PART_TYPE> List<PART_TYPE> queryColumns(TYPE for_v, String[] columns, SqlParams extraFilter, String extraClause, RowMapper<PART_TYPE> mapper, List<PART_TYPE> result, boolean distinct) {
        if (result == null || mapper == null)
            return null;
        TableMapper<?> tableMapper = tableOf(for_v);
        if (tableMapper != null) {
            String tableName = tableMapper.cachedTableInfo().tableName;
            SqlParams params = new SqlParams();
            tableMapper.applyBasic(params);
            params.merge(extraFilter);
            String colsStr = columns.length > 0 ? Arrays.toString(columns) : "[*]";
            String sql = "SELECT" + (distinct ? " DISTINCT " : " ") + colsStr.substring(1, colsStr.length() - 1) + " FROM `" + tableName + "`" + buildWhere(params, extraClause);
            List<Object> args = new ArrayList<>();
            args.addAll(params.args);
            database.rawQuery(sql, args.toArray(), rows -> {
                if (rows.getColumnCount() >= 1) {
                    while (rows.moveToNext()) {
                        PART_TYPE v = mapper.mapCursor(new TableMapper.ColumnResolver(rows));
                        result.add(v);
                    }
                }
            });
        }
        return result;
    }

    /**
     * SET comes from vals and WHERE from the basic filter plus extraFilter. vals' own argument
     * list is extended with the filter arguments so SET values bind before WHERE values; reusing
     * vals afterwards carries those extra arguments. Returns false only for a null or empty vals.
     */
    public <TYPE extends PortableModel> boolean updateWhere(TYPE for_v, SqlParams extraFilter, SqlParams vals) {
        TableMapper<?> tableMapper = tableOf(for_v);
        if (tableMapper == null || vals == null || vals.isEmpty())
            return false;

        String tableName = tableMapper.cachedTableInfo().tableName;
        SqlParams params = new SqlParams();
        tableMapper.applyBasic(params);
        params.merge(extraFilter);

        // The WHERE is always written, so the basic filter and extraFilter together must supply at
        // least one column.
        String sql = "UPDATE `" + tableName + "` SET " + vals.updateSetClause() + " WHERE " + params.whereClause();
        vals.getArgs().addAll(params.getArgs());
        database.execute(sql, vals.getArgs().toArray());
        return true;
    }

    /**
     * Looks the name up in sqlite_master; a null name returns false without a query.
     */
    boolean tableExists(String tableName) {
        if (tableName == null)
            return false;
        final AtomicBoolean result = new AtomicBoolean(false);
        database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName}, rs -> {
            result.set(rs.moveToNext() && rs.getInt(0) > 0);
        });
        return result.get();
    }

    /**
     * Column types come from the values applyAll produces for for_v. A column whose value is null
     * on for_v is not put into params, so it is neither created nor added. Returns false only when
     * the mapper is null.
     */
    public <TYPE extends PortableModel> boolean ensureTable(String indexIdentifier, TYPE for_v) {
        TableMapper<?> mapper = tableOf(for_v);
        if (mapper == null)
            return false;
        String tableName = mapper.cachedTableInfo().tableName;
        SqlParams params = new SqlParams();
        mapper.applyAll(params);

        // an existing table only gets its missing columns added
        if (tableExists(tableName)) {
            database.rawQuery("PRAGMA TABLE_INFO('" + tableName + "')", new Object[0], rsWithColumnNames -> {
                String sql;
                SqlParams extParams;
                HashMap<String, String> keys = new HashMap<>();
                while (rsWithColumnNames.moveToNext()) {
                    keys.put(rsWithColumnNames.getString(rsWithColumnNames.getColumnIndex("name")), rsWithColumnNames.getString(rsWithColumnNames.getColumnIndex("type")));
                }
                String[] keyArr = params.getColumnNames();
                List<Object> vArr = params.getArgs();
                for (int i = 0; i < keyArr.length; i++) {
                    String key = keyArr[i];
                    // Each missing column gets its own statement, such as "ALTER TABLE `t` ADD
                    // score INTEGER", with no PRIMARY KEY part.
                    if (!keys.containsKey(key)) {
                        extParams = new SqlParams().put(key, vArr.get(i));
                        sql = "ALTER TABLE `" + tableName + "` ADD " + extParams.buildColumnDefs(null);
                        database.execute(sql, new Object[0]);
                    }
                }
            });
        } else {
            // Columns id and name with key id give "CREATE TABLE IF NOT EXISTS `t`(id INTEGER,name
            // TEXT, PRIMARY KEY(id))".
            String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "`(" + params.buildColumnDefs(mapper.cachedTableInfo().columns) + ")";

            database.execute(sql, new Object[0]);
        }
        return true;
    }

    /**
     * INSERT OR REPLACE, so a row with the same primary key is replaced.
     */
    public <TYPE extends PortableModel> boolean insert(String tableName_identifier, TYPE for_v, SqlParams extConditions) {
        return insertRow(tableName_identifier, for_v, extConditions, true);
    }

    /**
     * Deletes rows of the named table, not the mapper's, that match the basic filter of for_v,
     * extConditions and extraConditions. With no filter and no clause buildWhere returns "", so
     * every row is deleted.
     */
    public <TYPE extends PortableModel> boolean delete(String tableName_identifier, TYPE for_v, SqlParams extConditions, String extraConditions) {
        TableMapper<?> tableMapper = tableOf(for_v);
        if (tableMapper == null)
            return false;
        SqlParams params = new SqlParams();
        tableMapper.applyBasic(params);
        params.merge(extConditions);
        String sql = "DELETE FROM `" + tableName_identifier + "`" + buildWhere(params, extraConditions);
        database.execute(sql, params.getArgs().toArray());
        return true;
    }

    /**
     * Inserts one row built from applyAll of for_v plus extConditions; replaceYn chooses INSERT OR
     * REPLACE. The placeholder list has one mark per bound value, so column and value counts
     * always match.
     */
    public <TYPE extends PortableModel> boolean insertRow(String tableName_identifier, TYPE for_v, SqlParams extConditions, boolean replaceYn) {
        TableMapper<?> tableMapper = tableOf(for_v);
        if (tableMapper == null)
            return false;

        SqlParams params = new SqlParams();
        tableMapper.applyAll(params);
        params.merge(extConditions);
        String sql = (replaceYn ? "INSERT OR REPLACE INTO `" : "INSERT INTO `") + tableName_identifier + "` (" + params.columnNames + ") VALUES (" + params.placeholders() + ")";
        database.execute(sql, params.getArgs().toArray());
        return true;
    }

    /**
     * Inserts the models in transactions of at most 1,000 rows each.
     *
     * @param models - should all belong to the same table.
     */
    public <TYPE extends PortableModel> boolean insertBatch(String tableName_identifier, List<TYPE> models, boolean replaceYn) {
        if (models == null || models.size() == 0)
            throw new IllegalArgumentException("Null PortableORM list will not change to database!");

        // The column list and placeholder count come from the first model, so every model must
        // produce the same columns in the same order through applyAll; a null first model makes
        // tableOf throw.
        TableMapper<?> mapper = tableOf(models.get(0));
        if (mapper != null) {
            SqlParams params = new SqlParams();
            mapper.applyAll(params);

            long s = System.currentTimeMillis();
            final AtomicInteger affectedRows = new AtomicInteger(0);
            final AtomicBoolean failed = new AtomicBoolean(false);
            // Rows are written in chunks of 1000, each in its own transaction: 2500 models run as
            // chunks of 1000, 1000 and 500.
            int MAX_PER_ROW = 1000;
            int startIdx = 0;
            while (true) {
                int modelNum = models.size() - startIdx;
                if (modelNum == 0)
                    break;
                else if (modelNum < 0) {
                    throw new RuntimeException("should never <= 0...");
                } else if (modelNum > MAX_PER_ROW) {
                    modelNum = MAX_PER_ROW;
                }
                // subList is a view over models, so the list must not change size while the batch
                // runs.
                List<TYPE> subList = models.subList(startIdx, startIdx + modelNum);
                String sql0 = (replaceYn ? "INSERT OR REPLACE INTO `" : "INSERT INTO `") + tableName_identifier + "` (" + params.columnNames + ") VALUES ";
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append(sql0);
                SqlParams extParams = new SqlParams();
                String subStr = " (" + params.placeholders() + ")";
                // Each model runs its own INSERT with one VALUES group; extParams is cleared first
                // so arguments of the previous row do not remain.
                Runnable transactionRunnable = () -> {
                    for (TYPE v : subList) {
                        if (v == null) {
                            continue;
                        }
                        affectedRows.incrementAndGet();
                        // A failing row is skipped so the rest of the chunk still runs; the chunk
                        // always commits, and the batch then returns false.
                        try {
                            extParams.reset();
                            v.getMapper().applyAll(extParams);
                            database.execute(sqlBuilder.toString() + subStr, extParams.getArgs().toArray());
                        } catch (Throwable e) {
                            failed.set(true);
                        }
                    }
                };
                // errorAsCommit is true, so a chunk is committed even if its runnable throws.
                database.runInTransaction(transactionRunnable, true);
                startIdx += modelNum;
            }
            if (affectedRows.get() != models.size()) {
                // some models were null and skipped
            }
            long c = System.currentTimeMillis() - s;
            String demo = "Batch insert (" + models.size() + ") in time: " + c;
            // True when no row threw; null models are skipped and do not count as failures.
            return !failed.get();
        }
        return false;
    }

    /**
     * Passes no extra clause, so the delete matches only the basic filter and extConditions.
     */
    public <TYPE extends PortableModel> boolean deleteAll(String tableName_identifier, TYPE for_v, SqlParams extConditions) {
        return delete(tableName_identifier, for_v, extConditions, null);
    }

    /**
     * Lets a model field carry its own type: unwrap gives the stored value used for typing and
     * binding, and wrap takes the value read from a row.
     */
    public interface ValueWrapper<TYPE, SUBCLASS> {
        SUBCLASS wrap(TYPE nativeData);

        TYPE unwrap();
    }

    /**
     * A model that knows its mapper; the mapper is both its table description and its row parser.
     */
    public static abstract class PortableModel<TYPE extends PortableModel> extends BaseSaveable.BaseModel<TYPE> implements ItemType<TYPE> {
        public abstract TableMapper<TYPE> getMapper();

        @Override
        public ItemParser<TYPE> getParser() {
            return getMapper();
        }

        /**
         * Lists every name and value applyAll writes, so toString shows "{id:5,name:x}".
         */
        public String keyString() {
            TableMapper<TYPE> mapper = getMapper();
            SqlParams params = new SqlParams();
            mapper.applyAll(params);

            return params.describeKeys();
        }

        /**
         * Only creates the table or adds missing columns; it writes no row.
         */
        public void save() {
            TableMapper.TableInfo tableInfo = getMapper().getTableInfo();
            getInstance().ensureTable(tableInfo.tableName, this);
        }

        /**
         * Same as save.
         */
        public void warmUp() {
            save();
        }

        @Override
        public String toString() {
            return "{" + keyString() + "}";
        }
    }

    /**
     * Keeps the model it belongs to in main; DependentCollection.getCached reassigns that field.
     */
    public static abstract class DependentModel<MAIN extends PortableModel, EXT extends PortableModel> extends PortableModel<EXT> {
        public MAIN main;

        public DependentModel(MAIN main) {
            this.main = main;
        }
    }

    public static abstract class ObjectRelation<MAIN extends PortableModel, EXT extends PortableModel> extends DependentModel<MAIN, EXT> {
        public ObjectRelation(MAIN main) {
            super(main);
        }
    }

    /**
     * Mapper for a table whose rows hang off a master model: it reuses the master's key columns
     * and column values and adds its own filter.
     */
    public static abstract class ChildTableMapper<TYPE extends PortableModel, MASTER extends PortableModel> extends TableMapper<TYPE> {
        protected MASTER master;
        protected String[] columns;

        public ChildTableMapper(MASTER master) {
            this.master = master;
            // Key columns are copied once from the master's TableInfo, so the child table's
            // PRIMARY KEY has the master's key columns.
            columns = master.getMapper().getTableInfo().columns;
        }

        @Override
        public TableInfo getTableInfo() {
            return new TableInfo(getTableName(), columns);
        }

        public abstract TYPE buildRow(MASTER master, ColumnResolver rs);

        public abstract void applyFilter(SqlParams params);

        public abstract String getTableName();

        @Override
        public void applyTo(SqlParams params, boolean includeArgs, boolean includeFilter) {
            // The master's columns go in with includeFilter forced false, so the master's filter
            // never applies; the child's applyFilter runs only when includeFilter is true, as in
            // applyAll.
            master.getMapper().applyTo(params, includeArgs, false);
            if (includeFilter) {
                applyFilter(params);
            }
        }

        @Override
        public TYPE mapCursor(ColumnResolver rs) {
            return buildRow(master, rs);
        }
    }

    /**
     * Base of the relation collections: binds a template model, its table name and the shared ORM,
     * and offers counting and visiting on top of them.
     */
    public static abstract class RelationCollection<OBJ extends PortableModel> {
        protected OBJ template;
        protected String tableName;
        protected PortableOrm orm;

        protected RelationCollection(OBJ template) {
            if (template == null)
                throw new IllegalArgumentException("RelationCollection can not init with null template: " + template);
            this.template = template;
            TableMapper<OBJ> mapper = this.template.getMapper();
            // Calls getTableInfo directly, which for a ChildTableMapper builds a fresh TableInfo.
            tableName = mapper.getTableInfo().tableName;
            orm = mapper.getOrm();
        }

        /**
         * Counts rows matching the template's basic filter plus the given filter and clause;
         * distinctColumn switches to COUNT(DISTINCT).
         */
        public int count(SqlParams extraFilter, String extraClause, String distinctColumn) {
            return getOrm().countRows(template, extraFilter, extraClause, distinctColumn);
        }

        public void forEach(Visitor<OBJ> processor) {
            forEachMatch(processor, null);
        }

        public abstract void forEachMatch(Visitor<OBJ> sub, Filter<OBJ> filter);

        public int countAll() {
            return getOrm().countDistinct(template, null);
        }

        /**
         * Passes no distinct column, so it counts every matching row with COUNT(*).
         */
        public int countDistinct(SqlParams filter, String extraClause) {
            return getOrm().countRows(template, filter, extraClause, null);
        }

        protected PortableOrm getOrm() {
            return orm;
        }
    }

    /**
     * 1对多 & 1:N
     */
    public static abstract class OneToManyCollection<ONE, MANY, OBJ extends PortableModel> extends RelationCollection<OBJ> {
        private String oneKey, manyKey;
        private ONE oneValue;
        /**
         * Rows looked up by many-key are cached here; the loader fetches the first row matching
         * the collection's keys plus the requested key.
         */
        private Util.ExpiringCache<MANY, OBJ> cache = new Util.ExpiringCache<>(600000L, 128, new Util.ExpiringCache.Loader<MANY, OBJ>() {
            WeakReference<OneToManyCollection<ONE, MANY, OBJ>> owner = new WeakReference<>(OneToManyCollection.this);

            @Override
            public OBJ load(MANY key, OBJ target, long key_update_time) {
                OneToManyCollection<ONE, MANY, OBJ> col = owner.get();
                // Returns null once the collection behind the weak reference is gone.
                if (col == null)
                    return null;
                return getOrm().findFirst(col.template, col.withKeys(key, null));
            }
        });

        /**
         * Single-key form: oneKey stays null, so filters hold only manyKey and cover every row of
         * the table for a given key.
         */
        public OneToManyCollection(String manyKey_n, OBJ template) {
            super(template);
            if (manyKey_n == null)
                throw new IllegalArgumentException("Rel_1_N(Rel_N) can not init with manyKey: " + manyKey_n + ", template: " + template);

            manyKey = manyKey_n;
            oneKey = null;
            oneValue = null;
            cache.setTimeout(180000L);
        }

        /**
         * Two-key form: every filter this collection builds also pins oneKey to oneValue, so it
         * works on one owner's rows.
         */
        public OneToManyCollection(String oneKey_n, String manyKey_n, OBJ template, ONE oneValue) {
            super(template);

            if (oneKey_n == null || manyKey_n == null || oneValue == null)
                throw new IllegalArgumentException("Rel_N_N can not init with oneKey: " + oneKey_n + ", manyKey: " + manyKey_n + ", oneV: " + oneValue + ", template: " + template);
            oneKey = oneKey_n;
            manyKey = manyKey_n;
            this.oneValue = oneValue;
        }

        /**
         * Looks the row up through the cache, which may load it, then drops the cache entry and
         * deletes matching rows. Returns the row found; when none is found nothing is deleted and
         * null is returned.
         */
        public OBJ deleteOne(MANY key) {
            OBJ cached = getCached(key);
            cache.invalidate(key);
            if (cached != null)
                getOrm().deleteAll(tableName, cached, withKeys(key, null));
            return cached;
        }

        /**
         * Adds oneKey=oneValue in the two-key form, then manyKey=key, to the given filter or a new
         * one; a caller's filter is changed in place. A null key adds no manyKey condition, so the
         * filter covers all of the owner's rows.
         */
        private SqlParams withKeys(MANY key, SqlParams extraFilter) {
            if (extraFilter == null)
                extraFilter = new SqlParams();
            if (oneKey != null)
                extraFilter.put(oneKey, oneValue);
            if (key != null)
                extraFilter.put(manyKey, key);
            return extraFilter;
        }

        /**
         * Reads one column of the first row for key; no row, or SQL NULL in that column, gives
         * defaultV.
         */
        public <VALUE_TYPE> VALUE_TYPE fetchField(MANY key, String column, VALUE_TYPE defaultV) {
            final VALUE_TYPE defaultValue = defaultV;
            List<VALUE_TYPE> values = getOrm().queryMapped(template, withKeys(key, null), column, rs ->
                            rs.readValue(column, defaultValue),
                    true);
            return values.size() > 0 ? values.get(0) : defaultV;
        }

        public List<OBJ> forEach(SqlParams extraFilter) {
            return getOrm().queryAll(template, withKeys(null, extraFilter), false);
        }

        public List<OBJ> queryOrdered(SqlParams filter, String orderBy) {
            return getOrm().queryWhere(template, withKeys(null, filter), orderBy, false);
        }

        /**
         * Selects only the manyKey column of the owner's rows and maps each with mapper.
         */
        public List<MANY> queryKeys(RowMapper<MANY> mapper, SqlParams filter) {
            ArrayList<MANY> result = new ArrayList<>();
            ArrayList<MANY> rawKeys = result;
            List<MANY> keys = getOrm().queryColumns(template, new String[]{manyKey}, withKeys(null, filter), null, mapper, rawKeys, false);
            return keys;
        }

        public List<OBJ> queryByKey(MANY not_nil_key, SqlParams extraFilter) {
            SqlParams params = withKeys(not_nil_key, extraFilter);
            return getOrm().queryAll(template, params, false);
        }

        public <VALUE_TYPE> List<VALUE_TYPE> queryField(MANY key, String field, RowMapper<VALUE_TYPE> mapper) {
            return getOrm().queryMapped(template, withKeys(key, null), field, mapper, false);
        }

        /**
         * Empties the cache and deletes the owner's rows; in the single-key form no key column is
         * added, so only the template's basic filter limits the delete.
         */
        public void clear() {
            cache.clear();
            getOrm().deleteAll(tableName, template, withKeys(null, null));
        }

        public void removeAll() {
            clear();
        }

        public void traverse(Visitor<OBJ> processor) {
            forEach(processor);
        }

        public List<OBJ> query(SqlParams extraFilter) {
            return forEach(extraFilter);
        }

        public List<OBJ> query(MANY key, SqlParams extraFilter) {
            return queryByKey(key, extraFilter);
        }

        public OBJ remove(MANY key) {
            return deleteOne(key);
        }

        public OBJ get(MANY key) {
            return getCached(key);
        }

        /**
         * Inserts or replaces model with the key columns added, then drops any cached entry so the
         * next get reloads it.
         */
        public void put(MANY key, OBJ model) {
            getOrm().insert(tableName, model, withKeys(key, null));
            cache.invalidate(key);
        }

        /**
         * Batch inserts without adding key columns, so each model must already carry them; an
         * empty list throws in insertBatch.
         */
        public void putAll(List<OBJ> models) {
            getOrm().insertBatch(tableName, models, true);
            cache.clear();
        }

        /**
         * The cache entry is dropped before the update runs.
         */
        public boolean updateWhere(MANY key, SqlParams values, SqlParams extraFilter) {
            cache.invalidate(key);
            return getOrm().updateWhere(template, withKeys(key, extraFilter), values);
        }

        /**
         * A null key returns null without touching the cache.
         */
        public OBJ getCached(MANY key) {
            return key == null ? null : (OBJ) cache.get(key);
        }

        public List<OBJ> getAll() {
            return getOrm().queryAll(template, withKeys(null, (SqlParams) null), false);
        }

        /**
         * Goes through the cache, so a miss may run a query.
         */
        public boolean exists(MANY key) {
            return getCached(key) != null;
        }

        public String getManyKey() {
            return manyKey;
        }

        public boolean contains(MANY key) {
            return getCached(key) != null;
        }

        /**
         * Deletes with no key filter, so every row matching the template's basic filter goes,
         * across all owners.
         */
        public void reset() {
            cache.clear();
            getOrm().deleteAll(tableName, template, null);
        }

        /**
         * Loads all rows before visiting; a visitor returning false stops the walk, and a filter
         * skips the rows it rejects without stopping.
         */
        @Override
        public void forEachMatch(Visitor<OBJ> sub, Filter<OBJ> filter) {
            List<OBJ> arr = getAll();
            if (filter != null) {
                for (OBJ v : arr) {
                    if (filter.accept(v) && !sub.visit(v))
                        return;
                }
            } else {
                for (OBJ v : arr) {
                    if (!sub.visit(v))
                        return;
                }
            }
        }
    }

    /**
     * Raw subclass of OneToManyCollection whose own methods keep the typed key and master
     * parameters; the overrides take Object keys and cast them with unchecked casts.
     */
    public static abstract class DependentCollection<ONE, MANY, EXT extends DependentModel, MST extends PortableModel> extends OneToManyCollection {
        public DependentCollection(String oneKey, String manyKey, EXT template, ONE oneValue) {
            super(oneKey, manyKey, template, oneValue);
        }

        @Override
        @Deprecated
        public List queryByKey(Object key, SqlParams extraFilter) {
            return super.queryByKey((MANY) key, extraFilter);
        }

        @Override
        @Deprecated
        public PortableModel getCached(Object key) {
            return getCachedEntry((MANY) key);
        }

        /**
         * Sets main on the cached object itself, so the instance shared through the cache carries
         * whichever master was passed last.
         */
        public EXT getCached(MANY key, MST master) {
            DependentModel model = (DependentModel) super.getCached(key);
            if (model != null) {
                model.main = master;
            }
            return (EXT) model;
        }

        public EXT attach(MANY key, MST master) {
            return getCached(key, master);
        }

        public EXT get(MANY key, MST master) {
            return getCached(key, master);
        }

        @Deprecated
        public EXT getCachedEntry(MANY key) {
            return (EXT) super.getCached(key);
        }
    }

    /**
     * N_M & N:M
     */
    public static abstract class OneToManyExtRelation<ONE, MANY, EXT extends DependentModel, MST extends PortableModel> extends DependentCollection<ONE, MANY, EXT, MST> {
        public OneToManyExtRelation(String oneKey, String manyKey, EXT template, ONE oneValue) {
            super(oneKey, manyKey, template, oneValue);
        }
    }

    /**
     * Collection of link rows keyed by a left and a right column, with a cache keyed by the pair.
     */
    public static abstract class ManyToManyCollection<M_LEFT, M_RIGHT, M_OBJ extends PortableModel> extends RelationCollection<M_OBJ> {
        private String leftKey, rightKey;
        /**
         * The loader fetches the first row for the pair's two values; a null side in the pair adds
         * no condition for that column.
         */
        private Util.ExpiringCache<Pair<M_LEFT, M_RIGHT>, M_OBJ> cache = new Util.ExpiringCache<>(600000L, 128, new Util.ExpiringCache.Loader<Pair<M_LEFT, M_RIGHT>, M_OBJ>() {
            WeakReference<ManyToManyCollection<M_LEFT, M_RIGHT, M_OBJ>> owner = new WeakReference<>(ManyToManyCollection.this);

            @Override
            public M_OBJ load(Pair<M_LEFT, M_RIGHT> key, M_OBJ target, long key_update_time) {
                ManyToManyCollection<M_LEFT, M_RIGHT, M_OBJ> col = owner.get();
                return col == null ? null : getOrm().findFirst(col.template, col.withKeys(key.first, key.second, null));
            }
        });

        public ManyToManyCollection(String leftKey_new, String rightKey_new, M_OBJ template) {
            super(template);

            if (leftKey_new == null || rightKey_new == null)
                throw new IllegalArgumentException("Rel_N_N can not init with lKey: " + leftKey_new + ", rKey: " + rightKey_new + ", template: " + template);
            leftKey = leftKey_new;
            rightKey = rightKey_new;
            cache.setTimeout(180000L);
        }

        /**
         * Runs a query each time and does not use the cache.
         */
        public M_OBJ findPair(M_LEFT left, M_RIGHT right) {
            if (left == null || right == null)
                throw new IllegalArgumentException("Cannot remove with left: " + left + ", right: " + right + ", all must not be null!");
            // the first matching row, or null when none matched
            List<M_OBJ> rwReLst = queryByPair(left, right, null);
            return rwReLst.size() > 0 ? rwReLst.get(0) : null;
        }

        /**
         * Adds leftKey and rightKey for the non-null sides only, changing a given filter in place;
         * a null side matches any value.
         */
        private SqlParams withKeys(M_LEFT left, M_RIGHT right, SqlParams extraFilter) {
            if (extraFilter == null)
                extraFilter = new SqlParams();
            if (left != null)
                extraFilter.put(leftKey, left);
            if (right != null)
                extraFilter.put(rightKey, right);
            return extraFilter;
        }

        /**
         * Adds no key columns; only the template's basic filter, the given filter and orderBy
         * apply.
         */
        public List<M_OBJ> queryOrdered(SqlParams filter, String orderBy) {
            return getOrm().queryWhere(template, filter, orderBy, false);
        }

        public List<M_OBJ> queryByLeft(M_LEFT left) {
            SqlParams params = withKeys(left, null, null);
            return getOrm().queryAll(template, params, false);
        }

        public List<M_OBJ> queryByPair(M_LEFT left, M_RIGHT right, SqlParams extraFilter) {
            SqlParams params = withKeys(left, right, extraFilter);
            return getOrm().queryAll(template, params, false);
        }

        public List<M_OBJ> queryByPairOrdered(M_LEFT left, M_RIGHT right, SqlParams extraFilter, String orderBy) {
            SqlParams params = withKeys(left, right, extraFilter);
            return getOrm().queryWhere(template, params, orderBy, false);
        }

        public <VALUE_TYPE> List<VALUE_TYPE> queryValues(M_LEFT left, M_RIGHT right, SqlParams extraFilter, String column, RowMapper<VALUE_TYPE> mapper, boolean distinct) {
            ArrayList<VALUE_TYPE> rawV = new ArrayList<>();
            return getOrm().queryColumns(template, new String[]{column}, withKeys(left, right, extraFilter), null, mapper, rawV, distinct);
        }

        public void clear() {
            cache.clear();
            getOrm().deleteAll(tableName, template, null);
        }

        public void setCacheTimeout(long timeoutInMs) {
            cache.setTimeout(timeoutInMs);
        }

        @Override
        public void forEachMatch(Visitor<M_OBJ> sub, Filter<M_OBJ> filter) {
            throw new UnsupportedOperationException("not implement!");
        }

        public void put(M_LEFT left, M_RIGHT right, M_OBJ model) {
            cache.invalidate(new Pair<>(left, right));
            getOrm().insertRow(tableName, model, withKeys(left, right, null), true);
        }

        public void putAll(List<M_OBJ> models) {
            cache.clear();
            getOrm().insertBatch(tableName, models, true);
        }

        public boolean updatePair(M_LEFT left, M_RIGHT right, SqlParams values, SqlParams extraFilter) {
            cache.invalidate(new Pair<>(left, right));
            return getOrm().updateWhere(template, withKeys(left, right, extraFilter), values);
        }

        public M_OBJ getCachedPair(M_LEFT left, M_RIGHT right) {
            return (M_OBJ) cache.get(new Pair<>(left, right));
        }

        public List<M_OBJ> getAll() {
            return getOrm().queryAll(template, null, false);
        }

        /**
         * Returns the rows it removes. With both sides given only that pair's cache entry is
         * dropped; otherwise the whole cache is cleared, since several pairs may change. The query
         * runs before the delete, and the delete is skipped when nothing matched.
         */
        public List<M_OBJ> removeWhere(M_LEFT left, M_RIGHT right, SqlParams extraFilter) {
            if (left != null && right != null)
                cache.invalidate(new Pair<>(left, right));
            else
                cache.clear();
            List<M_OBJ> list = queryByPair(left, right, extraFilter);
            if (list.size() > 0)
                getOrm().deleteAll(tableName, template, withKeys(left, right, extraFilter));
            return list;
        }

        public List<M_OBJ> removeWhereOrdered(M_LEFT left, M_RIGHT right, SqlParams extraFilter, String orderBy) {
            if (left != null && right != null)
                cache.invalidate(new Pair<>(left, right));
            else
                cache.clear();
            // orderBy is also passed to delete as its extra clause, where buildWhere places it the
            // same way as for the query.
            List<M_OBJ> list = queryByPairOrdered(left, right, extraFilter, orderBy);
            if (list.size() > 0)
                getOrm().delete(tableName, template, withKeys(left, right, extraFilter), orderBy);
            return list;
        }

        public List<M_OBJ> queryByRight(M_RIGHT not_nil_right) {
            SqlParams params = withKeys(null, not_nil_right, null);
            return getOrm().queryAll(template, params, false);
        }

        /**
         * Clears the whole cache, since any pair with this left side may be stale.
         */
        public void removeLeft(M_LEFT left) {
            cache.clear();
            getOrm().deleteAll(tableName, template, withKeys(left, null, null));
        }

        public void removeRight(M_RIGHT right) {
            cache.clear();
            getOrm().deleteAll(tableName, template, withKeys(null, right, null));
        }

        /**
         * COUNT(*) of rows whose right column equals right.
         */
        public int countRight(M_RIGHT right) {
            return count(withKeys(null, right, null), null, null);
        }

        public M_OBJ get(M_LEFT left, M_RIGHT right) {
            return findPair(left, right);
        }

        public M_OBJ find(M_LEFT left, M_RIGHT right) {
            return findPair(left, right);
        }

        public M_OBJ getCached(M_LEFT left, M_RIGHT right) {
            return getCachedPair(left, right);
        }

        public void setExpireMs(long timeoutInMs) {
            setCacheTimeout(timeoutInMs);
        }

        public List<M_OBJ> query(M_LEFT left, M_RIGHT right, SqlParams extraFilter) {
            return queryByPair(left, right, extraFilter);
        }

        public List<M_OBJ> query(M_LEFT left, M_RIGHT right, SqlParams extraFilter, String extraClause) {
            return queryByPairOrdered(left, right, extraFilter, extraClause);
        }

        public List<M_OBJ> remove(M_LEFT left, M_RIGHT right) {
            return removeWhere(left, right, null);
        }

        public boolean update(M_LEFT left, M_RIGHT right, SqlParams values, SqlParams extraFilter) {
            return updatePair(left, right, values, extraFilter);
        }

        public List<M_OBJ> listAll() {
            return getAll();
        }

        /**
         * the rows whose networkId column holds the id
         */
        public List<M_OBJ> listByNetwork(Object networkId) {
            // A null id adds no condition, since put skips null values, so every row matching the
            // basic filter is returned.
            return getOrm().queryAll(template, new SqlParams().put("networkId", networkId), false);
        }

        public void clearNetwork(M_LEFT left) {
            removeLeft(left);
        }

        /**
         * Same as countAll: COUNT(*) over rows matching the template's basic filter.
         */
        public int count() {
            return countAll();
        }
    }
}

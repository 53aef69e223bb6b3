// Stand-in for the PostgREST table API (/rest/v1/<table>) of the Supabase backend, with in-memory
// tables, the filter syntax and the row-level rules the app relies on; used by tests and the start
// command; not the real service.
package com.example.dialatrip.stubs;

import com.example.dialatrip.stubs.StubBackend.Caller;
import com.example.dialatrip.stubs.StubBackend.HttpError;
import com.example.dialatrip.stubs.StubBackend.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class PostgrestTables {
    /**
     * columns is skipped as a filter but never read, so an insert stores every key of the body
     * rather than only the listed columns, as PostgREST does.
     */
    private static final Set<String> RESERVED_PARAMS =
            Set.of("select", "order", "limit", "offset", "on_conflict", "columns");
    /** Tables only the service role may read; they hold what RPCs and loggers store. */
    private static final Set<String> PRIVATE_TABLES =
            Set.of("app_error_logs", "app_reports", "emergency_events", "emergency_locations");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

    private final Map<String, List<JsonObject>> tables = new HashMap<>();

    // ---- store operations used by the RPCs ----

    synchronized List<JsonObject> rows(String table) {
        // Any table name gets an empty table on first use, whereas PostgREST answers a request for
        // a table missing from its schema with a 404 error.
        return tables.computeIfAbsent(table, name -> new ArrayList<>());
    }

    /** Adds the row as stored, filling id, created_at and per-table defaults. */
    synchronized JsonObject insert(String table, JsonObject row) {
        // Only id, created_at and, for trip_offers, status and offered_at are filled in. Other
        // columns stay absent rather than taking database defaults, and keys that name no column
        // are stored as given, where PostgREST rejects them.
        if (isNull(row.get("id"))) {
            row.addProperty("id", StubBackend.uuid());
        }
        if (isNull(row.get("created_at"))) {
            row.addProperty("created_at", StubBackend.now());
        }
        if (table.equals("trip_offers")) {
            if (isNull(row.get("status"))) {
                row.addProperty("status", "pending");
            }
            if (isNull(row.get("offered_at"))) {
                row.add("offered_at", row.get("created_at"));
            }
        }
        rows(table).add(row);
        return row;
    }

    synchronized JsonObject findById(String table, String id) {
        for (JsonObject row : rows(table)) {
            if (id != null && id.equals(text(row.get("id")))) {
                return row;
            }
        }
        return null;
    }

    synchronized List<JsonObject> where(String table, Predicate<JsonObject> condition) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows(table)) {
            if (condition.test(row)) {
                found.add(row);
            }
        }
        return found;
    }

    // ---- HTTP ----

    synchronized Reply handle(String method, String table, List<String[]> params, JsonElement body,
                              String prefer, Caller caller) {
        Predicate<JsonObject> filter = parseFilters(params);
        Predicate<JsonObject> visibleAndMatching = row -> canRead(caller, table, row) && filter.test(row);
        boolean representation = prefer != null && prefer.contains("return=representation");
        switch (method) {
            case "GET":
                return select(table, params, where(table, visibleAndMatching));
            case "POST":
                checkTableWritable(caller, table, method);
                return insertRows(table, params, body, prefer, caller, representation);
            case "PATCH": {
                checkTableWritable(caller, table, method);
                if (body == null || !body.isJsonObject()) {
                    throw StubBackend.postgrestError(400, "PGRST102", "PATCH body must be a JSON object");
                }
                List<JsonObject> targets = where(table, visibleAndMatching);
                for (JsonObject row : targets) {
                    checkRow(caller, table, merged(row, body.getAsJsonObject()));
                }
                for (JsonObject row : targets) {
                    mergeInto(row, body.getAsJsonObject());
                }
                return representation ? new Reply(200, project(targets, params)) : new Reply(204, null);
            }
            case "DELETE": {
                checkTableWritable(caller, table, method);
                List<JsonObject> targets = where(table, visibleAndMatching);
                rows(table).removeAll(targets);
                return representation ? new Reply(200, project(targets, params)) : new Reply(204, null);
            }
            default:
                // PUT, which PostgREST accepts for a single-row upsert, ends here as unsupported.
                throw StubBackend.postgrestError(405, "PGRST117", "Unsupported HTTP method: " + method);
        }
    }

    private Reply select(String table, List<String[]> params, List<JsonObject> found) {
        String order = StubBackend.param(params, "order");
        if (order != null && !order.isBlank()) {
            found.sort(orderComparator(order));
        }
        int offset = intParam(params, "offset", 0);
        int limit = intParam(params, "limit", Integer.MAX_VALUE);
        List<JsonObject> page = found.subList(Math.min(offset, found.size()),
                (int) Math.min((long) offset + limit, found.size()));
        return new Reply(200, project(page, params));
    }

    private Reply insertRows(String table, List<String[]> params, JsonElement body, String prefer,
                             Caller caller, boolean representation) {
        List<JsonObject> incoming = new ArrayList<>();
        if (body != null && body.isJsonObject()) {
            incoming.add(body.getAsJsonObject().deepCopy());
        } else if (body != null && body.isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    throw StubBackend.postgrestError(400, "PGRST102", "Every inserted row must be a JSON object");
                }
                incoming.add(element.getAsJsonObject().deepCopy());
            }
        } else {
            throw StubBackend.postgrestError(400, "PGRST102", "Insert body must be a JSON object or array");
        }
        boolean merge = prefer != null && prefer.contains("resolution=merge-duplicates");
        boolean ignore = prefer != null && prefer.contains("resolution=ignore-duplicates");
        String onConflict = StubBackend.param(params, "on_conflict");
        String[] conflictColumns = (onConflict == null || onConflict.isBlank() ? "id" : onConflict).split(",");

        List<JsonObject> existingRows = new ArrayList<>();
        for (JsonObject row : incoming) {
            JsonObject existing = merge || ignore ? findConflict(table, conflictColumns, row) : null;
            // Only ids already stored are checked, so two rows in one request that share an id are
            // both inserted, where PostgreSQL would stop the request with 23505.
            if (existing == null && !isNull(row.get("id")) && findById(table, text(row.get("id"))) != null) {
                throw StubBackend.postgrestError(409, "23505",
                        "duplicate key value violates unique constraint \"" + table + "_pkey\"");
            }
            if (existing != null) {
                checkRow(caller, table, existing);
                checkRow(caller, table, merged(existing, row));
            } else {
                checkRow(caller, table, row);
            }
            existingRows.add(existing);
        }

        List<JsonObject> written = new ArrayList<>();
        for (int i = 0; i < incoming.size(); i++) {
            JsonObject existing = existingRows.get(i);
            if (existing == null) {
                written.add(insert(table, incoming.get(i)));
            } else if (merge) {
                mergeInto(existing, incoming.get(i));
                written.add(existing);
            }
        }
        return representation ? new Reply(201, project(written, params)) : new Reply(201, null);
    }

    private JsonObject findConflict(String table, String[] columns, JsonObject row) {
        for (String column : columns) {
            if (isNull(row.get(column.trim()))) {
                return null;
            }
        }
        for (JsonObject candidate : rows(table)) {
            boolean same = true;
            for (String column : columns) {
                String name = column.trim();
                if (isNull(candidate.get(name)) || !text(candidate.get(name)).equals(text(row.get(name)))) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return candidate;
            }
        }
        return null;
    }

    private static JsonObject merged(JsonObject row, JsonObject changes) {
        JsonObject copy = row.deepCopy();
        mergeInto(copy, changes);
        return copy;
    }

    private static void mergeInto(JsonObject row, JsonObject changes) {
        for (Map.Entry<String, JsonElement> entry : changes.entrySet()) {
            row.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    private static JsonArray project(List<JsonObject> rows, List<String[]> params) {
        String select = StubBackend.param(params, "select");
        JsonArray result = new JsonArray();
        for (JsonObject row : rows) {
            if (select == null || select.isBlank() || select.trim().equals("*")) {
                result.add(row.deepCopy());
                continue;
            }
            JsonObject picked = new JsonObject();
            // Only plain column names and * are picked; renames, casts and embedded resources are
            // not understood, and a name that is not a column gives null rather than the error
            // PostgREST returns.
            for (String column : select.split(",")) {
                String name = column.trim();
                if (name.equals("*")) {
                    mergeInto(picked, row);
                } else if (!name.isEmpty()) {
                    JsonElement value = row.get(name);
                    picked.add(name, value == null ? JsonNull.INSTANCE : value.deepCopy());
                }
            }
            result.add(picked);
        }
        return result;
    }

    private static int intParam(List<String[]> params, String key, int fallback) {
        String value = StubBackend.param(params, key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            throw StubBackend.postgrestError(400, "PGRST100", "\"" + key + "\" must be a whole number");
        }
    }

    // ---- row-level rules (the service role bypasses them) ----

    private static boolean canRead(Caller caller, String table, JsonObject row) {
        if (caller.isService()) {
            return true;
        }
        if (table.equals("profiles")) {
            return caller.isUser() && caller.userId().equals(text(row.get("id")));
        }
        if (table.equals("trips")) {
            return caller.isUser() && caller.userId().equals(text(row.get("passenger_id")));
        }
        return !PRIVATE_TABLES.contains(table);
    }

    private static void checkTableWritable(Caller caller, String table, String method) {
        if (caller.isService()
                || (table.equals("profiles") && caller.isUser())
                || (table.equals("app_error_logs") && method.equals("POST"))) {
            return;
        }
        throw rlsViolation(table);
    }

    private static void checkRow(Caller caller, String table, JsonObject row) {
        if (table.equals("profiles") && !caller.isService() && !caller.userId().equals(text(row.get("id")))) {
            throw rlsViolation(table);
        }
    }

    private static HttpError rlsViolation(String table) {
        return StubBackend.postgrestError(403, "42501",
                "new row violates row-level security policy for table \"" + table + "\"");
    }

    // ---- filters ----

    static Predicate<JsonObject> parseFilters(List<String[]> params) {
        Predicate<JsonObject> all = row -> true;
        for (String[] pair : params) {
            String key = pair[0];
            if (RESERVED_PARAMS.contains(key)) {
                continue;
            }
            Predicate<JsonObject> next = key.equals("or") || key.equals("and")
                    ? logical(key, pair[1]) : condition(key, pair[1]);
            all = all.and(next);
        }
        return all;
    }

    /** or=(a.eq.1,b.is.null) and and=(...). */
    private static Predicate<JsonObject> logical(String kind, String group) {
        if (!group.startsWith("(") || !group.endsWith(")")) {
            throw badFilter(kind + "=" + group);
        }
        List<Predicate<JsonObject>> parts = new ArrayList<>();
        for (String part : splitTopLevel(group.substring(1, group.length() - 1))) {
            int dot = part.indexOf('.');
            if (dot <= 0) {
                throw badFilter(part);
            }
            // Each part is read as column.operator, so a nested and(...) or or(...) group, which
            // PostgREST allows, is taken as a column named like "and(a" instead of a group.
            parts.add(condition(part.substring(0, dot), part.substring(dot + 1)));
        }
        boolean any = kind.equals("or");
        return row -> {
            for (Predicate<JsonObject> part : parts) {
                if (part.test(row) == any) {
                    return any;
                }
            }
            return !any;
        };
    }

    /** One column filter such as eq.5, not.is.null, gte.2026-01-01T00:00:00Z or in.(a,b). */
    private static Predicate<JsonObject> condition(String column, String expression) {
        boolean negate = expression.startsWith("not.");
        String rest = negate ? expression.substring(4) : expression;
        int dot = rest.indexOf('.');
        if (dot <= 0) {
            throw badFilter(column + "=" + expression);
        }
        String op = rest.substring(0, dot);
        String operand = unquote(rest.substring(dot + 1));
        Predicate<JsonElement> test;
        switch (op) {
            case "eq": test = value -> compare(value, operand) == 0; break;
            case "neq": test = value -> compare(value, operand) != 0; break;
            case "gt": test = value -> compare(value, operand) > 0; break;
            case "gte": test = value -> compare(value, operand) >= 0; break;
            case "lt": test = value -> compare(value, operand) < 0; break;
            case "lte": test = value -> compare(value, operand) <= 0; break;
            case "is": test = isTest(operand, column); break;
            case "in": test = inTest(operand, column); break;
            // Operators such as like, ilike, cs or fts, which PostgREST supports, are rejected
            // here as unparsable.
            default: throw badFilter(column + "=" + expression);
        }
        boolean nullAware = op.equals("is");
        return row -> {
            // A column the row lacks reads as null, so a filter on an unknown column matches no
            // row, or every row for is.null, instead of giving the error PostgREST returns.
            JsonElement value = row.get(column);
            if (!nullAware && isNull(value)) {
                return false;
            }
            return test.test(value) != negate;
        };
    }

    private static Predicate<JsonElement> isTest(String operand, String column) {
        switch (operand.toLowerCase()) {
            case "null": return PostgrestTables::isNull;
            case "true": return value -> !isNull(value) && text(value).equals("true");
            case "false": return value -> !isNull(value) && text(value).equals("false");
            default: throw badFilter(column + "=is." + operand);
        }
    }

    private static Predicate<JsonElement> inTest(String operand, String column) {
        if (!operand.startsWith("(") || !operand.endsWith(")")) {
            throw badFilter(column + "=in." + operand);
        }
        List<String> options = new ArrayList<>();
        for (String option : splitTopLevel(operand.substring(1, operand.length() - 1))) {
            options.add(unquote(option));
        }
        return value -> {
            for (String option : options) {
                if (compare(value, option) == 0) {
                    return true;
                }
            }
            return false;
        };
    }

    private static Comparator<JsonObject> orderComparator(String order) {
        Comparator<JsonObject> combined = null;
        for (String term : order.split(",")) {
            String[] parts = term.trim().split("\\.");
            String column = parts[0];
            // Only the word after the first dot is read, so nullsfirst and nullslast are ignored:
            // nulls always sort last when ascending and first when descending.
            boolean desc = parts.length > 1 && parts[1].equals("desc");
            Comparator<JsonObject> next = (x, y) -> {
                JsonElement a = x.get(column);
                JsonElement b = y.get(column);
                if (isNull(a) || isNull(b)) {
                    if (isNull(a) && isNull(b)) {
                        return 0;
                    }
                    return isNull(a) == desc ? -1 : 1;
                }
                int result = compare(a, text(b));
                return desc ? -result : result;
            };
            combined = combined == null ? next : combined.thenComparing(next);
        }
        return combined;
    }

    /** Numbers compare numerically when both sides are numeric; everything else compares as text. */
    private static int compare(JsonElement value, String operand) {
        String left = text(value);
        // Values compare as numbers when both look numeric and otherwise as plain strings, not by
        // the column's database type, so timestamps compare as text.
        if (NUMBER.matcher(left).matches() && NUMBER.matcher(operand).matches()) {
            return Double.compare(Double.parseDouble(left), Double.parseDouble(operand));
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return left.compareTo(operand.toLowerCase());
        }
        return left.compareTo(operand);
    }

    /** Splits on commas that are outside parentheses and double quotes. */
    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        if (current.length() > 0 || !parts.isEmpty()) {
            parts.add(current.toString().trim());
        }
        return parts;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static HttpError badFilter(String filter) {
        return StubBackend.postgrestError(400, "PGRST100", "failed to parse filter (" + filter + ")");
    }

    static boolean isNull(JsonElement value) {
        return value == null || value.isJsonNull();
    }

    /** The text of a JSON value: strings unquoted, numbers as written, true/false, objects as JSON. */
    static String text(JsonElement value) {
        if (isNull(value)) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}

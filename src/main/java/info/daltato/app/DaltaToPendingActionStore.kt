/*
 * Keeps a small queue of reminder responses ("okay" or "not-okay") in shared preferences as a JSON
 * array, keyed by schedule id and occurrence, until they are collected. enqueue reads the stored
 * list, which drops expired or malformed records, adds the new record unless that occurrence is
 * already present, and writes the list back. consume returns the live records and empties the
 * store. Both are synchronized on the object, so their read-modify-write steps do not interleave
 * within one process.
 */
package info.daltato.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object DaltaToPendingActionStore {
    private const val PREFS_NAME = "daltato_pending_reminder_actions"
    private const val PREFS_KEY = "actions"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; a record whose createdAt is earlier than now minus this
     * is dropped on the next read.
     */
    private const val RETENTION_MS = 24L * 60L * 60L * 1000L

    @Synchronized
    fun enqueue(context: Context, scheduleId: String, occurrence: String, action: String) {
        val now = System.currentTimeMillis()
        val records = read(context, now).toMutableList()
        // The duplicate check uses schedule and occurrence only, so a later, different action for
        // the same occurrence is ignored and the first one is kept.
        val alreadyRecorded = records.any { it.scheduleId == scheduleId && it.occurrence == occurrence }
        if (alreadyRecorded) {
            // Still rewrite so expired records are pruned.
            write(context, records)
            return
        }

        records.add(PendingAction(scheduleId, occurrence, action, now))
        write(context, records)
    }

    @Synchronized
    fun consume(context: Context): List<PendingAction> {
        // The stored array is replaced with an empty one, so a second call returns nothing until
        // enqueue runs again.
        val records = read(context, System.currentTimeMillis())
        write(context, emptyList())
        return records
    }

    private fun read(context: Context, now: Long): List<PendingAction> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY, null) ?: return emptyList()

        return try {
            val array = JSONArray(raw)
            val records = ArrayList<PendingAction>()
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                val createdAt = value.optLong("createdAt")
                val scheduleId = value.optString("scheduleId")
                val occurrence = value.optString("occurrence")
                val action = value.optString("action")
                // Invalid records are skipped silently; for example, with now = 100,000,000 the
                // cutoff is 13,600,000, so a record created at 13,599,999 is left out.
                if (
                    scheduleId.isNotEmpty() &&
                    occurrence.isNotEmpty() &&
                    action in setOf("okay", "not-okay") &&
                    createdAt >= now - RETENTION_MS
                ) {
                    records.add(PendingAction(scheduleId, occurrence, action, createdAt))
                }
            }
            records
        } catch (_: Exception) {
            // Unparseable JSON reads as an empty queue, and the next write overwrites it.
            emptyList()
        }
    }

    /**
     * apply() persists asynchronously, but the in-memory preferences change at once, so the next
     * read in this process sees the new list.
     */
    private fun write(context: Context, records: List<PendingAction>) {
        val array = JSONArray()
        records.forEach { array.put(it.encode()) }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREFS_KEY, array.toString())
            .apply()
    }

    data class PendingAction(
        val scheduleId: String,
        val occurrence: String,
        val action: String,
        val createdAt: Long,
    ) {
        fun encode(): JSONObject =
            JSONObject()
                .put("scheduleId", scheduleId)
                .put("occurrence", occurrence)
                .put("action", action)
                .put("createdAt", createdAt)
    }
}

/*
 * Turns lists of EventParam into SQLite selection strings with bound arguments, and reads cursor
 * rows back into EventParam values tagged with SqlValue types. createSelection builds a plain
 * equality clause in one call, while parseWhereParameter is called once per parameter on a shared
 * StringBuilder and args list. Because each call appends both its placeholder and its argument,
 * the order of calls sets the order of both, and the two must stay matched. getRecord maps each
 * requested column to a typed reader.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor
import com.eltenix.analytics.internal.storage.EventParam

internal class SqlCommand {
    companion object {

        /**
         * Joins one "name = ?" clause per parameter with " and ", so params a and b give "a = ?
         * and b = ?". No values are collected here, so the caller must bind them in the same list
         * order. An empty list returns null, which Android query methods take as no WHERE clause.
         */
        internal fun List<EventParam>.createSelection(): String? {
            if (this.isEmpty()) return null
            val selectionBuilder = StringBuilder()

            this.forEach {
                if (selectionBuilder.isNotEmpty()) {
                    selectionBuilder.append(" and ")
                }
                selectionBuilder.append("${it.name} = ?")
            }
            return selectionBuilder.toString()
        }

        /**
         * Returns one EventParam per requested column, in the order of columns, from the cursor's
         * current row. The cursor must already sit on a row, and every columnName must exist in
         * it, because each reader takes its index from getColumnIndex.
         */
        internal fun getRecord(cursor: Cursor, columns: List<SelectParameter>): List<EventParam> = columns.map {
            when (it.columnType) {
                is ColumnTypeInt -> getInt(cursor, it.columnName)
                is ColumnTypeLong -> getLong(cursor, it.columnName)
                is ColumnTypeBoolean -> getBoolean(cursor, it.columnName)
                is ColumnTypeDouble -> getDouble(cursor, it.columnName)
                is ColumnTypeString -> getString(cursor, it.columnName)
                is ColumnTypeIntOrNull -> getIntOrNull(cursor, it.columnName)
                is ColumnTypeLongOrNull -> getLongOrNull(cursor, it.columnName)
                is ColumnTypeDoubleOrNull -> getDoubleOrNull(cursor, it.columnName)
                is ColumnTypeStringOrNull -> getStringOrNull(cursor, it.columnName)
            }
        }

        /**
         * Booleans are stored as integers, and only exactly 1 maps to true, so 0, 2 or any other
         * number reads as false.
         */
        private fun getBoolean(cursor: Cursor, name: String): EventParam =
                EventParam(name, SqlValue.Boolean(cursor.getInt(cursor.getColumnIndex(name)) == 1))

        private fun getDouble(cursor: Cursor, name: String): EventParam =
                EventParam(name, SqlValue.Double(cursor.getDouble(cursor.getColumnIndex(name))))

        /**
         * The OrNull readers test isNull first, so a SQL NULL becomes a Kotlin null rather than
         * being read through getDouble, getInt, getLong or getString.
         */
        private fun getDoubleOrNull(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(name, SqlValue.DoubleOrNull(if (cursor.isNull(index)) null else cursor.getDouble(index)))
        }

        private fun getInt(cursor: Cursor, name: String): EventParam =
                EventParam(name, SqlValue.Int(cursor.getInt(cursor.getColumnIndex(name))))

        private fun getIntOrNull(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(name, SqlValue.IntOrNull(if (cursor.isNull(index)) null else cursor.getInt(index)))
        }

        private fun getLong(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(name, SqlValue.Long(cursor.getLong(index)))
        }

        private fun getLongOrNull(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(name, SqlValue.LongOrNull(if (cursor.isNull(index)) null else cursor.getLong(index)))
        }

        private fun getString(cursor: Cursor, name: String): EventParam =
                EventParam(name, SqlValue.String(cursor.getString(cursor.getColumnIndex(name))))

        private fun getStringOrNull(cursor: Cursor, name: String): EventParam {
            val index = cursor.getColumnIndex(name)
            return EventParam(name, SqlValue.StringOrNull(if (cursor.isNull(index)) null else cursor.getString(index)))
        }

        /**
         * Appends one condition for param to the shared builder and its bound value to
         * selectionArgsList, prefixing " and " once the builder holds text. Numbers go through
         * addNumber, booleans bind as "1" or "0", and strings use LIKE for the first string
         * condition. IntOrNull, LongOrNull and DoubleOrNull values fall to the else branch and add
         * nothing.
         */
        internal fun parseWhereParameter(param: EventParam, selectionBuilder: StringBuilder, selectionArgsList: MutableList<String?>, removerPattern: RemoverPattern) {
            when (param.value) {
                is SqlValue.Int -> {
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is SqlValue.Long -> {
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is SqlValue.Double -> {
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is SqlValue.Boolean -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    selectionBuilder.append("${param.name}${removerPattern.value}")
                    // true binds "1" and false binds "0", the same integer form getBoolean reads
                    // back.
                    selectionArgsList.add("${if(param.value.aBoolean)1 else 0}")
                }
                is SqlValue.StringOrNull -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    // Only the first string condition uses LIKE; later ones use the remover pattern.
                    if (!selectionBuilder.contains("LIKE")) {
                        // The argument is bound as given with no wildcards added, so LIKE matches
                        // the whole value, case-insensitively for ASCII in SQLite. For example, a
                        // first string title "abc" and a later tag "x" give "title LIKE ? and tag"
                        // plus the pattern text, with args ["abc", "x"].
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append("${param.name}${removerPattern.value}")
                    }
                    selectionArgsList.add(param.value.string)
                }
                is SqlValue.String -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append("${param.name}${removerPattern.value}")
                    }
                    selectionArgsList.add(param.value.string)
                }
                else -> {}
            }
        }

        /**
         * Shared by the Int, Long and Double branches. It writes the join, the name and the
         * pattern text, then binds the number through toString, so Long 42 binds "42" and Double
         * 1.5 binds "1.5".
         */
        private fun addNumber(param: EventParam, selectionBuilder: StringBuilder, selectionArgsList: MutableList<String?>, removerPattern: RemoverPattern) {
            if (selectionBuilder.isNotEmpty()) {
                selectionBuilder.append(" and ")
            }
            selectionBuilder.append("${param.name}${removerPattern.value}")
            when (param.value) {
                is SqlValue.Int -> {
                    selectionArgsList.add(param.value.anInt.toString())
                }
                is SqlValue.Double -> {
                    selectionArgsList.add(param.value.aDouble.toString())
                }
                is SqlValue.Long -> {
                    selectionArgsList.add(param.value.aLong.toString())
                }
                else -> {}
            }
        }
    }
}

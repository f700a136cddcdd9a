/*
 * Holds a chart field's value as a list of lines, each an ordered list of points with x and y,
 * parsed from and written back to a JSON array of objects. Every edit builds a new list from the
 * current state and passes it to the inherited update with a user origin, which publishes and
 * reports it only when it differs from the current value. Lines and points are addressed by
 * generated ids, so an unknown id leaves the list equal and changes nothing.
 */
package telriren.editors.chart

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import telriren.Field
import telriren.editors.components.EditorHost
import telriren.editors.components.ValueEditor
import telriren.editors.table.Origin

/** The editor of a chart field: lines of points. */
class ChartEditor internal constructor(component: Field, host: EditorHost) :
    ValueEditor<List<ChartEditor.Line>>(component, host, { json -> (json as? JsonArray)?.mapNotNull { lineOf(it) } }) {

    data class Point(val id: String, val label: String, val x: Double, val y: Double)

    data class Line(val id: String, val title: String, val points: List<Point>)

    // Null and an empty list both count as empty, so a required chart needs at least one line.
    override fun isEmpty(value: List<Line>?) = value.isNullOrEmpty()

    private val lines get() = state.value.data.orEmpty()

    fun addLine() = update(lines + Line(host.identity.generate(), "Line ${lines.size + 1}", emptyList()), Origin.User)

    fun deleteLine(lineId: String) = update(lines.filterNot { it.id == lineId }, Origin.User)

    fun renameLine(lineId: String, title: String) =
        update(lines.map { if (it.id == lineId) it.copy(title = title) else it }, Origin.User)

    /** Adds a point after the line's last one, one step further along x. */
    fun addPoint(lineId: String) = updateLine(lineId) { line ->
        val x = (line.points.maxOfOrNull { it.x } ?: -1.0) + 1
        // x is one past the largest x, or 0 on an empty line: with points at 0 and 2.5, the new
        // one sits at 3.5. y starts at 0 and the label is empty.
        line.copy(points = line.points + Point(host.identity.generate(), "", x, 0.0))
    }

    fun deletePoint(lineId: String, pointId: String) =
        updateLine(lineId) { line -> line.copy(points = line.points.filterNot { it.id == pointId }) }

    fun setPoint(lineId: String, point: Point) = updateLine(lineId) { line ->
        line.copy(points = line.points.map { if (it.id == point.id) point else it })
    }

    // Lines other than lineId pass through untouched, so the change runs at most once per matching
    // line.
    private fun updateLine(lineId: String, change: (Line) -> Line) =
        update(lines.map { if (it.id == lineId) change(it) else it }, Origin.User)

    override fun toJson(): JsonElement = JsonArray(lines.map { line ->
        JsonObject(mapOf(
            "id" to JsonPrimitive(line.id),
            "title" to JsonPrimitive(line.title),
            "points" to JsonArray(line.points.map { p ->
                JsonObject(mapOf(
                    "id" to JsonPrimitive(p.id), "label" to JsonPrimitive(p.label),
                    "x" to JsonPrimitive(p.x), "y" to JsonPrimitive(p.y)
                ))
            })
        ))
    })

    private companion object {
        fun lineOf(element: JsonElement): Line? {
            val o = element as? JsonObject ?: return null
            // A missing or non-array points entry gives a line with no points.
            val points = (o["points"] as? JsonArray).orEmpty().mapNotNull { p ->
                (p as? JsonObject)?.let {
                    // A point without an id is dropped; a missing label becomes empty, and a
                    // missing or non-numeric x or y becomes 0.
                    Point(
                        it["id"]?.jsonPrimitive?.contentOrNull ?: return@let null,
                        it["label"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        it["x"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                        it["y"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    )
                }
            }
            // A line without an id is dropped by the parser's mapNotNull; a missing title becomes
            // empty.
            return Line(
                o["id"]?.jsonPrimitive?.contentOrNull ?: return null,
                o["title"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                points
            )
        }
    }
}

package telriren.editors

import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import telriren.collection.buildParentPath
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.entries.RowEntry
import telriren.editors.document.editorOf
import telriren.editors.table.Origin
import telriren.editors.table.Sort
import telriren.editors.table.TableEditor
import telriren.editors.utils.Submission
import telriren.tools.validation.Invalid
import telriren.tools.validation.Valid

private const val COLLECTION = """{"id":"doc","files":[{"id":"file","pages":[{"id":"p","positions":[{"id":"c","field":"c"}]}]}],
 "fields":[{"id":"c","type":"collection","title":"C","required":true,"columns":[{"id":"t","title":"T","type":"text"}],
  "tables":[{"id":"kids","title":"Kids","columns":[{"id":"k","title":"K","type":"text","required":true}],
   "tables":[{"id":"toys","title":"Toys","columns":[{"id":"y","title":"Y","type":"text"}]}]}],
  "value":[{"id":"a","cells":{"t":"A"},"children":{"kids":[{"id":"a1","cells":{"k":"x"},"children":{"toys":[{"id":"a1t"}]}},{"id":"a2","cells":{"k":"y"}}]}},
   {"id":"b","cells":{"t":"B"}}]}]}"""

class TableEditorTest {
    private fun table() = editorOf(DOC).fields.from("p1")[0] as TableEditor
    private fun ids(table: TableEditor) = table.rows.state.value.displaying().map { it.row.id }

    @Test fun rowsMoveWithinTheirEnds() {
        val table = table()
        table.rows.up("r1")
        table.rows.down("r3")
        assertEquals(listOf("r1", "r2", "r3"), ids(table))
        table.rows.down("r1")
        table.rows.appendAfter("r1")
        assertEquals(4, table.rows.state.value.all.size)
        assertEquals("r1", table.rows.state.value.all[1].row.id)
        assertNull(table.rows.appendAfter("nope"))
        table.rows.delete(listOf("r2", "r3"))
        assertEquals(listOf("r1"), ids(table).take(1))
    }

    @Test fun filtersAndSortShowRowsAndStopMoves() {
        val table = table()
        val filters = table.filters
        filters.addFilter()
        filters.updateFilterValue(filters.state.value.filters.single(), "A")
        assertTrue(ids(table).size == 3 && !filters.state.value.isActive)
        filters.apply()
        assertEquals(listOf("r2", "r3"), ids(table))
        filters.addSorter()
        filters.state.value.sorter!!.sort = Sort.Descending
        filters.selectColumn(filters.state.value.sorter!!, table.state.value.columns[1])
        filters.apply()
        assertEquals(listOf("r2", "r3"), ids(table))
        filters.removeFilter(filters.state.value.filters.single().id)
        filters.apply()
        assertEquals(listOf("r1", "r2", "r3"), ids(table))
        table.rows.up("r2")
        assertEquals("r1", table.rows.state.value.all.first().row.id)
        filters.disable()
        assertTrue(!filters.state.value.isActive)
        table.rows.up("r2")
        assertEquals("r2", table.rows.state.value.all.first().row.id)
    }

    @Test fun requiredTablesAndBulkEdits() {
        val table = table()
        table.rows.delete(listOf("r1", "r2", "r3"))
        assertTrue(table.state.value.validity is Invalid)
        val one = table.rows.append()
        val two = table.rows.append()
        assertEquals(Valid, table.state.value.validity)
        table.select(one.row.id, true)
        table.select(two.row.id, true)
        table.edit()
        val bulk = table.state.value.form!!
        bulk.find("t")!!.setJson(JsonPrimitive("same"), Origin.Bulk)
        assertEquals(Submission.Submitted(2), table.submit())
        assertNull(table.state.value.form)
        assertEquals(listOf("same", "same"), listOf(one, two).map { (it.find("t")!!.state.value as telriren.editors.components.ComponentState<*>).data })
        table.edit(one)
        one.next()
        assertEquals(two, table.state.value.form)
    }

    @Test fun collectionsNestAndValidateOnlyWhenAsked() {
        val document = editorOf(COLLECTION)
        val collection = document.fields.from("p").single() as CollectionEditor
        fun rows() = collection.state.value.entries.filterIsInstance<RowEntry>().map { it.id to it.level }
        assertEquals(listOf("a" to 0, "b" to 0), rows())
        collection.toggleExpanded("a")
        collection.toggleExpanded("a1")
        assertEquals(listOf("a" to 0, "a1" to 1, "a1t" to 2, "a2" to 1, "b" to 0), rows())
        collection.toggleSelection("a2")
        collection.moveUp()
        assertEquals(listOf("a" to 0, "a2" to 1, "a1" to 1, "a1t" to 2, "b" to 0), rows())
        collection.addAfter()
        val added = rows()[2].first
        assertEquals(Valid, collection.state.value.validity)
        document.includeCollectionFieldsInValidation = true
        assertTrue(collection.state.value.validity is Invalid)
        collection.toggleSelection("a2")
        collection.toggleSelection(added)
        collection.delete()
        assertEquals(Valid, collection.state.value.validity)
        val entry = collection.state.value.entries.first { it.id == "a1t" } as RowEntry
        assertEquals("a/kids/a1/toys", entry.manager.buildParentPath(collection))
    }
}

package telriren.collection.full

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import telriren.ComponentEvent
import telriren.Decorator
import telriren.Page
import telriren.Signal
import telriren.editors.collection.CollectionEditor
import telriren.editors.collection.CollectionSelection
import telriren.editors.collection.entries.LazyEntry
import telriren.editors.collection.entries.RowEntry
import telriren.editors.collection.entries.TableEntry
import telriren.table.Column
import telriren.table.full.lazyrow.LazyRowEntryScope

/** The title of a table entry, with an add-row button unless [readonly]; a new row goes out as Change. */
@Composable
fun TableEntryContent(
    offset: Animatable<Float, *>,
    entry: TableEntry,
    readonly: Boolean,
    onSignal: (Signal<Any?>) -> Unit,
    editor: CollectionEditor,
): Unit = TODO()

/**
 * The column title row of a table entry, lined up with its rows' controls, from the lambdas of
 * `ComposableSingletons$JoyCollectionBodyKt`.
 */
class TableEntryRowChange(
    private val entry: TableEntry,
    private val showRowNumbers: Boolean,
    private val singleClickRowEdit: Boolean,
    private val hasRowDecoratorColumn: Boolean,
    private val readonly: Boolean,
    private val columns: List<Column>,
    private val editor: CollectionEditor,
    private val selectedDelegate: State<List<CollectionSelection>>,
) : (LazyRowEntryScope) -> Unit {
    override fun invoke(scope: LazyRowEntryScope): Unit = TODO()
}

/** Runs while a row entry is shown: keeps its invalid marker in step with its cells. */
fun RowEntryEffect(entry: RowEntry): suspend CoroutineScope.() -> Unit = { entry.manager.watchCells() }

/** The indent of a row entry by its level. */
@Composable
fun LevelSpaceContent(entry: LazyEntry): Unit = TODO()

/** Expands or collapses a row entry's child tables. */
@Composable
fun ExpandButtonContent(entry: LazyEntry, editor: CollectionEditor): Unit = TODO()

/** Selects or unselects a row entry; off when [readonly]. */
@Composable
fun CheckboxContent(editor: CollectionEditor, entry: LazyEntry, isSelected: Boolean, readonly: Boolean, modifier: Modifier): Unit = TODO()

/** A row entry's number, marked when the row is invalid. */
@Composable
fun RowNumberContent(entry: LazyEntry, modifier: Modifier): Unit = TODO()

/** Opens the row form on a row entry. */
@Composable
fun EditRowContent(modifier: Modifier, editor: CollectionEditor, entry: LazyEntry): Unit = TODO()

/** The decorators of a row entry; a tap reports a focus event whose target is the decorator's action. */
@Composable
fun RowDecoratorContent(
    rowDecorators: List<Decorator>,
    onFocus: ((ComponentEvent.CellEvent<*>) -> Unit)?,
    page: Page,
    entry: LazyEntry,
    editor: CollectionEditor,
    documentId: String?,
    documentIdentifier: String?,
    fileId: String,
    fieldPositionId: String,
    modifier: Modifier,
): Unit = TODO()

package telriren.editors.image

import telriren.Field
import telriren.editors.components.EditorHost
import telriren.editors.file.AbstractFileEditor

/** The editor of an image field or cell. */
class ImageEditor internal constructor(component: Field, host: EditorHost) : AbstractFileEditor(component, host)

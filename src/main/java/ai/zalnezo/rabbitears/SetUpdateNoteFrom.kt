package ai.zalnezo.rabbitears

internal fun AppModel.setUpdateNoteFrom(text: String) {
    // The text is stored as given, with no trimming or blank check.
    updateNote = text
}

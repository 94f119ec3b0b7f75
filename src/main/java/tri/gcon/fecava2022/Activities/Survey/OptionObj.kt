/*
 * Plain holder; the adapter changes checked and, for an input row, name.
 */
package tri.gcon.fecava2022.Activities.Survey

/** One row under a survey question: an option ("option") or the text field ("input", its text in name). */
class OptionObj {
    var name = ""
    var id = ""
    var checked = false
    var type = ""
}

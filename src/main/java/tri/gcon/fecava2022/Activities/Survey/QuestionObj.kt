/*
 * Plain mutable holder. Of its fields, SurveyQuestionAdapter reads only name and description,
 * which it shows in row 0.
 */
package tri.gcon.fecava2022.Activities.Survey

/** The survey question on screen; SurveyFragment fills it from the server's reply. */
class QuestionObj {
    var id = ""
    /** "options" or "text". */
    var type = ""
    var required = false
    var image = false
    var last = false
    var description = ""
    var name = ""
    var maximum = 0
    var order = 0
}

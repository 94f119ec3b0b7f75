/*
 * One row of a networking conversation: it holds either message text and time or a participant's
 * name, company and country, and type is one of the four constants below, MESSAGE by default.
 */
package tri.gcon.fecava2022.Objects

open class NetworkingMessage(
    var type: Int = MESSAGE,
    var text: String = "",
    var time: String = "",
    var id: Int = 0,
    var firstname: String = "",
    var participation: String = "",
    var surname: String = "",
    var company: String = "",
    var country: String = ""
) {
    companion object {
        const val INCOME = 0
        const val OUTCOME = 1
        const val MESSAGE = 2
        const val PARTICIPANT = 3
    }
}

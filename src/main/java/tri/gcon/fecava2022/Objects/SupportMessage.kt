package tri.gcon.fecava2022.Objects

/** type: 1 the user's own message, 0 one from the organizers. */
open class SupportMessage(
    var id: String? = null,
    var text: String = "",
    var time: String = "",
    var type: Int = 0,
    var sender_id: String = "",
    var timeStamp: String = ""
)

/*
 * A poster with its topic, tags and authors; tags and authors start as empty mutable lists, and id
 * starts as null.
 */
package tri.gcon.fecava2022.Objects

open class Poster(
    var id: Int? = null,
    var name: String = "",
    var abstractum: String = "",
    var order: Int = 0,
    var topic_id: Int = 0,
    var topic: Topic? = null,
    var primaryTag: Tag? = null,
    var tags: MutableList<Tag> = ArrayList(),
    var authors: MutableList<Participant> = ArrayList()
)

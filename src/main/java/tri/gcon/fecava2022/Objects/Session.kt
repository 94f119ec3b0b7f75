/*
 * A session on one day; hall() queries the default Realm on every call for the Hall whose id is
 * hall_id, and gives null if there is none.
 */
package tri.gcon.fecava2022.Objects

import io.realm.Realm

open class Session(var id: Int = 0, var name: String = "", var day: String = "", var hall_id: Int = 0) {
    fun hall(): Hall? = Realm.getDefaultInstance().where(Hall::class.java).equalTo("id", hall_id).findFirst()
}

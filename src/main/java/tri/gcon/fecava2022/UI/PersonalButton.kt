/*
 * A toggle for the personal programme: each click runs one Realm transaction that deletes or
 * creates the Personal entry. It then flips the local on flag and redraws the button through the
 * shared showButton.
 */
package tri.gcon.fecava2022.UI

import android.content.Context

import androidx.appcompat.widget.AppCompatTextView

import io.realm.Realm

import tri.gcon.fecava2022.Objects.Personal
import tri.gcon.fecava2022.Objects.Poster
import tri.gcon.fecava2022.Objects.Presentation
import tri.gcon.fecava2022.R

enum class PersonalType { POSTER, PRESENTATION }

/**
 * Adds the poster or presentation to the personal programme (a Personal in Realm), or removes it;
 * shows which.
 */
class PersonalButton(context: Context, type: PersonalType, id: Int, private var on: Boolean) : AppCompatTextView(context) {
    init {
        show()
        setOnClickListener {
            Realm.getDefaultInstance().executeTransaction { realm ->
                // "poster" or "presentation": Personal's field for this type
                val field = type.name.lowercase()
                if (on)
                    // Deletes every Personal whose poster or presentation has this id, so
                    // duplicate entries go too.
                    realm.where(Personal::class.java).equalTo("$field.id", id).findAll().deleteAllFromRealm()
                else
                    realm.copyToRealm(Personal().apply {
                        if (type == PersonalType.POSTER) poster = realm.where(Poster::class.java).equalTo("id", id).findFirst()
                        else presentation = realm.where(Presentation::class.java).equalTo("id", id).findFirst()
                    })
            }
            // The label follows this flag, not a fresh query of Realm.
            on = !on
            show()
        }
    }

    private fun show() = showButton(context.getString(if (on) R.string.personal_remove else R.string.personal_add),
        if (on) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off, on)
}

/*
 * Checks the first run end to end: startApp registers a user and downloads the conference, then
 * the stored data and the second language are checked. Home's visible texts are printed, and its
 * window is drawn to target/home.png.
 */
package tri.gcon.fecava2022

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Poster
import tri.gcon.fecava2022.Objects.Presentation
import java.io.File

/** The start command of the README runs this test: the first start, and Home printed and drawn. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {

    @Test
    fun firstStartRegistersAndDownloadsTheConference() {
        val home = startApp()
        assertTrue(gConApp.settings.getUser()!!.anonymouse!!)
        val db = Realm.getDefaultInstance()
        // Presentation 2 ties the pieces together: its session's hall, its tag order and a
        // poster's topic must all have been stored and linked.
        val presentation = db.where(Presentation::class.java).equalTo("id", 2).findFirst()!!
        assertEquals("Hall A", presentation.session!!.hall()!!.name)
        assertEquals(listOf("Cardiology", "Nutrition"), presentation.tags.map { it.slug })
        assertTrue(db.where(Poster::class.java).findFirst()!!.topic != null)
        assertEquals("Deutsch", gConApp.settings.language2)

        val root = home.window.decorView
        texts(root).forEach { println(it) }
        // NATIVE graphics mode lets the decor view draw real pixels into this bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Collects the text of visible TextViews depth first; a hidden group hides all of its
     * children's text.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

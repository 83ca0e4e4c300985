package com.privinor.app

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every string, drawable and font id of the hand-written R classes opens from the compiled table. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyStringDrawableAndFontOpens() {
        val app = RuntimeEnvironment.getApplication()
        fun ids(type: Class<*>) = type.declaredFields.map { it.getInt(null) }
        for (r in listOf(R::class.java, com.privinor.core.R::class.java)) {
            for (type in r.declaredClasses) when (type.simpleName) {
                "string" -> ids(type).forEach { assertNotNull(app.getString(it)) }
                "drawable" -> ids(type).forEach { assertNotNull(ContextCompat.getDrawable(app, it)) }
                "font" -> ids(type).forEach { assertNotNull(ResourcesCompat.getFont(app, it)) }
            }
        }
    }
}

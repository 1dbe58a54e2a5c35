/*
 * Checks how AdTemplates.getTemplate picks a template by its third argument. Type 4 has its own
 * template, and 2, 3, 5 and 16 share one. Type 15 differs from both, and every other number tested
 * gets the default layout.
 */
package com.lorradex.adtemplate

import com.lorradex.model.TemplateContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdTemplatesTest {
    private val templates = AdTemplates()
    /**
     * The context and the middle number are fixed here; typeWithItsOwnTemplate shows that they do
     * not change the result.
     */
    private fun template(type: Int) = templates.getTemplate(TemplateContext(), 0, type)

    @Test
    fun typeWithItsOwnTemplate() {
        // Type 4 alone is the horizontal row in strict JSON, with quoted keys.
        val row = template(4)
        assertTrue(row.contains("\"main_template\""))
        assertNotEquals(template(2), row)
        assertNotEquals(template(99), row)
        // Only the last number picks the template.
        assertEquals(row, templates.getTemplate(null, 7, 4))
    }

    @Test
    fun sharedTemplateServesEachOfItsTypes() {
        val card = template(2)
        // Each type is compared with type 2's string, so all four share one template.
        listOf(3, 5, 16).forEach { assertEquals(card, template(it)) }
        assertNotEquals(template(15), card)
    }

    @Test
    fun unknownTypesGetTheDefaultLayout() {
        val default = template(99)
        // Zero, a negative number, a gap between known types and a large value all fall to the
        // default.
        listOf(0, -1, 6, 1000).forEach { assertEquals(default, template(it)) }
        listOf(2, 4, 15).forEach { assertNotEquals(template(it), default) }
        assertTrue(default.contains("convertViewShowPlayButtonFrame_0e525b"))
    }
}

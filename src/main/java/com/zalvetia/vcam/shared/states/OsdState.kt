/*
 * Declares the on-screen-display settings a state holder must expose: label text and its
 * management, the display position, foreground and background colours per display type, and
 * per-field enable flags. Its enums name the allowed fields, types, positions and colours.
 */
package com.zalvetia.vcam.shared.states

interface OsdState {

    enum class Field { Date, Distance, Time }
    enum class Type { DateDistance, Text }
    enum class Position { TOP, BOTTOM, NONE }
    enum class Color { Black, White, Yellow, Green, Red, Grey, Transparent }

    fun getCurrOsdContent(): String

    fun getOsdLabelsContent(content: Array<String>, count: IntArray): Int

    fun applyOsdLabel(content: String)

    fun resetOsdLabel()

    fun deleteOsdlable(content: String)

    fun addOsdlable(content: String)

    fun editOsdlable(src: String, dest: String)

    fun getPosition(): Position

    fun setPosition(position: Position)

    fun setColor(type: Type, color: Color, foreground: Boolean)

    fun getColor(type: Type, foreground: Boolean): Color?

    fun isEnabled(field: Field): Boolean

    fun setEnabled(field: Field, enable: Boolean)
}

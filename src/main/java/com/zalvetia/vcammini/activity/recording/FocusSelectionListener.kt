/*
 * When the box gains focus, its cursor moves to index 1, so the box's text must be at least one
 * character long. Losing focus changes nothing.
 */
package com.zalvetia.vcammini.activity.recording

import android.view.View
import android.widget.EditText

/**
 * 输入框获取焦点时将光标移到位置 1
 */
class FocusSelectionListener(private val box: EditText) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            box.setSelection(1)
        }
    }
}

package com.solsanor.app.ui

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var button: ConnectButtonView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 96, 48, 48)
            setBackgroundColor(0xFFFFFFFF.toInt())
        }
        setContentView(column)

        button = ConnectButtonView(this).apply {
            layoutParams = LinearLayout.LayoutParams(600, 600)
        }
        column.addView(button)
    }
}

package com.tordavo.calltracker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.tordavo.calltracker.stubs.PhoneBook
import com.tordavo.calltracker.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the app on a phone whose call log is a CSV file (-Dcalls=..., default stubs/calls.csv),
 * opened on MainActivity's tab -Dtab=1..4 (default Analytics). Prints the texts on screen and writes
 * target/start.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class Start {
    @Test fun start() {
        val csv = File(System.getProperty("calls").orEmpty().ifEmpty { PhoneBook.SAMPLE })
        println("CallSync: ${Host.phone().load(csv)} calls in the call log from $csv")
        val intent = Intent(Host.app, MainActivity::class.java)
        System.getProperty("tab").orEmpty().toIntOrNull()?.let { intent.putExtra("tab", it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        Host.settle()
        val root = controller.get().window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        Host.views(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .forEach { println((it as TextView).text) }
        val png = File("target/start.png")
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("CallSync: screen written to $png")
    }
}

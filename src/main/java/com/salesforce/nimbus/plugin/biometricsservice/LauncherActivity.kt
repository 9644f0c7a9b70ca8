/*
 * Runs a block that needs an activity from code holding only a Context: launch stores the block
 * and starts this activity, which takes and runs it with itself, and dismiss finishes whichever
 * instance is current.
 */
package com.salesforce.nimbus.plugin.biometricsservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Hosts UI that needs an activity (the biometric prompt): runs the launched block with itself. */
class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val block = pending
        // Clearing the block first means a recreated activity finds none and finishes, so a block
        // runs at most once.
        pending = null
        if (block == null) {
            finish()
            return
        }
        current = this
        block(this)
    }

    override fun onDestroy() {
        // Compares identity so an older instance's destruction can't clear a newer one.
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        @Volatile
        private var pending: ((AppCompatActivity) -> Unit)? = null

        @Volatile
        private var current: LauncherActivity? = null

        fun launch(context: Context, block: (AppCompatActivity) -> Unit) {
            pending = block
            val intent = Intent(context, LauncherActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Finishes the launched activity, if one is showing. */
        fun dismiss() {
            current?.let { it.runOnUiThread { it.finish() } }
            current = null
        }
    }
}

/*
 * Only inflates the dispute list layout; it wires no views and loads no data.
 */
package com.galrelix.bigo.dispute

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.galrelix.pprecharge.olive.R

class DisputeListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dispute_list)
    }
}

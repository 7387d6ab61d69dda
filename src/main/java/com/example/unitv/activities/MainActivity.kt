/*
 * Lists the stream names cached at the last login, in cached order; without a cache file the list
 * is empty, and nothing is fetched here.
 */
package com.example.unitv.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.example.unitv.R
import com.example.unitv.utils.CacheManager

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val names = CacheManager.loadStreams(this).orEmpty().map { it.name }
        findViewById<ListView>(R.id.streamList).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }
}

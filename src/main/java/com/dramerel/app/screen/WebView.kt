/*
 * Plays an embedded YouTube video whose id is read from the stored "how_to_play" preference,
 * inside an AdvancedWebView; the back button finishes the activity.
 */
package com.dramerel.app.screen

import android.os.Bundle
import android.widget.ImageView
import com.dramerel.app.Common
import com.dramerel.app.R
import im.delight.android.webview.AdvancedWebView

class WebView : BaseActivity() {
    lateinit var cmn: Common


    lateinit var backBt:ImageView
    lateinit var webView: AdvancedWebView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_web_view)

        backBt=findViewById(R.id.backBt)
        backBt.setOnClickListener {
            finish()
        }

        webView=findViewById(R.id.webView)
        cmn= Common(this)

        // With no stored id, the bare embed path is loaded with nothing appended.
        var link="https://www.youtube.com/embed/"+cmn.getPreference().getString("how_to_play","")
        webView.loadUrl(link)


    }
}

/*
 * Full-screen launch screen that reads the app's version name, shows it as "V.<name>" with a
 * loading note, and hands off straight away to IntroActivity. finish() only marks the activity to
 * close, so onCreate still fills in the labels after startIntro.
 */
package com.apps.total.clesystem.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.apps.total.clesystem.R

class SplashScreen : Activity() {
    private var tVersion: TextView? = null
    private var tInfo: TextView? = null
    var versionName: String = ""
    var versionCode = 0

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fullscreen flag is set before setContentView, so the layout is shown without the
        // status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.splashscreen)

        val pm = packageManager
        // If the package lookup fails, versionName stays empty and the label reads "V.".
        try {
            val pInfo = pm.getPackageInfo(packageName, 0)
            versionName = pInfo.versionName
            versionCode = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }
        startIntro()
        tInfo = findViewById<TextView>(R.id.tInfo)
        tInfo?.text = "Load All Required Component"
        tVersion = findViewById<TextView>(R.id.tVersion)
        tVersion?.text = "V.$versionName"
    }

    /**
     * The back key is ignored on this screen.
     */
    override fun onBackPressed() {
        // do nothing
    }

    private fun startIntro() {
        startActivity(Intent(this, IntroActivity::class.java))
        finish()
    }

    companion object {

        private const val splashInterval = 2000
    }

}

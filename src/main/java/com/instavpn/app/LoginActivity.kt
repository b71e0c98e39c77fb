/*
 * Shows the login form and, when the login button is clicked, saves the typed credentials into
 * profile 1 and opens MainActivity. The profile is read first, so fields not set here, such as
 * network, keep their stored values, and a missing profile starts from defaults. The device id
 * falls back to an empty id when Settings returns null. The activity finishes so that back does
 * not return to it.
 */
package com.instavpn.app

import ai.tp.lite.MainActivity
import ai.tp.lite.R
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager

class LoginActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.login)
		findViewById<Button>(R.id.btnLogin).setOnClickListener {
			val profile = ProfileManager.getProfile(1L) ?: Profile()
			profile.id = 1L
			profile.username = findViewById<EditText>(R.id.username).text.toString()
			profile.password = findViewById<EditText>(R.id.password).text.toString()
			profile.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
			profile.checkUrl = getString(R.string.check_url)
			profile.expiryUrl = getString(R.string.expiry_url)
			ProfileManager.updateProfile(profile)
			startActivity(Intent(this, MainActivity::class.java))
			finish()
		}
	}
}

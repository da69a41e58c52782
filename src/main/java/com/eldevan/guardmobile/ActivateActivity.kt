/*
 * Licence activation screen, opened by MainActivity whenever the licence is not usable. The key
 * from keyInput goes to LicenseManager.activate; on success the screen closes back to the home
 * screen, otherwise activateHint tells why.
 */
package com.eldevan.guardmobile

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.eldevan.guardmobile.databinding.ActivityActivateBinding

class ActivateActivity : AppCompatActivity() {

    private lateinit var binding: ActivityActivateBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.activateBtn.setOnClickListener { activate() }
    }

    private fun activate() {
        binding.activateBtn.isEnabled = false
        binding.activateHint.text = "正在激活…"
        LicenseManager.activate(this, binding.keyInput.text.toString()) { ok, message ->
            binding.activateBtn.isEnabled = true
            binding.activateHint.text = message
            if (ok) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}

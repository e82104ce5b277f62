/*
 * Turns an incoming deep-link URI into a launch of MainActivity and then finishes itself without
 * further interaction. A link that carries an id query parameter is wrapped in a FirebaseMessage
 * and passed through formatFiremsg onto the intent. Any other link, or no link, opens MainActivity
 * plainly.
 */
package com.lanrivio.memberapp.features.common

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.service.MyFCMService.Companion.formatFiremsg
import com.lanrivio.memberapp.service.MyFCMService.FirebaseMessage

class ParseDeepLinkActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parse_deep_link)

        val url : Uri? = intent.data
        if( url == null ) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }

        url?.let {
            // For example, ?id=abc puts "abc" into the message. A bare ?id= with no value also
            // takes this branch, because only the parameter name is checked.
            if( url.queryParameterNames.contains("id") ) {
                val intent = Intent(this, MainActivity::class.java)

                val fbMessage = FirebaseMessage("", "", "", "4", url.getQueryParameter("id"))
                formatFiremsg(intent, fbMessage)
                startActivity(intent)
            } else {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
        }
        finish()
    }
}

/*
 * Launcher entry point that opens LoginActivity and then closes itself.
 */
package shop.robinsonai.cryptoconnect

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import shop.robinsonai.cryptoconnect.ui.LoginActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing here takes this screen out of the back stack, so Back from login does not
        // return to it.
        finish()
    }
}

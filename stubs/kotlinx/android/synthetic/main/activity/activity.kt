// Stand-in for the Kotlin Android Extensions views of layout activity.
package kotlinx.android.synthetic.main.activity

import ai.tp.lite.R
import android.app.Activity
import android.widget.RadioButton

val Activity.radioEtisalat: RadioButton get() = findViewById(R.id.radioEtisalat)
val Activity.radioDU: RadioButton get() = findViewById(R.id.radioDU)

/*
 * Shows one analytics event whose data comes entirely from the launching Intent's extras: name,
 * timestamp, parameter count, an optional cache attempt id and a Bundle of parameters. onCreate
 * inflates the layout, binds the views, sets up the toolbar and then fills the views. Each
 * parameter becomes an inflated row appended to a container, in key order.
 */
package adsmanager.core.debug

import adsmanager.core.R

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Activity that shows the details of an analytics event, including all parameters
 */
class AnalyticsEventDetailsActivity : AppCompatActivity() {

    /**
     * These are assigned in setupViews, which onCreate calls before loadEventData; reading any of
     * them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var eventNameValue: TextView
    private lateinit var parameterCountValue: TextView
    private lateinit var timestampValue: TextView
    private lateinit var cacheAttemptIdValue: TextView
    private lateinit var parametersContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics_event_details)

        setupViews()
        setupToolbar()
        loadEventData()
    }

    private fun setupViews() {
        toolbar = findViewById(R.id.toolbar)
        eventNameValue = findViewById(R.id.event_name_value)
        parameterCountValue = findViewById(R.id.parameter_count_value)
        timestampValue = findViewById(R.id.timestamp_value)
        cacheAttemptIdValue = findViewById(R.id.cache_attempt_id_value)
        parametersContainer = findViewById(R.id.parameters_container)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "Event Details"
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button and closes this screen; returning true
        // marks the navigation as handled.
        onBackPressed()
        return true
    }

    private fun loadEventData() {
        // Missing extras fall back to "Unknown Event" for the name and 0 for the timestamp and
        // count, so an Intent without extras still renders.
        val eventName = intent.getStringExtra("event_name") ?: "Unknown Event"
        val eventTimestamp = intent.getLongExtra("event_timestamp", 0L)
        // The shown count is taken from this extra rather than counted from the Bundle, so it can
        // differ from the number of rows added below.
        val parameterCount = intent.getIntExtra("parameter_count", 0)
        val cacheAttemptId = intent.getStringExtra("cache_attempt_id")
        val parametersBundle = intent.getBundleExtra("parameters")

        eventNameValue.text = eventName
        parameterCountValue.text = parameterCount.toString()

        // Format timestamp
        val dateFormatter = SimpleDateFormat("dd MMM yyyy 'at' HH:mm:ss 'GMT'Z", Locale.getDefault())
        // The pattern prints the literal GMT followed by the numeric offset, for example GMT+0100;
        // a missing timestamp of 0L shows the epoch start in the device's time zone.
        timestampValue.text = dateFormatter.format(Date(eventTimestamp))

        // Show cache attempt ID if available
        if (cacheAttemptId != null) {
            cacheAttemptIdValue.text = cacheAttemptId
        } else {
            // Without an id the whole row is hidden rather than left blank; the ?. skips this if
            // the layout has no such row.
            findViewById<LinearLayout>(R.id.cache_attempt_id_row)?.visibility = View.GONE
        }

        // Load parameters
        loadParameters(parametersBundle)
    }

    private fun loadParameters(parametersBundle: Bundle?) {
        // A null Bundle adds no rows and leaves the container empty.
        parametersBundle?.let { bundle ->
            val sortedKeys = bundle.keySet().sorted()

            for (key in sortedKeys) {
                // The generic get accepts any stored type; a null value becomes the text "null"
                // through toString.
                val value = bundle.get(key)
                addParameterItem(key, value.toString())
            }
        }
    }

    private fun addParameterItem(key: String, value: String) {
        val inflater = layoutInflater
        // attachToRoot is false so the container's layout params apply, and the row is added once,
        // explicitly, below.
        val parameterView = inflater.inflate(R.layout.analytics_parameter_item, parametersContainer, false)

        val keyTextView = parameterView.findViewById<TextView>(R.id.parameter_key)
        val valueTextView = parameterView.findViewById<TextView>(R.id.parameter_value)

        keyTextView.text = key
        valueTextView.text = value

        // Rows are appended in call order, so they appear sorted by key.
        parametersContainer.addView(parameterView)
    }
}

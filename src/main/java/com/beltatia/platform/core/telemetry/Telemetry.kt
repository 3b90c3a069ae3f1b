package com.beltatia.platform.core.telemetry

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory histograms. Each observation goes to the series of its histogram and tag set: count,
 * sum and one count per bucket (bucket i holds values <= bounds[i], the last one the rest).
 */
object Telemetry {
    private val DEFAULT_BOUNDS = listOf(0.0, 5.0, 10.0, 25.0, 50.0, 75.0, 100.0, 250.0, 500.0, 750.0, 1000.0, 2500.0, 5000.0, 7500.0, 10000.0)

    class Series(size: Int) {
        val bucketCounts = LongArray(size)
        var count = 0L
        var sum = 0.0
    }

    /** The bounds of each histogram, by name. */
    private val histograms = ConcurrentHashMap<String, List<Double>>()
    private val series = ConcurrentHashMap<String, ConcurrentHashMap<Map<String, String>, Series>>()

    /**
     * A histogram keeps the bounds it was first created with. Description and unit are for an
     * exporter; there is none, so they are not kept.
     */
    @JvmStatic
    fun createHistogram(name: String, description: String, unit: String, bounds: List<Double> = DEFAULT_BOUNDS) {
        histograms.putIfAbsent(name, bounds.sorted())
    }

    /**
     * An unknown name is created with the default bounds. The tags are copied.
     */
    @JvmStatic
    fun observeHistogram(name: String, value: Double, tags: Map<String, String>) {
        createHistogram(name, "", "")
        val bounds = histograms.getValue(name)
        val s = series.getOrPut(name) { ConcurrentHashMap() }.getOrPut(HashMap(tags)) { Series(bounds.size + 1) }
        synchronized(s) {
            val i = bounds.indexOfFirst { value <= it }
            s.bucketCounts[if (i < 0) bounds.size else i]++
            s.count++
            s.sum += value
        }
    }

    /**
     * The series of a histogram, by tag set.
     */
    @JvmStatic
    fun getSeries(name: String): Map<Map<String, String>, Series> = series[name].orEmpty()
}

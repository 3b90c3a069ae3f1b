/*
 * Holds per-session ad state and builds a SessionInfo snapshot from tracker data, the current user
 * type and the segmentation tags. Replacing the user type provider or the tag set posts
 * CadsConfigForceReload on the event bus, but only when the value actually differs. Show counts
 * and the last view request are kept per ad type, in maps created with withDefaultMutable. The
 * days-active figure comes from parsing the tracker's activation date, and any date that cannot be
 * parsed falls back to the current time.
 */
package com.brirarix.libs.ads.core

import android.content.Context

import com.brirarix.ads.AnalyticsTracker
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.events.CadsConfigForceReload
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.events.ViewEventContext
import com.brirarix.libs.ads.core.domain.session.LastViewRequest
import com.brirarix.libs.ads.core.domain.session.SessionInfo
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.session.ShownInformation
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.concurrent.TimeUnit

@Suppress("TooManyFunctions")
internal class Session(
    private val context: Context,
    private val timer: Timer,
    private var userTypeProvider: UserTypeProvider,
    private var customSegmentationTags: Set<String>,
    var extraInfo: Map<String, Any>,
    private val eventBus: EventBus,
    private val tracker: AnalyticsTracker
) : SessionService {

    override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {
        // The resolved user types are compared, not the provider objects, so a new provider that
        // yields the same type posts no reload. The provider is replaced either way.
        if (this.userTypeProvider.get() != userTypeProvider.get()) {
            eventBus.onNext(CadsConfigForceReload())
        }
        this.userTypeProvider = userTypeProvider
    }

    override fun updateCustomSegmentationTags(tags: Set<String>) {
        // Set equality ignores order, so an equal set with different ordering posts no reload.
        if (this.customSegmentationTags != tags) {
            eventBus.onNext(CadsConfigForceReload())
        }
        this.customSegmentationTags = tags
    }

    private var showsForInformation: MutableMap<AdType, ShownInformation> = mutableMapOf()
        .withDefaultMutable { ShownInformation(it) }

    private var lastViewRequestByAdType: MutableMap<AdType, LastViewRequest> = mutableMapOf()
        .withDefaultMutable { LastViewRequest(it) }

    override fun get(): SessionInfo =

        tracker.let {
            val firstInstallId = it.firstInstallId(context)
            val activationDate = it.activationDate(context)
            // An unparsable activation date yields 0 days active, because parseDate falls back to
            // now.
            val daysActive = getDaysActive(activationDate)
            val firstRun = it.firstRun(context)
            // The Long session count is narrowed with toInt, which keeps only the low 32 bits.
            val sessionCount = it.sessionCount(context).toInt()

            SessionInfo(
                installId = firstInstallId,
                activationTimestamp = activationDate,
                daysActive = daysActive,
                firstRun = firstRun,
                s2sBaseUrl = "X-X-X-X",
                sessionCount = sessionCount,
                userType = userTypeProvider.get(),
                customSegmentationTags = getCustomSegmentationTags(),
                showsForInformation = showsForInformation,
                lastViewRequests = lastViewRequestByAdType,
                extraInfo = extraInfo
            )
        }

    private fun getDaysActive(activationDateString: String): Int {
        val now = Date()
        val activation = parseDate(activationDateString)

        // abs makes a future activation date count the same as a past one. For example, an
        // activation 53 hours ago converts to 2 days, because the division truncates.
        val diff = Math.abs(now.time - activation.time)
        val daysActive = String.format(Locale.US, "%d", TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS))
        return Integer.valueOf(daysActive)
    }

    private fun parseDate(date: String): Date {
        var parsed: Date?
        try {
            // The date is read as midnight UTC. A string that does not start with a yyyy-MM-dd
            // date throws ParseException, and the catch block then substitutes now.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            simpleDateFormat.timeZone = SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC")
            parsed = simpleDateFormat.parse(date)

            // Kotlin treats the result of parse as nullable, so a null result also falls back to
            // now.
            if (parsed == null) {
                parsed = Date()
            }
        } catch (e: ParseException) {
            parsed = Date()
        }

        return parsed
    }

    private fun getCustomSegmentationTags(): Set<String> {
        val userType = userTypeProvider.get()
        return when {
            // The user type's tracking value is added only when the type is valid and no
            // UserType's tracking value is already among the tags. For example, tags {a} with a
            // valid type T become {a, T's value}, while tags that already hold any type's value
            // are returned unchanged.
            userType != UserType.INVALID_USER_TYPE &&
                    UserType.values().find { customSegmentationTags.contains(it.toTrackingValue()) } == null ->
                customSegmentationTags + userType.toTrackingValue()
            else -> customSegmentationTags
        }
    }

    override fun saveShowForAdType(adType: AdType) {
        // A missing entry starts from zero shows. Each call replaces the entry with the count
        // incremented by one and the timer's current time.
        val currentShowsInformation = showsForInformation[adType] ?: ShownInformation(adType, 0, 0L)
        showsForInformation[adType] = ShownInformation(
            adType,
            currentShowsInformation.shows + 1,
            timer.currentTimeMillis()
        )
    }

    override fun updateLastViewRequestForAdType(
        adType: AdType,
        viewEventContext: ViewEventContext,
        timeStamp: Long
    ) {
        with(lastViewRequestByAdType) {
            // Only the latest request per ad type is kept, so any earlier request is overwritten.
            this[adType] = LastViewRequest(adType, timeStamp, viewEventContext)
        }
    }
}

/*
 * Decides whether the screen of a known short-video app or browser shows a short-form video page,
 * and returns a DetectionResult with a site key and confidence, or null. detect first flattens the
 * given accessibility roots and event hints breadth-first into one NodeSnapshot. Native apps are
 * mapped by package to one site and then checked by URL, screen heuristics and a per-site score.
 * Browsers go through detectBrowser, an ordered chain of address-bar URL, exclusion, typed-URL
 * cache, domain and visible-screen checks. Four ConcurrentHashMap caches keyed by package name
 * hold browser context between calls, timed by a monotonic millisecond clock. Remembering a target
 * URL drops the excluded-page entry, and remembering an exclusion drops the other three entries.
 */
package kr.co.rallelix.app.accessibility

import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kr.co.rallelix.app.util.AppLog

/**
 * A singleton, so every caller in the process shares the same per-package browser caches declared
 * at the bottom of the object.
 */
object DetectionEngine {
    /**
     * Upper bound on nodes visited per snapshot. Once it is reached, any nodes still queued are
     * dropped without being read.
     */
    private const val MAX_NODES = 720
    /**
     * Pass mark for scoreForSite on native apps. For example, a YouTube screen whose only signal
     * is a reel_player id scores 70, and 70 >= 60 is reported with confidence 70.
     */
    private const val NATIVE_MIN_SCORE = 60
    /**
     * Pass mark for strictBrowserScore when a browser shows, or recently showed, a supported
     * domain whose page is not itself a target URL.
     */
    private const val BROWSER_STRICT_MIN_SCORE = 80
    private const val BROWSER_AMBIGUOUS_RECHECK_SCORE = 40
    /**
     * Window of 45,000 ms in which browserDomainCache is reused when no supported domain is
     * visible in the address bar. Every successful reuse restarts the window.
     */
    private const val BROWSER_CACHE_MILLIS = 45_000L
    /**
     * A typed or seen target URL keeps a browser blocked for 5 * 60_000 = 300,000 ms from the
     * moment it was remembered, unless the user navigates away.
     */
    private const val BROWSER_TYPED_URL_CACHE_MILLIS = 5 * 60_000L
    /**
     * An excluded portal page or list screen suppresses detection for 300,000 ms while the address
     * bar cannot be read.
     */
    private const val BROWSER_EXCLUDED_PAGE_CACHE_MILLIS = 5 * 60_000L

    // 검색/기사/뉴스/홈 등 일반 포털 페이지 경로는 차단 대상에서 제외한다.
    private val excludedBrowserPathTokens = listOf(
        "/news", "/article", "/view", "/search", "/blog", "/cafe",
        "/board", "/post", "/main", "/shopping", "/sports", "/entertain",
        "/ranking", "/rank", "/weather", "/finance", "/stock", "/map", "/dictionary", "", "",
        "/watch"
    )

    /**
     * In isLikelyArticleOrRecommendationList, any one of these phrases in the text marks the
     * screen as a list, provided no direct player id is present.
     */
    private val recommendationTextTokens = listOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    )

    /**
     * Substrings matched against the concatenated view ids. Together with repeated card text, they
     * identify article or recommendation lists rather than a player.
     */
    private val listLikeIdTokens = listOf(
        "thumbnail", "thumb", "card", "recommend", "related", "grid", "list",
        "news_list", "article_list", "feed_list"
    )

    /**
     * Player view id substrings. Their presence vetoes list classification, and they add 40 points
     * in strictBrowserScore.
     */
    private val directPlayerIdTokens = listOf(
        "reel_watch", "reel_player", "reels_player", "shorts_player", "shorts_video",
        "shortform_player", "short_form_player", "clip_player", "clip_viewer", "clip_video",
        "player_view", "video_player"
    )

    // 패키지별 기본 감지 대상.
    private val appPackageToSite = mapOf(
        "com.google.android.youtube" to "youtube_shorts",
        "com.instagram.android" to "instagram_reels",
        "" to "tiktok",
        "com.ss.android.ugc.trill" to "tiktok",
        "com.nhn.android.search" to "naver_clip",
        "" to "kakao_shortform",
        "net.daum.android.daum" to "kakao_shortform",
        "com.daum.android.daum" to "kakao_shortform",
        "com.nate.android.portalmini" to "nate_shortform"
    )

    /**
     * Exact browser package names. isBrowserPackage also accepts any package starting with the
     * Samsung browser or Whale prefix.
     */
    private val browserPackages = setOf(
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.chrome.canary",
        "com.sec.android.app.sbrowser",
        "com.sec.android.app.sbrowser.beta",
        "",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "com.naver.whale",
        "com.brave.browser",
        "com.opera.browser",
        "com.opera.mini.native"
    )

    /**
     * Substring gate in collectUrlCandidate. A value containing none of these never becomes a URL
     * candidate, though it can still be kept as an address-field value.
     */
    private val knownDomains = listOf(
        "youtube.com", "", "instagram.com", "tiktok.com",
        "naver.com", "", "daum.net", ""
    )

    /**
     * A null name becomes empty. The result is true for any package mapped to a site or recognized
     * as a browser.
     */
    fun isTargetPackage(packageName: String?): Boolean {
        val safePackageName = packageName.orEmpty()
        return safePackageName in appPackageToSite || isBrowserPackage(safePackageName)
    }

    /**
     * Single-root form of detect, with no event hints.
     */
    fun detect(packageName: String?, root: AccessibilityNodeInfo?): DetectionResult? {
        return detect(packageName, listOf(root), emptyList())
    }

    /**
     * Main entry point. A null root in roots is skipped, and eventHints are added to the text and
     * URL candidates before any node is read.
     */
    fun detect(
        packageName: String?,
        roots: List<AccessibilityNodeInfo?>,
        eventHints: List<CharSequence?> = emptyList()
    ): DetectionResult? {
        val actualPackageName = packageName.orEmpty()
        // Rejects a null or blank package before any tree traversal.
        if (actualPackageName.isBlank()) {
            return null
        }

        val snapshot = snapshot(actualPackageName, roots, eventHints)
        // Gives up only when no node was read and the hints produced no text. Hint text alone is
        // enough to go on.
        if (snapshot.visitedNodes == 0 && snapshot.text.isBlank()) {
            return null
        }

        // Browsers never reach the native per-package scoring below.
        if (isBrowserPackage(actualPackageName)) {
            return detectBrowser(actualPackageName, snapshot)
        }

        // Packages outside appPackageToSite return null here, even if isTargetPackage accepted
        // them.
        val siteKey = appPackageToSite[actualPackageName] ?: return null
        if (actualPackageName == "") {
            // In this branch, a URL for the package's own site gives 100. Without one, the screen
            // must show shortform evidence and must not be recognized as the chat main screen.
            // There is no generic score fallback.
            val directPageKey = snapshot.urlCandidates.asSequence()
                .mapNotNull(::siteFromUrl)
                .firstOrNull { it == siteKey }
            if (directPageKey != null) {
                return DetectionResult(siteKey = directPageKey, sourcePackage = actualPackageName, confidence = 100)
            }
            // Confidence 85 requires both checks. A short-video surface that also looks like the
            // chat list or its bottom navigation is not reported.
            if (hasKakaoDirectShortformEvidence(snapshot) && !isKakaoTalkMainScreen(snapshot)) {
                return DetectionResult(siteKey = siteKey, sourcePackage = actualPackageName, confidence = 85)
            }
            return null
        }

        // Only a URL candidate that maps to this package's own site counts. A visible link to a
        // different supported site is ignored.
        val directPageKey = snapshot.urlCandidates.asSequence()
            .mapNotNull(::siteFromUrl)
            .firstOrNull { it == siteKey }
        if (directPageKey != null) {
            return DetectionResult(siteKey = directPageKey, sourcePackage = actualPackageName, confidence = 100)
        }

        // 인스타그램 메인/피드 화면도 차단한다.
        if (actualPackageName == "com.instagram.android" && isInstagramMainOrFeed(snapshot)) {
            // Instagram screens are reported at 80 whenever isInstagramMainOrFeed matches, which
            // needs no player at all.
            return DetectionResult(siteKey = siteKey, sourcePackage = actualPackageName, confidence = 80)
        }

        // Falls back to the per-site score. Confidence is capped at 100, so a sum such as 70 + 30
        // + 25 = 125 is reported as 100.
        val score = scoreForSite(siteKey, snapshot)
        return if (score >= NATIVE_MIN_SCORE) {
            DetectionResult(siteKey = siteKey, sourcePackage = actualPackageName, confidence = score.coerceAtMost(100))
        } else {
            null
        }
    }

    /**
     * Handles a single accessibility event from a browser. Its values are examined only if the
     * source node looks like an address field. Returns true when at least one supported target URL
     * was remembered.
     */
    fun rememberBrowserAddressEvent(
        packageName: String?,
        source: AccessibilityNodeInfo?,
        eventHints: List<CharSequence?>
    ): Boolean {
        val actualPackageName = packageName.orEmpty()
        if (!isBrowserPackage(actualPackageName)) {
            return false
        }

        val rawValues = mutableListOf<String>()
        // Event hints are collected first, followed by the source node's own text fields.
        eventHints.filterNotNull().mapTo(rawValues) { it.toString() }

        var addressField = false
        var addressFieldFocused = false
        // Reading node properties may throw. In that case the error is logged, and whatever was
        // set before the throw is still used below.
        try {
            if (source != null) {
                val viewId = source.viewIdResourceName.orEmpty()
                val className = source.className?.toString().orEmpty()
                addressField = isLikelyAddressField(viewId, className, source.isEditable)
                addressFieldFocused = addressField && source.isFocused
                rawValues += source.text?.toString().orEmpty()
                rawValues += source.contentDescription?.toString().orEmpty()
                rawValues += source.hintText?.toString().orEmpty()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    rawValues += source.stateDescription?.toString().orEmpty()
                }
            }
        } catch (throwable: Throwable) {
            AppLog.w("브라우저 주소 이벤트 읽기 건너뜀", throwable)
        }

        // Events from non-address nodes change no cache, even when their hints contain URLs.
        if (!addressField) {
            return false
        }

        var rememberedUrl = false
        rawValues.asSequence()
            .filter { it.isNotBlank() }
            .forEach { rawValue ->
                val normalizedRaw = rawValue.lowercase()
                // Every match in each value is examined. Each return@forEach below leaves only the
                // current match's lambda, so the loop moves on to the next match and later values.
                supportedUrlTokenRegex.findAll(normalizedRaw).forEach { match ->
                    val candidate = match.value
                    // A target page such as a Shorts or Reels URL refreshes all three positive
                    // caches for this package.
                    val siteKey = siteFromUrl(candidate)
                    if (siteKey != null) {
                        rememberDirectBrowserUrl(
                            packageName = actualPackageName,
                            siteKey = siteKey,
                            rawUrl = candidate
                        )
                        rememberedUrl = true
                        return@forEach
                    }
                    // Same-family but non-target URL. An excluded portal page records an
                    // exclusion, an unfocused root URL is ignored, and anything else wipes the
                    // package's context.
                    if (siteFamilyFromUrl(candidate) != null) {
                        if (isExcludedPortalContentUrl(candidate)) {
                            rememberExcludedBrowserUrl(actualPackageName, candidate, "address_excluded")
                            return@forEach
                        }

                        // 포커스되지 않은 주소창의 루트 URL은 무시하고, 그 외 같은 계열 URL이면 기존 context를 지운다.
                        val candidatePath = extractPath(normalizeUrl(candidate))
                        // Example: an unfocused bar showing youtube.com with path "/" leaves the
                        // earlier context in place. The same URL typed into a focused bar clears
                        // it.
                        if (candidatePath == "/" && !addressFieldFocused) {
                            return@forEach
                        }
                        clearBrowserUrlContext(actualPackageName)
                    }
                }

                // 지원 URL이 없는 외부 주소가 입력되면 이전 차단 context를 정리한다.
                if (looksLikeExternalAddress(rawValue)) {
                    // Clears context only when the whole raw value holds no supported URL token,
                    // so leaving for an unrelated site resets any earlier block.
                    if (supportedUrlTokenRegex.find(normalizedRaw) == null) {
                        clearBrowserUrlContext(actualPackageName)
                    }
                }
            }

        // Becomes true as soon as any target URL was remembered, even if a later value cleared the
        // context again.
        return rememberedUrl
    }

    /**
     * 차단 대상 URL 힌트가 있으면 직접 입력된 브라우저 URL로 기억한다.
     */
    internal fun rememberBrowserUrlHint(packageName: String, raw: String): Boolean {
        // Non-browser packages are ignored, and nothing is cached for them.
        if (!isBrowserPackage(packageName)) {
            return false
        }
        val normalized = raw.lowercase()
        // Only the first supported token in the lowercased text is considered. A first token that
        // is not a target page returns false, even if a later one would match.
        val matchedUrl = supportedUrlTokenRegex.find(normalized)?.value ?: return false
        val siteKey = siteFromUrl(matchedUrl) ?: return false
        rememberDirectBrowserUrl(packageName, siteKey, matchedUrl)
        return true
    }

    /**
     * 최근 직접 입력된 브라우저 주소의 사이트 키를 유효 시간 안에서만 반환한다.
     */
    internal fun cachedBrowserSiteKey(packageName: String): String? {
        // A stale entry is not evicted here. Example: 300,001 ms after remembering, the entry is
        // still stored, but null is returned.
        val cached = browserTypedUrlCache[packageName] ?: return null
        if (monotonicMillis() - cached.detectedAtMillis > BROWSER_TYPED_URL_CACHE_MILLIS) {
            return null
        }
        return cached.siteKey
    }

    /**
     * Writes the typed-URL, screen and domain caches with one shared timestamp and drops any
     * excluded-page entry. This lets the next detectBrowser call block immediately from the
     * typed-URL cache.
     */
    private fun rememberDirectBrowserUrl(packageName: String, siteKey: String, rawUrl: String) {
        val now = monotonicMillis()
        val normalizedUrl = normalizeUrl(rawUrl)
        browserExcludedPageCache.remove(packageName)
        browserTypedUrlCache[packageName] = BrowserTypedUrlEntry(
            siteKey = siteKey,
            normalizedUrl = normalizedUrl,
            detectedAtMillis = now
        )
        browserCache[packageName] = BrowserCacheEntry(siteKey = siteKey, detectedAtMillis = now)
        browserDomainCache[packageName] = BrowserDomainEntry(siteKey = siteKey, detectedAtMillis = now)
    }

    /**
     * Mirror of rememberDirectBrowserUrl. It removes all positive context and stores the page's
     * host and path, so detectBrowser stays quiet while the address is unreadable.
     */
    private fun rememberExcludedBrowserUrl(packageName: String, rawUrl: String, reason: String) {
        val normalizedUrl = normalizeUrl(rawUrl)
        val now = monotonicMillis()
        browserTypedUrlCache.remove(packageName)
        browserCache.remove(packageName)
        browserDomainCache.remove(packageName)
        browserExcludedPageCache[packageName] = BrowserExcludedPageEntry(
            normalizedUrl = normalizedUrl,
            host = extractHost(normalizedUrl),
            path = extractPath(normalizedUrl),
            reason = reason,
            detectedAtMillis = now
        )
    }

    /**
     * Same as rememberExcludedBrowserUrl for a screen with no known URL. Only the reason and the
     * time are meaningful.
     */
    private fun rememberExcludedBrowserScreen(packageName: String, reason: String) {
        val now = monotonicMillis()
        browserTypedUrlCache.remove(packageName)
        browserCache.remove(packageName)
        browserDomainCache.remove(packageName)
        browserExcludedPageCache[packageName] = BrowserExcludedPageEntry(
            normalizedUrl = "",
            host = "",
            path = "",
            reason = reason,
            detectedAtMillis = now
        )
    }

    /**
     * Expired entries are removed lazily on read. A missing or expired entry returns false.
     */
    private fun hasFreshExcludedBrowserPage(packageName: String): Boolean {
        val entry = browserExcludedPageCache[packageName] ?: return false
        if (monotonicMillis() - entry.detectedAtMillis > BROWSER_EXCLUDED_PAGE_CACHE_MILLIS) {
            browserExcludedPageCache.remove(packageName)
            return false
        }
        return true
    }

    /**
     * Removes all four caches for one package. Other packages are untouched.
     */
    private fun clearBrowserUrlContext(packageName: String) {
        browserTypedUrlCache.remove(packageName)
        browserCache.remove(packageName)
        browserDomainCache.remove(packageName)
        browserExcludedPageCache.remove(packageName)
    }

    /**
     * 해당 패키지의 브라우저 URL context를 모두 지운다.
     */
    fun clearPackageContext(packageName: String?) {
        val actualPackageName = packageName.orEmpty()
        if (actualPackageName.isBlank()) return

        // 이 브라우저와 관련된 모든 이력과 캐시 데이터를 지운다.
        clearBrowserUrlContext(actualPackageName)
    }

    /**
     * The checks run in a fixed order, and each early return skips the later ones. A target URL
     * wins over everything, an excluded address wins over the typed-URL cache, and screen
     * heuristics are only reached without a fresh domain.
     */
    private fun detectBrowser(packageName: String, snapshot: NodeSnapshot): DetectionResult? {
        val now = monotonicMillis()

        // Takes the first address-field value that is a target page.
        val directAddressSiteKey = snapshot.addressFieldValues.asSequence()
            .mapNotNull(::siteFromUrl)
            .firstOrNull()
        if (directAddressSiteKey != null) {
            val candidateUrl = snapshot.addressFieldValues.firstOrNull { siteFromUrl(it) == directAddressSiteKey }
            // Stores the matching address text as the remembered URL, and uses the site key in its
            // place if no non-blank value is found.
            rememberDirectBrowserUrl(packageName, directAddressSiteKey, candidateUrl?.takeIf { it.isNotBlank() } ?: directAddressSiteKey)
            return DetectionResult(siteKey = directAddressSiteKey, sourcePackage = packageName, confidence = 100)
        }

        // A visible portal search, article or home address is remembered as excluded, so a typed
        // Shorts URL from earlier no longer blocks.
        val excludedAddressUrl = snapshot.addressFieldValues.firstOrNull { isExcludedPortalContentUrl(it) }
        if (excludedAddressUrl != null) {
            rememberExcludedBrowserUrl(packageName, excludedAddressUrl, "address_excluded")
            return null
        }

        // 주소를 알 수 없을 때 최근 제외 페이지에 머물러 있으면 감지하지 않는다.
        if (snapshot.addressFieldValues.isEmpty() && hasFreshExcludedBrowserPage(packageName)) {
            // Address bar unreadable and an exclusion less than 300,000 ms old: the browser is
            // assumed to still be on that excluded page.
            return null
        }

        // 기사/추천 목록 화면이면 차단하지 않고 제외 화면으로 기억한다.
        if (isLikelyArticleOrRecommendationList(snapshot)) {
            // Checked before the typed-URL cache, so a list screen overrides and clears a
            // remembered target URL.
            rememberExcludedBrowserScreen(packageName, "article_or_recommendation_list")
            return null
        }

        // 최근 직접 입력된 차단 대상 URL이 유효하고 다른 곳으로 이동하지 않았으면 즉시 차단한다.
        val typedUrl = browserTypedUrlCache[packageName]
        // The typed entry is not re-timestamped on a hit, so blocking lasts 300,000 ms from when
        // the URL was remembered, not from when it was last seen.
        if (typedUrl != null) {
            if (now - typedUrl.detectedAtMillis <= BROWSER_TYPED_URL_CACHE_MILLIS) {
                // Only an address that resolves to a different site family, or to a non-root,
                // non-target path of the same family, counts as leaving. An empty or unrelated
                // address does not.
                val navigatedAway = snapshot.addressFieldValues.any { isExplicitNavigationAway(it, typedUrl.siteKey) }
                if (!navigatedAway) {
                    browserCache[packageName] = BrowserCacheEntry(siteKey = typedUrl.siteKey, detectedAtMillis = now)
                    browserDomainCache[packageName] = BrowserDomainEntry(siteKey = typedUrl.siteKey, detectedAtMillis = now)
                    return DetectionResult(siteKey = typedUrl.siteKey, sourcePackage = packageName, confidence = 99)
                }
                // Navigating away wipes every cache, including the exclusion, before the domain
                // checks below run on the current address.
                clearBrowserUrlContext(packageName)
            } else {
                browserTypedUrlCache.remove(packageName)
            }
        }

        // Any supported domain in the address bar, whatever the page, decides the outcome here,
        // and nothing below runs.
        val visibleDomainKey = snapshot.addressFieldValues.asSequence()
            .mapNotNull(::siteFamilyFromUrl)
            .firstOrNull()

        if (visibleDomainKey != null) {
            browserDomainCache[packageName] = BrowserDomainEntry(siteKey = visibleDomainKey, detectedAtMillis = now)
            // On the TikTok domain any page is reported at 95, without scoring.
            if (visibleDomainKey == "tiktok") {
                browserCache[packageName] = BrowserCacheEntry(siteKey = visibleDomainKey, detectedAtMillis = now)
                return DetectionResult(siteKey = visibleDomainKey, sourcePackage = packageName, confidence = 95)
            }

            // Example: a player class (30), a viewpager (20), at least two action groups (20) and
            // "shorts" text (15) sum to 85 >= 80, so the result is 85. It would be capped at 98.
            val score = strictBrowserScore(siteKey = visibleDomainKey, snapshot = snapshot, hasDirectAddress = false)
            if (score >= BROWSER_STRICT_MIN_SCORE) {
                browserCache[packageName] = BrowserCacheEntry(siteKey = visibleDomainKey, detectedAtMillis = now)
                return DetectionResult(siteKey = visibleDomainKey, sourcePackage = packageName, confidence = score.coerceAtMost(98))
            }

            // The domain entry stays recorded, but the screen cache is dropped, and the result is
            // null.
            browserCache.remove(packageName)
            return null
        }

        val cachedDomain = browserDomainCache[packageName]
        // Reuses the last seen domain for up to 45,000 ms when the address bar shows none, for
        // example while it is scrolled away.
        if (cachedDomain != null && now - cachedDomain.detectedAtMillis <= BROWSER_CACHE_MILLIS) {
            if (cachedDomain.siteKey == "tiktok") {
                browserCache[packageName] = BrowserCacheEntry(siteKey = cachedDomain.siteKey, detectedAtMillis = now)
                // Refreshing the timestamp makes the window slide, so continuous detection keeps
                // the domain alive.
                browserDomainCache[packageName] = cachedDomain.copy(detectedAtMillis = now)
                return DetectionResult(siteKey = cachedDomain.siteKey, sourcePackage = packageName, confidence = 95)
            }

            val score = strictBrowserScore(siteKey = cachedDomain.siteKey, snapshot = snapshot, hasDirectAddress = false)
            if (score >= BROWSER_STRICT_MIN_SCORE) {
                browserCache[packageName] = BrowserCacheEntry(siteKey = cachedDomain.siteKey, detectedAtMillis = now)
                browserDomainCache[packageName] = cachedDomain.copy(detectedAtMillis = now)
                return DetectionResult(siteKey = cachedDomain.siteKey, sourcePackage = packageName, confidence = score.coerceAtMost(95))
            }
        }

        // Last resort, with no address evidence. The screen heuristics must reach 90, which is
        // above the 75 to 85 minimums used inside siteFromVisibleBrowserScreen.
        val visibleBrowserSite = siteFromVisibleBrowserScreen(snapshot)
        if (visibleBrowserSite != null && visibleBrowserSite.second >= 90 && !isLikelyArticleOrRecommendationList(snapshot)) {
            browserCache[packageName] = BrowserCacheEntry(siteKey = visibleBrowserSite.first, detectedAtMillis = now)
            return DetectionResult(
                siteKey = visibleBrowserSite.first,
                sourcePackage = packageName,
                confidence = visibleBrowserSite.second.coerceAtMost(95)
            )
        }

        // Caches are dropped only when some address or URL text was seen. A snapshot without any
        // URL evidence leaves them in place for later calls.
        if (snapshot.addressFieldValues.isNotEmpty() || snapshot.urlCandidates.isNotEmpty()) {
            browserCache.remove(packageName)
            browserDomainCache.remove(packageName)
        }
        return null
    }

    /**
     * Exposes the target-page classification to other code in the module.
     */
    internal fun siteKeyForUrl(raw: String): String? = siteFromUrl(raw)

    /**
     * Classifies an exact target page. Normalizes first, then rejects excluded portal content
     * before any host and path rule. Example: host m.youtube.com with path /shorts/abc gives
     * youtube_shorts, while path /watch matches no branch and gives null.
     */
    private fun siteFromUrl(raw: String): String? {
        val value = normalizeUrl(raw)
        if (value.isBlank()) return null

        val host = extractHost(value)
        val path = extractPath(value)

        if (isExcludedPortalContentUrl(value)) {
            return null
        }

        return when {
            isYoutubeHost(host) && (path == "/shorts" || path.startsWith("/shorts/")) -> "youtube_shorts"
            isInstagramHost(host) && (path == "/reels" || path.startsWith("/reels/") || path == "/reel" || path.startsWith("/reel/")) -> "instagram_reels"
            // Every TikTok page counts, including the root.
            isTikTokHost(host) -> "tiktok"
            // Any non-root path on clip.naver.com is a target. Other Naver hosts need a shortform
            // path segment.
            host == "clip.naver.com" && path !in setOf("", "/") -> "naver_clip"
            (host.endsWith(".naver.com") || host == "naver.com") && hasShortformPath(path) -> "naver_clip"
            (host.endsWith(".daum.net") || host == "daum.net" || host.endsWith("") || host == "") && hasShortformPath(path) -> "kakao_shortform"
            (host.endsWith("") || host == "") && hasShortformPath(path) -> "nate_shortform"
            else -> null
        }
    }

    /**
     * Host-only variant of siteFromUrl. It maps a supported domain to its site key whatever the
     * path, and applies no exclusion rule.
     */
    private fun siteFamilyFromUrl(raw: String): String? {
        val value = normalizeUrl(raw)
        if (value.isBlank()) return null

        val host = extractHost(value)
        return when {
            isYoutubeHost(host) -> "youtube_shorts"
            isInstagramHost(host) -> "instagram_reels"
            isTikTokHost(host) -> "tiktok"
            host == "clip.naver.com" || host == "naver.com" || host.endsWith(".naver.com") -> "naver_clip"
            host == "" || host.endsWith("") || host == "daum.net" || host.endsWith(".daum.net") -> "kakao_shortform"
            host == "" || host.endsWith("") -> "nate_shortform"
            else -> null
        }
    }

    /**
     * True only for portal hosts, and then for search results, the root page, listed content path
     * prefixes, or short content-style paths. Non-portal hosts always return false.
     */
    private fun isExcludedPortalContentUrl(raw: String): Boolean {
        val value = normalizeUrl(raw)
        if (value.isBlank()) return false

        val host = extractHost(value)
        val path = extractPath(value)
        val query = value.substringAfter('?', "")

        val isPortalHost = host == "google.com" || host.endsWith(".google.com") ||
            host == "naver.com" || host.endsWith(".naver.com") ||
            host == "daum.net" || host.endsWith(".daum.net") ||
            host == "" || host.endsWith("") ||
            host == "" || host.endsWith("")

        if (!isPortalHost) {
            return false
        }

        // Google search counts as excluded on /search paths, or when the query text contains the
        // configured marker.
        if ((host == "google.com" || host.endsWith(".google.com")) && (path == "/search" || path.startsWith("/search/") || "" in query)) {
            return true
        }

        // A portal root page, such as a bare naver.com, is never treated as a target.
        if (path == "/") {
            return true
        }

        // A token matches the exact path or a path continuing with / or ?. Example: /news/123
        // matches /news, but /newsletter does not.
        if (excludedBrowserPathTokens.any { token -> path == token || path.startsWith("$token/") || path.startsWith("$token?") }) {
            return true
        }

        // Catches content paths whose first segment is v, m, a, read, content or contents, such as
        // /v/123 or /read. The regex is rebuilt on every call.
        if (path.matches(Regex("/(?:v|m|a|read|contents?)(?:/|$).*"))) {
            return true
        }

        return false
    }

    /**
     * Three independent rules. Any one is enough to call the screen a list, in which case
     * detectBrowser and the strict and visible-screen scores stand down.
     */
    private fun isLikelyArticleOrRecommendationList(snapshot: NodeSnapshot): Boolean {
        val text = snapshot.text
        val ids = snapshot.ids
        val classes = snapshot.classes
        val hasPlayerId = containsAny(ids, *directPlayerIdTokens.toTypedArray())
        val hasListLikeId = containsAny(ids, *listLikeIdTokens.toTypedArray()) || containsAny(classes, "gridview", "listview", "recyclerview")
        val hasRecommendationText = recommendationTextTokens.any { text.contains(it) }
        // Counts every case-insensitive occurrence of each card token and sums them. Four hits
        // across tokens meet the threshold below.
        val repeatedTextCardSignal = listOf("", "", "", "", "", "")
            .sumOf { token -> Regex(Regex.escape(token), RegexOption.IGNORE_CASE).findAll(text).count() }
        val portalNavigationSignal = containsAny(
            text,
            "", "", "", "", "", "", "", "", "", "", "", ""
        ) && !hasPlayerId

        // 추천 문구나 반복되는 기사 카드가 보이고 재생 플레이어가 없으면 기사/추천 목록으로 본다.
        if (hasRecommendationText && !hasPlayerId) {
            return true
        }

        // Example: four card-text hits plus a recyclerview class and no player id give true.
        if (repeatedTextCardSignal >= 4 && hasListLikeId && !hasPlayerId) {
            return true
        }

        // Portal navigation text already excludes player ids, so this rule needs only a list id
        // and a single card hit.
        if (portalNavigationSignal && hasListLikeId && repeatedTextCardSignal >= 1) {
            return true
        }

        return false
    }

    /**
     * Additive score used for browsers on a supported domain. A list screen scores 0, and the
     * maximum without the base is 40 + 30 + 20 + 20 + 10 + 15 = 135.
     */
    private fun strictBrowserScore(siteKey: String, snapshot: NodeSnapshot, hasDirectAddress: Boolean): Int {
        if (isLikelyArticleOrRecommendationList(snapshot)) return 0

        var score = if (hasDirectAddress) 80 else 0
        val actionCount = actionTokenCount(snapshot.text)
        val hasPlayerId = containsAny(snapshot.ids, *directPlayerIdTokens.toTypedArray())
        val hasPlayerClass = containsAny(snapshot.classes, "", "surfaceview", "textureview", "videoview", "player") ||
            containsAny(snapshot.ids, "video", "player", "media") || hasPlayerId
        val hasVideoPager = containsAny(snapshot.classes, "viewpager", "viewpager2") ||
            containsAny(snapshot.ids, "vertical_feed", "feed_pager", "reel", "shorts", "clip_pager", "shortform_pager")

        if (hasPlayerId) score += 40
        if (hasPlayerClass) score += 30
        if (actionCount >= 2) score += 20
        if (hasVideoPager) score += 20
        if (containsAny(snapshot.text, "", "", "play", "pause")) score += 10

        when (siteKey) {
            "naver_clip" -> if (containsAny(snapshot.text, "", "naver clip", "")) score += 15
            "instagram_reels" -> if (containsAny(snapshot.text, "reels", "reel", "")) score += 15
            "nate_shortform" -> if (containsAny(snapshot.text, "", "shortform", "short form")) score += 15
            "youtube_shorts" -> if (containsAny(snapshot.text, "shorts", "")) score += 15
            "kakao_shortform" -> if (containsAny(snapshot.text, "", "shortform", "short form")) score += 15
        }

        return score
    }

    private fun isLikelyDirectShortformPage(siteKey: String, snapshot: NodeSnapshot): Boolean {
        if (isLikelyArticleOrRecommendationList(snapshot)) return false

        val actionCount = actionTokenCount(snapshot.text)
        val hasPlayer = containsAny(snapshot.classes, "", "surfaceview", "textureview", "videoview", "player") ||
            containsAny(snapshot.ids, "video", "player", "media", "reel", "short", "clip")
        val hasVideoPager = containsAny(snapshot.classes, "viewpager", "viewpager2", "recyclerview") ||
            containsAny(snapshot.ids, "vertical_feed", "feed_pager", "reel", "shorts", "clip_pager")

        return when (siteKey) {
            "youtube_shorts" -> (containsAny(snapshot.text, "youtube shorts", "shorts", "") ||
                containsAny(snapshot.ids, "reel_watch", "reel_player", "shorts_player", "shorts_video")) && hasPlayer ||
                (actionCount >= 3 && hasPlayer && hasVideoPager)
            "instagram_reels" -> ((containsAny(snapshot.text, "instagram reels", "reels", "reel", "") ||
                containsAny(snapshot.ids, "reels_viewer", "reel_viewer", "clips_viewer", "reel_player")) && hasPlayer) ||
                (actionCount >= 3 && hasPlayer && hasVideoPager)
            "tiktok" -> true
            "naver_clip" -> containsAny(snapshot.text, "", "naver clip", "", "") && hasPlayer &&
                !(actionCount < 1 && !hasVideoPager)
            "kakao_shortform" -> containsAny(snapshot.text, "", "", "", "shortform", "short form", "") && hasPlayer && (actionCount >= 1 || hasVideoPager)
            "nate_shortform" -> containsAny(snapshot.text, "", "", "", "shortform", "short form") && hasPlayer && (actionCount >= 1 || hasVideoPager)
            else -> false
        }
    }

    /**
     * Scores all six sites and keeps the highest. On ties maxByOrNull keeps the earlier entry, so
     * YouTube wins over later sites. The winner must reach its own minimum, and the score is
     * capped at 95.
     */
    private fun siteFromVisibleBrowserScreen(snapshot: NodeSnapshot): Pair<String, Int>? {
        // 가장 높은 사이트 점수가 사이트별 기준을 넘으면 해당 사이트로 본다.
        return listOf(
            "youtube_shorts" to youtubeScore(snapshot),
            "instagram_reels" to instagramScore(snapshot),
            "tiktok" to tiktokScore(snapshot),
            "naver_clip" to naverScore(snapshot),
            "kakao_shortform" to kakaoScore(snapshot),
            "nate_shortform" to nateScore(snapshot)
        )
            .maxByOrNull { it.second }
            ?.let {
                val minimumConfidence = when (it.first) {
                    "youtube_shorts", "instagram_reels" -> 80
                    "tiktok" -> 75
                    else -> 85
                }
                if (it.second >= minimumConfidence) it.first to it.second.coerceAtMost(95) else null
            }
    }

    /**
     * Breadth-first walk of up to MAX_NODES nodes. It builds lowercased space-joined text, id and
     * class strings and two insertion-ordered URL sets.
     */
    private fun snapshot(
        packageName: String,
        roots: List<AccessibilityNodeInfo?>,
        eventHints: List<CharSequence?>
    ): NodeSnapshot {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        val seen = HashSet<Int>()
        // Roots are deduplicated by identity hash, so passing the same node twice queues it once.
        roots.filterNotNull().filter { seen.add(System.identityHashCode(it)) }.forEach { queue.add(it) }
        // For the Samsung browser, nodes found by known address-bar ids are queued right after the
        // roots. Their values are then read early, before the node cap can cut the walk short.
        if (packageName.startsWith("com.sec.android.app.sbrowser")) {
            roots.filterNotNull().forEach { root ->
                samsungAddressViewIds.forEach { id ->
                    (runCatching { root.findAccessibilityNodeInfosByViewId(id) }.getOrNull() ?: emptyList())
                        .filter { seen.add(System.identityHashCode(it)) }
                        .forEach { queue.add(it) }
                }
            }
        }
        val text = StringBuilder()
        val ids = StringBuilder()
        val classes = StringBuilder()
        val urls = linkedSetOf<String>()
        val addressFieldValues = linkedSetOf<String>()
        var visited = 0

        // Hints are handled as if they came from a node whose view id is event_hint.
        eventHints.filterNotNull().forEach { hint ->
            val value = hint.toString()
            appendLimited(text, value)
            collectUrlCandidate(value, "event_hint", "", urls, addressFieldValues)
        }

        // Each node counts toward the cap even if reading it fails.
        while (queue.isNotEmpty() && visited < MAX_NODES) {
            val node = queue.removeFirst()
            visited++
            runCatching {
                val nodeText = node.text?.toString().orEmpty()
                val contentDescription = node.contentDescription?.toString().orEmpty()
                val hintText = node.hintText?.toString().orEmpty()
                // stateDescription exists from API 30, tooltipText and paneTitle from API 28.
                // Older devices contribute empty strings, which appendLimited ignores.
                val stateDescription = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    node.stateDescription?.toString().orEmpty()
                } else {
                    ""
                }
                val tooltipText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    node.tooltipText?.toString().orEmpty()
                } else {
                    ""
                }
                val paneTitle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    node.paneTitle?.toString().orEmpty()
                } else {
                    ""
                }
                val viewId = node.viewIdResourceName.orEmpty()
                val className = node.className?.toString().orEmpty()

                // Each text field is added to the text blob and checked separately for URLs, with
                // the node's id and class as address-field context.
                listOf(nodeText, contentDescription, hintText, stateDescription, tooltipText, paneTitle).forEach { value ->
                    appendLimited(text, value)
                    collectUrlCandidate(value, viewId, className, urls, addressFieldValues)
                }
                appendLimited(ids, viewId)
                appendLimited(classes, className)

                // Children go to the back of the queue, which keeps the walk breadth-first. A
                // child that fails to load is skipped alone.
                for (index in 0 until node.childCount) {
                    runCatching { node.getChild(index) }.getOrNull()?.let(queue::addLast)
                }
            }.onFailure { throwable ->
                AppLog.w("", throwable)
            }
        }

        // Everything is lowercased here, so every token check elsewhere must use lowercase tokens.
        return NodeSnapshot(
            text = text.toString().lowercase(),
            ids = ids.toString().lowercase(),
            classes = classes.toString().lowercase(),
            urlCandidates = urls.toList(),
            addressFieldValues = addressFieldValues.toList(),
            visitedNodes = visited
        )
    }

    /**
     * Sorts one value into address-field values or URL candidates. Blank values are dropped.
     * Values are trimmed and lowercased, so duplicates collapse in the sets.
     */
    private fun collectUrlCandidate(
        value: String,
        viewId: String,
        className: String,
        output: MutableSet<String>,
        addressFieldValues: MutableSet<String>
    ) {
        if (value.isBlank()) return
        val normalized = value.trim().lowercase()
        val safeViewId = viewId.lowercase()
        val safeClassName = className.lowercase()
        // No editable flag is available here, so an EditText class name stands in for it.
        val likelyAddressField = isLikelyAddressField(safeViewId, safeClassName, safeClassName.contains("edittext"))

        // 주소창으로 보이는 필드의 짧은 한 줄 값만 addressFieldValues로 따로 보관한다.
        if (likelyAddressField && normalized.length <= 512 && '\n' !in normalized) {
            // Kept even without a known domain, so excluded-portal and navigation checks can see
            // any address.
            addressFieldValues.add(normalized)
        }

        // Values mentioning no known domain stop here and are never URL candidates.
        if (knownDomains.none { normalized.contains(it) }) return
        if (likelyAddressField) {
            // Address-field values skip the length and line checks below.
            output.add(normalized)
            return
        }

        // 주소창이 아닌 텍스트는 짧은 한 줄 텍스트만 URL 후보로 사용한다.
        if (normalized.length <= 512 && '\n' !in normalized) {
            // Example: a 600-character paragraph mentioning youtube.com is not a candidate, but a
            // one-line link is.
            output.add(normalized)
        }
    }

    /**
     * Matches known address-bar id fragments. An editable or EditText node also qualifies with a
     * generic url, address, location, search or omnibox id. Example: an id ending in url_bar is
     * accepted without any editable check.
     */
    private fun isLikelyAddressField(viewId: String, className: String, editable: Boolean): Boolean {
        val idLower = viewId.lowercase()
        val classLower = className.lowercase()
        return containsAny(
            idLower,
            "url_bar",
            "urlbar",
            "address_bar",
            "addressbar",
            "location_bar",
            "locationbar",
            "location_bar_edit_text",
            "omnibox",
            "toolbar_url",
            "toolbar_address",
            "url_input",
            "url_text",
            "search_or_type_url",
            "search_box",
            "searchbox"
        ) || ((editable || classLower.contains("edittext")) && containsAny(idLower, "url", "address", "location", "search", "omnibox"))
    }

    /**
     * One-line values of 4 to 512 characters count if they contain a scheme separator or match the
     * extra pattern.
     */
    private fun looksLikeExternalAddress(raw: String): Boolean {
        val value = raw.trim().lowercase()
        return value.length in 4..512 && '\n' !in value && (
            "://" in value || Regex("").containsMatchIn(value)
        )
    }

    /**
     * Decides whether an address proves the user left a remembered target page. Example: for
     * youtube_shorts, a token youtube.com/watch?v=1 has the same family and a non-root, non-target
     * path, so it returns true.
     */
    private fun isExplicitNavigationAway(raw: String, expectedSiteKey: String): Boolean {
        val normalized = raw.lowercase()
        // An address without a supported token is never treated as navigation away.
        val url = supportedUrlTokenRegex.find(normalized)?.value ?: return false
        val family = siteFamilyFromUrl(url) ?: return false
        if (family != expectedSiteKey) {
            return true
        }

        val path = extractPath(normalizeUrl(url))
        // A same-family root, such as a bare home page during loading, does not end the typed
        // block.
        if (path == "/") {
            return false
        }

        return siteFromUrl(url) == null
    }

    private fun normalizeUrl(raw: String): String {
        val value = raw.trim().lowercase().replace("", "")
        // 지원 URL 패턴을 먼저 찾고, 없으면 첫 줄만 URL로 사용한다.
        val extractedUrl = supportedUrlTokenRegex.find(value)?.value
            ?: value.substringBefore('\n').substringBefore('\r').trim()
        val cleanedUrl = extractedUrl.trim(*charArrayOf())
        return if ("://" in cleanedUrl) cleanedUrl else "https://$cleanedUrl"
    }

    private fun extractHost(url: String): String =
        url.substringAfter("://", url).substringBefore('/').substringBefore('?').substringBefore('#').substringBefore(':').removePrefix("")

    private fun extractPath(url: String): String {
        val path = url.substringAfter("://", url).substringAfter('/', "")
        if (path.isBlank()) return "/"
        return "/" + path.substringBefore('?').substringBefore('#').trimStart(*charArrayOf())
    }

    /**
     * Three alternative proofs: a player id with a video surface and at least one action group, a
     * shortform name with a video surface and at least one action group, or a shortform name with
     * sound signals and at least two action groups.
     */
    private fun hasKakaoDirectShortformEvidence(snapshot: NodeSnapshot): Boolean {
        val hasPlayerId = containsAny(
            snapshot.ids,
            "shortform_player", "short_form_player", "shorts_player", "reels_player",
            "clip_viewer", "shortform_feed", "short_video"
        ) || (containsAny(snapshot.ids, "short", "clip") && containsAny(snapshot.ids, "player", "video", "viewer", "feed", "pager"))
        val hasShortformName = containsAny(snapshot.text, "", "", "", "shortform", "short form")
        val hasVideoSurface = containsAny(snapshot.classes, "surfaceview", "textureview", "videoview", "player") ||
            containsAny(snapshot.ids, "player", "video", "media")
        val hasSoundSignal = containsAny(snapshot.text, "", "", "") && containsAny(snapshot.text, "", "", "sound", "music", "")
        val actionCount = actionTokenCount(snapshot.text)

        return (hasPlayerId && hasVideoSurface && actionCount >= 1) ||
            (hasShortformName && hasVideoSurface && actionCount >= 1) ||
            (hasShortformName && hasSoundSignal && actionCount >= 2)
    }

    /**
     * True on two chat-list phrases, or a list view with list text, or navigation together with
     * web-view-only text. Any one of these vetoes the Kakao scoring.
     */
    private fun isKakaoTalkMainScreen(snapshot: NodeSnapshot): Boolean {
        val chatListSignal = listOf("", "", "", "", "", "", "", "")
            .count { snapshot.text.contains(it) }
        val hasRecycler = containsAny(snapshot.classes, "recyclerview", "listview") && containsAny(snapshot.text, "", "", "")
        val hasBottomNavigation = containsAny(snapshot.ids, "tab", "navigation", "bottom", "main") ||
            containsAny(snapshot.text, "", "", "", "", "")
        val hasWebViewOnly = containsAny(snapshot.text, "", "", "") && !containsAny(snapshot.text, "", "", "", "", "", "")

        return chatListSignal >= 2 || hasRecycler || (hasBottomNavigation && hasWebViewOnly)
    }

    /**
     * Any reels marker, feed navigation together with feed controls, or at least two action groups
     * is enough. This makes the check broader than the Reels player alone.
     */
    private fun isInstagramMainOrFeed(snapshot: NodeSnapshot): Boolean {
        val hasShortEntry = containsAny(
            snapshot.ids,
            "clips_viewer", "reel_viewer", "reels_viewer", "reel_player"
        ) || containsAny(snapshot.text, "", "reels", "reel")
        val hasFeedOrMainNav = containsAny(snapshot.text, "instagram", "") ||
            containsAny(snapshot.ids, "feed", "recycler", "tab_bar", "action_bar")
        val hasFeedControls = containsAny(snapshot.text, "", "", "", "", "", "", "", "", "") ||
            containsAny(snapshot.classes, "recyclerview", "viewpager", "viewpager2")

        return hasShortEntry || (hasFeedOrMainNav && hasFeedControls) || actionTokenCount(snapshot.text) >= 2
    }

    /**
     * Dispatches to the per-site scorer. Unknown keys score 0 and so never pass NATIVE_MIN_SCORE.
     */
    private fun scoreForSite(siteKey: String, snapshot: NodeSnapshot): Int {
        return when (siteKey) {
            "youtube_shorts" -> youtubeScore(snapshot)
            "instagram_reels" -> instagramScore(snapshot)
            "tiktok" -> tiktokScore(snapshot)
            "naver_clip" -> naverScore(snapshot)
            "kakao_shortform" -> kakaoScore(snapshot)
            "nate_shortform" -> nateScore(snapshot)
            else -> 0
        }
    }

    /**
     * Example: a reel_player id (70) plus "shorts" text (30) gives 100. A regular watch player
     * without any reel id loses 35.
     */
    private fun youtubeScore(snapshot: NodeSnapshot): Int {
        var score = 0
        if (containsAny(snapshot.ids, "reel_watch", "reel_player", "shorts_player", "shorts_video")) {
            score += 70
        }
        if (containsAny(snapshot.text, "shorts", "")) score += 30
        if (containsAny(snapshot.text, "", "comments") && containsAny(snapshot.text, "", "share")) score += 25
        if (actionTokenCount(snapshot.text) >= 3) score += 15
        if (containsAny(snapshot.classes, "viewpager", "viewpager2", "recyclerview")) score += 10
        // At least three action groups are rewarded twice when the class marker is present: 15
        // above and 25 here.
        if (actionTokenCount(snapshot.text) >= 3 && snapshot.classes.contains("")) score += 25
        if (containsAny(snapshot.ids, "watch_while", "player_control_view") && !snapshot.ids.contains("reel")) {
            score -= 35
        }
        return score
    }

    /**
     * A viewer id alone (70) passes the native mark of 60. Reels text (40) needs more signals to
     * do so.
     */
    private fun instagramScore(snapshot: NodeSnapshot): Int {
        var score = 0
        if (containsAny(snapshot.ids, "clips_viewer", "reel_viewer", "reels_viewer", "reel_player")) {
            score += 70
        }
        if (containsAny(snapshot.text, "reels", "reel", "")) score += 40
        if (containsAny(snapshot.text, "", "comment") && containsAny(snapshot.text, "", "share")) score += 20
        if (actionTokenCount(snapshot.text) >= 3) score += 15
        if (actionTokenCount(snapshot.text) >= 3 && snapshot.classes.contains("")) score += 25
        return score
    }

    /**
     * A feed id (65) plus a tab label (35) gives 100. The 75 visible-screen minimum needs more
     * than one signal.
     */
    private fun tiktokScore(snapshot: NodeSnapshot): Int {
        var score = 0
        if (containsAny(snapshot.ids, "feed_viewer", "video_feed", "player_view", "foryou_feed", "following_feed")) {
            score += 65
        }
        if (containsAny(snapshot.text, "", "", "for you", "following")) score += 35
        if (containsAny(snapshot.text, "", "comment") && containsAny(snapshot.text, "", "share")) score += 25
        if (actionTokenCount(snapshot.text) >= 3) score += 15
        if (containsAny(snapshot.classes, "viewpager", "recyclerview")) score += 10
        return score
    }

    /**
     * Bonuses stack. Example: a player id (70), Naver text (25) and at least two action groups
     * (45) sum to 140 before any cap.
     */
    private fun naverScore(snapshot: NodeSnapshot): Int {
        val hasNaverText = containsAny(snapshot.text, "", "naver clip", "", "")
        val hasPlayer = containsAny(
            snapshot.ids,
            "clip_player", "clip_viewer", "clip_feed_viewer", "clip_video", "clip_feed", "shorts_player", "short_form_player"
        ) || (snapshot.ids.contains("clip") && containsAny(snapshot.ids, "player", "video", "viewer", "feed", "pager"))
        val actionCount = actionTokenCount(snapshot.text)
        val hasVideoPager = containsAny(snapshot.classes, "viewpager", "viewpager2", "recyclerview") ||
            containsAny(snapshot.ids, "vertical_feed", "feed_pager", "clip_pager")
        val hasVisualVideoSurface = containsAny(snapshot.classes, "", "surfaceview", "textureview", "videoview", "player") ||
            containsAny(snapshot.ids, "video", "player", "media")
        var score = 0

        if (hasPlayer) score += 70
        if (hasNaverText) score += 25
        if (hasNaverText && actionCount >= 2) score += 45
        if (hasNaverText && actionCount >= 1 && hasVisualVideoSurface) score += 35
        if (actionCount >= 4) score += 20
        if (hasNaverText && hasVideoPager) score += 20
        // Penalizes the clip home screen when it has few actions and no player, so the home page
        // scores lower.
        if (containsAny(snapshot.text, "", "clip 홈") && actionCount < 2 && !hasPlayer) {
            score -= 25
        }
        return score
    }

    /**
     * The chat main screen scores 0 before any bonus is counted.
     */
    private fun kakaoScore(snapshot: NodeSnapshot): Int {
        if (isKakaoTalkMainScreen(snapshot)) return 0

        var score = 0
        val hasKakaoText = containsAny(snapshot.text, "", "", "", "shortform", "short form", "")
        val hasPlayer = containsAny(
            snapshot.ids,
            "shortform_player", "short_form_player", "shorts_player", "reels_player", "clip_viewer", "shortform_feed", "short_video"
        ) || (containsAny(snapshot.ids, "short", "clip") && containsAny(snapshot.ids, "player", "video", "viewer", "feed", "pager"))
        val actionCount = actionTokenCount(snapshot.text)
        val hasVideoPager = containsAny(snapshot.classes, "viewpager", "viewpager2", "recyclerview") ||
            containsAny(snapshot.ids, "vertical_feed", "feed_pager", "shortform_pager")
        val hasVisualVideoSurface = containsAny(snapshot.classes, "", "surfaceview", "textureview", "videoview", "player") ||
            containsAny(snapshot.ids, "video", "player", "media")

        if (hasPlayer) score += 70
        if (hasKakaoText) score += 30
        if (hasKakaoText && actionCount >= 2) score += 45
        if (hasKakaoText && actionCount >= 1 && hasVisualVideoSurface) score += 35
        if (actionCount >= 4) score += 20
        if (hasKakaoText && hasVideoPager) score += 20
        return score
    }

    /**
     * Only ids, text, actions and pager classes count here. There is no video-surface check.
     */
    private fun nateScore(snapshot: NodeSnapshot): Int {
        var score = 0
        val hasNateText = containsAny(snapshot.text, "", "", "", "shortform", "short form")
        val actionCount = actionTokenCount(snapshot.text)
        if (containsAny(snapshot.ids, "shortform_player", "short_form_player", "shorts_player", "reels_player", "clip_viewer")) score += 70
        if (hasNateText) score += 30
        if (hasNateText && actionCount >= 2) score += 45
        if (containsAny(snapshot.classes, "viewpager", "viewpager2", "recyclerview")) score += 10
        return score
    }

    /**
     * Counts distinct action groups present, from 0 to 7. Example: text with "like" and "share"
     * gives 2, and repeated words in the same group still count once.
     */
    private fun actionTokenCount(text: String): Int {
        val tokens = listOf(
            listOf("", "like"), listOf("", "comment"), listOf("", "share"),
            listOf("", "", "", ""), listOf("", "sound", "music"), listOf("", "profile"), listOf("", "more")
        )
        return tokens.count { token -> token.any { text.contains(it) } }
    }

    /**
     * The check runs before appending, so the last value may push a builder past 32,000
     * characters. After that, nothing more is added.
     */
    private fun appendLimited(builder: StringBuilder, value: CharSequence?) {
        if (value.isNullOrBlank()) return
        if (builder.length > 32_000) return
        builder.append(' ').append(value)
    }

    /**
     * Substring test anywhere in the path. Example: /video/shorts/1 matches, and so does /shortsx,
     * because of the /shorts prefix.
     */
    private fun hasShortformPath(path: String): Boolean {
        return containsAny(
            path,
            "/shorts", "/shortform", "/short-form", "/shortvideo", "/short-video", "/reels", "/reel/", "/clip/", "/clips/"
        )
    }

    /**
     * Prefix checks admit Samsung browser and Whale variants that are not listed in
     * browserPackages.
     */
    private fun isBrowserPackage(packageName: String): Boolean =
        packageName in browserPackages || packageName.startsWith("com.sec.android.app.sbrowser") || packageName.startsWith("com.naver.whale")

    private fun isYoutubeHost(host: String): Boolean =
        host == "youtube.com" || host.endsWith(".youtube.com") || host == ""

    private fun isInstagramHost(host: String): Boolean =
        host == "instagram.com" || host.endsWith(".instagram.com")

    private fun isTikTokHost(host: String): Boolean =
        host == "tiktok.com" || host.endsWith(".tiktok.com")

    /**
     * Plain case-sensitive substring test, which is why callers pass lowercased text.
     */
    private fun containsAny(text: String, vararg values: String): Boolean = values.any { it in text }

    /**
     * Based on System.nanoTime, so wall-clock changes do not affect cache ages. Only differences
     * between values are meaningful.
     */
    private fun monotonicMillis(): Long = System.nanoTime() / 1_000_000L

    /**
     * Last site reported for a browser. It is written and removed here but never read.
     */
    private data class BrowserCacheEntry(val siteKey: String, val detectedAtMillis: Long)

    /**
     * Last supported domain family seen in a browser's address bar. It is reused for 45,000 ms.
     */
    private data class BrowserDomainEntry(val siteKey: String, val detectedAtMillis: Long)

    /**
     * A remembered target URL. Only siteKey and detectedAtMillis are read in this object.
     */
    private data class BrowserTypedUrlEntry(val siteKey: String, val normalizedUrl: String, val detectedAtMillis: Long)

    /**
     * Excluded page or screen. Only detectedAtMillis affects behavior here.
     */
    private data class BrowserExcludedPageEntry(
        val normalizedUrl: String,
        val host: String,
        val path: String,
        val reason: String,
        val detectedAtMillis: Long
    )

    /**
     * Flattened, lowercased view of one screen. visitedNodes counts the nodes dequeued, including
     * ones whose reads failed.
     */
    internal data class NodeSnapshot(
        val text: String,
        val ids: String,
        val classes: String,
        val urlCandidates: List<String>,
        val addressFieldValues: List<String>,
        val visitedNodes: Int
    )

    /**
     * Per-package caches are thread-safe maps, but each check-then-act sequence across maps is not
     * atomic.
     */
    private val browserCache = ConcurrentHashMap<String, BrowserCacheEntry>()
    private val browserDomainCache = ConcurrentHashMap<String, BrowserDomainEntry>()
    private val browserTypedUrlCache = ConcurrentHashMap<String, BrowserTypedUrlEntry>()
    private val browserExcludedPageCache = ConcurrentHashMap<String, BrowserExcludedPageEntry>()
    /**
     * Samsung browser address-bar ids used by snapshot to seed the walk.
     */
    private val samsungAddressViewIds = listOf(
        "com.sec.android.app.sbrowser:id/location_bar_edit_text",
        "com.sec.android.app.sbrowser:id/location_bar_text",
        "com.sec.android.app.sbrowser:id/location_bar",
        "com.sec.android.app.sbrowser:id/location_bar_view",
        "com.sec.android.app.sbrowser:id/url_bar",
        "com.sec.android.app.sbrowser:id/url_text",
        "com.sec.android.app.sbrowser:id/address_bar",
        "com.sec.android.app.sbrowser:id/toolbar_address",
        "com.sec.android.app.sbrowser:id/toolbar_url"
    )
    /**
     * URL token pattern shared by normalizeUrl, rememberBrowserAddressEvent,
     * rememberBrowserUrlHint and isExplicitNavigationAway.
     */
    private val supportedUrlTokenRegex = Regex("")
}

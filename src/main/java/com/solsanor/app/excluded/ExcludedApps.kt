/*
 * Narrows a fixed list of package names to those a caller-supplied check accepts.
 */
package com.solsanor.app.excluded

object ExcludedApps {
    // Candidate packages; installedOf narrows them to the installed ones.
    val CANDIDATES: List<String> = listOf(
        "com.vkontakte.android",
        "ru.mail.mailapp", "ru.rostel", "ru.oneme.app", "ru.sberbankmobile", "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android", "ru.alfabank.mobile.android", "ru.gazprombank.android.mobilebank.app",
    )

    /**
     * Order is kept. An empty list, or a check that rejects every name, gives an empty result.
     */
    fun installedOf(candidates: List<String>, isInstalled: (String) -> Boolean): List<String> =
        candidates.filter(isInstalled)
}

/*
 * BannerAdLoader wraps both its preload and its show calls in this gate.
 */
package app.sydetec

import app.billing.Billing

/**
 * 判断是否允许请求/展示广告。VIP 或今日广告点击达每日上限时不执行 [handleAdBlock]。
 */
fun runIfAdsAllowed(handleAdBlock: () -> Unit) {
    val allowed = !Billing.isVip() && AdDayClickTracker.isUnderDailyLimit()
    if (allowed) handleAdBlock()
}
